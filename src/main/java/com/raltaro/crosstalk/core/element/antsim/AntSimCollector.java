/*
 * Turns a simulation model file into context entities: collect loads the model's core from the
 * data source file, walks every simulation entity and sends each one to a type-specific handler.
 * Pallet and bin conveyors, storage/retrieval machines and EMS vehicles and waypoints become
 * XTEntity records carrying a mechanical name, a transport-unit type and geometry converted to
 * millimetres. Most handlers go through createXTEntity, which rejects entities with a blank or
 * already-used mechanical name and fills the geometry via handleGeometry. Bin conveyors and
 * waypoints instead build parent/child groups (typical/sub-element, area/segment) linked by
 * "ctx:parent" and a comma-separated "ctx:children" list. All output is accumulated in the shared
 * context, so an entity's name lookup depends on which entities were added before it.
 */
package com.raltaro.crosstalk.core.element.antsim;

import com.raltaro.crosstalk.core.context.entity.XTdeMFP;
import com.raltaro.crosstalk.core.element.antsim.utilities.AntSimEntityUtil;
import com.raltaro.crosstalk.core.element.antsim.utilities.AntSimUtil;
import com.ssn.simulation.core.Core;
import com.ssn.simulation.core.Entity;
import com.ssn.simulation.entities.AbstractRack2;
import com.ssn.simulation.entities.AbstractRack2Coordinates;
import com.ssn.simulation.entities.AbstractSRM2;
import com.ssn.simulation.entities.AbstractShape;
import com.ssn.simulation.entities.AbstractSymbol;
import com.ssn.simulation.entities.BinConveyor;
import com.ssn.simulation.entities.BinMultiPlaceConveyor;
import com.ssn.simulation.entities.BinSRM2;
import com.ssn.simulation.entities.PCXBinConveyor;
import com.ssn.simulation.entities.PalletConveyor;
import com.ssn.simulation.entities.PalletEMSVehicle;
import com.ssn.simulation.entities.PalletEMSWaypoint;
import com.ssn.simulation.entities.PalletMultiPlaceConveyor;
import com.ssn.simulation.entities.PalletSRM2;
import com.ssn.simulation.entities.ShapeText;
import com.ssn.simulation.entities.TT08xxPalletConveyor;
import com.ssn.simulation.entities.TT08xxPalletMultiPlaceConveyor;

import java.io.File;
import java.util.Arrays;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.crosstalk.core.context.entity.XTEntity;
import org.crosstalk.core.context.entity.XTEntityImpl;
import org.crosstalk.core.context.entity.decorations.XTdeGeometry;
import org.crosstalk.core.element.collector.AbstractFileCollector;
import org.crosstalk.core.exception.XTProcessingException;
import org.crosstalk.utility.common.IdentifierUtility;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AntSimCollector extends AbstractFileCollector {

	@SuppressWarnings("unused")
	private static final long serialVersionUID = 1L;

	private static final Logger logger = LoggerFactory.getLogger(AntSimCollector.class);

	public static final String TYPE = "Collector-AntSim";

	// The core must be transient.  It should NOT be persisted to disk.
	private transient Core core;

	// ===========================================================================================
	// Constructors/Initializers
	// ===========================================================================================

	public AntSimCollector() {
		// Each collector built without an id gets a freshly generated random identifier.
		this(IdentifierUtility.generateRandomIdentifier());
	}

	public AntSimCollector(String id) {
		// TYPE is passed to the base class as this collector's type tag.
		super(id, TYPE);
	}

	// ===========================================================================================
	// Conveniences...
	// ===========================================================================================

	protected void setSimulationCore(Core core) {
		this.core = core;
	}

	public Core getSimulationCore() {
		return this.core;
	}

	// ===========================================================================================
	// Main API
	// ===========================================================================================

	@Override
	public void collect() throws XTProcessingException {

		// Load the context and iterate to discover interesting entities.
		setSimulationCore(AntSimUtil.loadCore(getDataSourceAs(File.class).getAbsolutePath()));
		// A failed load is turned into an XTProcessingException, so no partial context is built
		// from a missing core.
		if (getSimulationCore() == null) {
			String message = "Failed to load context into core.  Core is null.";
			logger.warn(message);
			throw new XTProcessingException(message);
		}
		for (Entity simEntity : getSimulationCore().getEntities()) {
			Class<?> simEntityClass = simEntity.getClass();
			// Shapes, text and symbols are drawing-only entities and are skipped without a
			// warning, unlike unmatched types below.
			if (isIgnoredEntity(simEntityClass)) {
				continue;
			}

			// canAssign also matches subclasses and the chain stops at the first match, so the
			// order of these checks decides which handler a class that matches several types
			// reaches.
			if (canAssign(simEntityClass, PalletConveyor.class)) {
				handlePalletConveyor((PalletConveyor) simEntity);
			}
			else if (canAssign(simEntityClass, PalletMultiPlaceConveyor.class)) {
				handlePalletConveyor((PalletMultiPlaceConveyor) simEntity);
			}
			else if (canAssign(simEntityClass, TT08xxPalletConveyor.class)) {
				handlePalletConveyor((TT08xxPalletConveyor) simEntity);
			}
			else if (canAssign(simEntityClass, TT08xxPalletMultiPlaceConveyor.class)) {
				handlePalletConveyor((TT08xxPalletMultiPlaceConveyor) simEntity);
			}

			else if (canAssign(simEntityClass, BinConveyor.class)) {
				handleBinConveyor((BinConveyor) simEntity);
			}
			else if (canAssign(simEntityClass, BinMultiPlaceConveyor.class)) {
				handleBinConveyor((BinMultiPlaceConveyor) simEntity);
			}
			else if (canAssign(simEntityClass, PCXBinConveyor.class)) {
				handleBinConveyor((PCXBinConveyor) simEntity);
			}

			else if (canAssign(simEntityClass, PalletSRM2.class)) {
				handlePalletSrm((PalletSRM2) simEntity);
			}
			else if (canAssign(simEntityClass, BinSRM2.class)) {
				handleBinSrm((BinSRM2) simEntity);
			}

			else if (canAssign(simEntityClass, PalletEMSVehicle.class)) {
				handleErsVehicle((PalletEMSVehicle) simEntity);
			}
			else if (canAssign(simEntityClass, PalletEMSWaypoint.class)) {
				handleErsWaypoint((PalletEMSWaypoint) simEntity);
			}
			else {
				// Anything not matched by the chain is only logged, so collection carries on past
				// unknown entity types.
				logger.warn("Unhandled entity [{}:{}].", simEntity.getClass().getSimpleName(), simEntity);
			}
		}
	}

	// ===========================================================================================
	// Derived collection handlers.  One of these per type of simulation entity...
	// ===========================================================================================

	private void handleErsVehicle(PalletEMSVehicle simVehicle) {
		// Vehicles get geometry from createXTEntity but no places or positions, unlike conveyors.
		Optional<XTEntity> optEntity = createXTEntity(simVehicle, "ErsVehicle", "PALLET");
		if (!optEntity.isPresent()) {
			return;
		}
		XTEntity xtEntity = optEntity.get();
		getContext().add(xtEntity);
	}

	private void handleErsWaypoint(PalletEMSWaypoint simWaypoint) {
		// The area id combines EMS number and area number, both zero-padded to two digits: EMS 3,
		// area 7 gives "E03A07". Every waypoint of the same area reuses the one created by the
		// first.
		String areaName = String.format("E%02dA%02d", simWaypoint.getEmsNumber(), simWaypoint.getArea());
		if (!getContext().has(areaName)) {
			logger.info("Creating area [{}].", areaName);
			XTEntity area = new XTEntityImpl(areaName, "ErsArea").setName(areaName).set("tu:types", "PALLET");
			getContext().add(area);
		}
		XTEntity area = getContext().get(areaName);

		// Walking up the edges of the waypoint to create segments
		String[] segmentNumbers = String.valueOf(simWaypoint.getTag("segmentNumbers")).split(";");
		logger.info("...found segments [{}]...", Arrays.toString(segmentNumbers));
		// Coordinates are scaled by 1000 and rounded, matching the millimetre units used by
		// handleGeometry.
		double startX = Math.round(simWaypoint.getPosx() * 1000D);
		double startY = Math.round(simWaypoint.getPosy() * 1000D);
		double startZ = Math.round(simWaypoint.getPosz() * 1000D);
		for (int i = 0; i < segmentNumbers.length; i++) {
			// Segment 12 of area "E03A07" becomes "E03A07S12".
			String segmentName = String.format("%sS%02d", areaName, Integer.parseInt(segmentNumbers[i]));
			XTEntity segment = new XTEntityImpl(segmentName, "ErsSegment").setName(segmentName)
					.set("ctx:parent", areaName).set("tu:types", "PALLET");

			Entity simEndpoint = simWaypoint.getOutputEntity(i);
			double endX = Math.round(simEndpoint.getPosx() * 1000D);
			double endY = Math.round(simEndpoint.getPosy() * 1000D);
			double endZ = Math.round(simEndpoint.getPosz() * 1000D);
			// A segment is a line from this waypoint's position to the position of the matching
			// output entity.
			segment.asGeometry().setPosition(startX, startY, startZ).setEndPosition(endX, endY, endZ);

			// Add the segment id to the area's children list
			if (!area.has("ctx:children")) {
				// The first segment starts the list; later ones, including those from other
				// waypoints of the same area, are appended after a comma.
				area.set("ctx:children", segmentName);
			}
			else {
				area.set("ctx:children", area.getString("ctx:children") + "," + segmentName);
			}

			getContext().add(segment);
		}
	}

	private void handleBinConveyor(BinMultiPlaceConveyor simConveyor) {
		handleGenericBinConveyor(simConveyor);
	}

	private void handleBinConveyor(BinConveyor simConveyor) {
		handleGenericBinConveyor(simConveyor);
	}

	private void handleBinConveyor(PCXBinConveyor simConveyor) {
		handleGenericBinConveyor(simConveyor);
	}

	/**
	 * Several simulation conveyors can share one mechanical name; they are grouped under a single
	 * "Typical" entity with one "Subelement" per conveyor.
	 */
	private void handleGenericBinConveyor(Entity simConveyor) {

		// This entity will be merged into the "typical representation" using a sub-element to
		// Generate a unique identifier.
		// This does not handle multiple outputs/inputs for a single BinMultiPlaceConveyor..
		String mechName = AntSimEntityUtil.getMechanicalName(simConveyor);
		// Bin conveyors skip createXTEntity, so the blank-name check is repeated here; a shared
		// name is expected rather than treated as a duplicate.
		if (mechName == null || mechName.trim().isEmpty()) {
			logger.warn("Entity [{}] has no mechanical name.", simConveyor);
			return;
		}
		if (!getContext().has(mechName)) {
			logger.info("Creating typical [{}].", mechName);
			XTEntity xtEntity = new XTEntityImpl(mechName, "Typical").setName(mechName)
					.set("mfp:mechanicalName", mechName).set("tu:types", "BIN");

			// Add the typical to the context.
			getContext().add(xtEntity);
		}

		// Create the sub-element id as typical id "_N" where N is the first unused index starting at 1.
		int index = 1;
		// With "M1_1" and "M1_2" already present, the loop stops at index 3 and the new
		// sub-element is "M1_3".
		while (getContext().has(mechName + "_" + index)) {
			index++;
		}
		String seId = mechName + "_" + index;
		// The sub-element keeps the typical's mechanical name as its display name; only its id
		// carries the index.
		XTEntity xtEntity = new XTEntityImpl(seId, "Subelement").setName(mechName).set("mfp:mechanicalName", mechName)
				.set("tu:types", "BIN").set("ctx:parent", mechName);
		// And then the geometry...
		handleGeometry(simConveyor, xtEntity);
		// Lastly; merge this sub-element into the context.
		getContext().add(xtEntity);

		// Add sub-element to the list of children in the typical.
		XTEntity typical = getContext().get(mechName);
		if (typical.has("ctx:children")) {
			// The existing list is split into a set so the new id is not duplicated, then
			// re-joined in lexicographic order, where "M1_10" sorts before "M1_2".
			Set<String> children = Stream.of(typical.getString("ctx:children").split(",")).collect(Collectors.toSet());
			children.add(seId);
			String childrenStr = children.stream().distinct().sorted().collect(Collectors.joining(","));
			typical.set("ctx:children", childrenStr);
		}
		else {
			typical.set("ctx:children", seId);
		}
	}

	private void handlePalletConveyor(TT08xxPalletConveyor simConveyor) {

		// A null result means a blank or already-used mechanical name, and the conveyor is
		// dropped.
		Optional<XTEntity> optEntity = createXTEntity(simConveyor, "Conveyor", "PALLET");
		if (!optEntity.isPresent()) {
			return;
		}
		XTEntity conveyor = optEntity.get();

		// If the system does not exist, create it with a subtype of CS0810
		String systemName = conveyor.getName().substring(0, 3);
		if (!getContext().has(systemName)) {
			XTEntity system = new XTEntityImpl(systemName, "System").setSubtype("CS0810").setName(systemName)
					.set("tu:types", "PALLET");
			getContext().add(system);
		}

		// TT08xx single conveyors always count as one place and one position.
		conveyor.as(XTdeMFP.class).setConveyorPlaces(1).setConveyorPositions(1);
		getContext().add(conveyor);
	}

	private void handlePalletConveyor(TT08xxPalletMultiPlaceConveyor simConveyor) {
		Optional<XTEntity> optEntity = createXTEntity(simConveyor, "Conveyor", "PALLET");
		if (!optEntity.isPresent()) {
			return;
		}
		XTEntity xtEntity = optEntity.get();

		// Multi-place conveyors use their place count for both places and positions.
		xtEntity.as(XTdeMFP.class).setConveyorPlaces(simConveyor.getPlaces())
				.setConveyorPositions(simConveyor.getPlaces());

		getContext().add(xtEntity);
	}

	private void handlePalletConveyor(PalletConveyor simConveyor) {
		Optional<XTEntity> optEntity = createXTEntity(simConveyor, "Conveyor", "PALLET");
		if (!optEntity.isPresent()) {
			return;
		}
		XTEntity xtEntity = optEntity.get();

		// Single pallet conveyors count as one place and one position before their telegram roles
		// are checked.
		XTdeMFP mfpEntity = xtEntity.as(XTdeMFP.class).setConveyorPlaces(1).setConveyorPositions(1);

		// Each role flagged in the simulation gets the placeholder telegram type "UNDEFINED" only
		// if the decoration does not already report that role, so an existing telegram type is
		// kept.
		if (simConveyor.isSourcePoint() && !mfpEntity.isSourcePoint()) {
			mfpEntity.setSourceTelegramType("UNDEFINED");
		}
		if (simConveyor.isAnnouncementPoint() && !mfpEntity.isAnnouncementPoint()) {
			mfpEntity.setAnnouncementTelegramType("UNDEFINED");
		}
		if (AntSimEntityUtil.isDestinationPoint(simConveyor) && !mfpEntity.isDestinationPoint()) {
			mfpEntity.setDestinationTelegramType("UNDEFINED");
		}
		if (AntSimEntityUtil.isInformationPoint(simConveyor) && !mfpEntity.isInformationPoint()) {
			mfpEntity.setInformationTelegramType("UNDEFINED");
		}
		// The simulation's development-completion flag is recorded as the exception telegram role.
		if (simConveyor.isDevCompletionPoint() && !mfpEntity.isExceptionPoint()) {
			mfpEntity.setExceptionTelegramType("UNDEFINED");
		}

		getContext().add(xtEntity);
	}

	private void handlePalletConveyor(PalletMultiPlaceConveyor simConveyor) {
		Optional<XTEntity> optEntity = createXTEntity(simConveyor, "Conveyor", "PALLET");
		if (!optEntity.isPresent()) {
			return;
		}
		XTEntity xtEntity = optEntity.get();

		xtEntity.as(XTdeMFP.class).setConveyorPlaces(simConveyor.getPlaces())
				.setConveyorPositions(simConveyor.getPlaces());

		getContext().add(xtEntity);
	}

	private void handlePalletSrm(PalletSRM2 simSrm) {
		// Both SRM kinds become a "System" with subtype "SRM14xx"; only the transport-unit type
		// differs.
		Optional<XTEntity> optEntity = createXTEntity(simSrm, "System", "SRM14xx", "PALLET");
		if (!optEntity.isPresent()) {
			return;
		}
		handleAbstractSrm(simSrm, optEntity.get());
	}

	private void handleBinSrm(BinSRM2 simSrm) {
		Optional<XTEntity> optEntity = createXTEntity(simSrm, "System", "SRM14xx", "BIN");
		if (!optEntity.isPresent()) {
			return;
		}
		handleAbstractSrm(simSrm, optEntity.get());
	}

	private void handleAbstractSrm(AbstractSRM2 simSrm, XTEntity xtEntity) {
		XTdeMFP mfpEntity = xtEntity.as(XTdeMFP.class);
		// The fork count is the product of X and Y places, e.g. 2 by 1 places gives 2 forks; Z
		// places become the conveyor positions.
		mfpEntity.set("srm:forks", simSrm.getPlacesx() * simSrm.getPlacesy());
		mfpEntity.setConveyorPositions(simSrm.getPlacesz());

		// Geometry is computed again from the same simulation entity, so the result matches what
		// createXTEntity set.
		handleGeometry(simSrm, xtEntity);

		// Only the first rack output that has coordinates is used; the break stops the loop after
		// it.
		for (Entity outputEntity : simSrm.getOutputs()) {
			if (!(outputEntity instanceof AbstractRack2)) {
				continue;
			}
			AbstractRack2 rack = (AbstractRack2) outputEntity;
			if (rack.getCoordinates().isEmpty()) {
				continue;
			}
			AbstractRack2Coordinates coordinates = rack.getCoordinates().get(0);
			int xPlaces = coordinates.getLastx();
			// The rack's longer side in millimetres is divided by the last X index: a 40 m by 2 m
			// rack with last X 80 gives 40000 / 80 = 500 mm per place.
			double xPlaceSize = Math.max(rack.getSizex(), rack.getSizey()) * 1000D / xPlaces;
			int zPlaces = coordinates.getLastDepth();
			// The shorter side is divided by the last depth index: 2 m with last depth 2 gives
			// 1000 mm per depth place.
			double zPlaceSize = Math.min(rack.getSizex(), rack.getSizey()) * 1000D / zPlaces;

			xtEntity.set("srm:rackXPlaces", xPlaces);
			xtEntity.set("srm:rackXPlaceSize", xPlaceSize);
			xtEntity.set("srm:rackZPlaces", zPlaces);
			xtEntity.set("srm:rackZPlaceSize", zPlaceSize);
			break;
		}

		// Racks without coordinates leave the rack attributes unset, but the SRM itself is still
		// added.
		getContext().add(xtEntity);
	}

	// ===========================================================================================
	// Support
	// ===========================================================================================

	private Optional<XTEntity> createXTEntity(Entity simEntity, String type, String tuType) {
		// The three-argument form passes a null subtype.
		return createXTEntity(simEntity, type, null, tuType);
	}

	private Optional<XTEntity> createXTEntity(Entity simEntity, String type, String subtype, String tuType) {
		String mechName = AntSimEntityUtil.getMechanicalName(simEntity);
		if (mechName == null || mechName.trim().isEmpty()) {
			logger.warn("Entity [{}] has no mechanical name.", simEntity);
			return Optional.empty();
		}
		// The first entity with a given mechanical name wins; later ones are logged and dropped
		// rather than overwriting it.
		if (getContext().has(mechName)) {
			logger.warn("Duplicate mechanical name [{}] in [{}].", mechName, simEntity);
			return Optional.empty();
		}
		XTEntity xtEntity = new XTEntityImpl(mechName, type).setSubtype(subtype).setName(mechName)
				.set("mfp:mechanicalName", mechName).set("tu:types", tuType);
		handleGeometry(simEntity, xtEntity);
		// The entity is returned with geometry but not yet added, so callers can decorate it
		// before calling getContext().add.
		return Optional.of(xtEntity);
	}

	private double deriveRotation(Entity simEntity) {

		// If the entity is an SRM, the rotation is derived from the output rack.
		if (simEntity instanceof AbstractSRM2) {
			for (Entity outputEntity : simEntity.getOutputs()) {
				if (outputEntity instanceof AbstractRack2) {
					AbstractRack2 rack = (AbstractRack2) outputEntity;
					// The "magic SRM rotation number 45" has yet to be determined.
					double rotation = AntSimEntityUtil.getInterpolatedRotationBetween(simEntity, rack) + 45D;
					// Round to nearest 90 and harmonize
					return ((rotation - (rotation % 90D)) + 180D) % 360D;
				}
			}
		}

		// Derive the rotation from "in" and "out" fields of the simulation entity.
		double rotation = AntSimEntityUtil.deriveRotation(simEntity);
		// Round down to a multiple of 90
		return rotation - (rotation % 90D);
	}

	private void handleGeometry(Entity simEntity, XTEntity xtEntity) {

		// Begin with a rotation representing the direction the pallet is facing as it moves on the element
		double rotDeg = deriveRotation(simEntity);
		// The trigonometry below works in radians, while the stored rotation stays in whole
		// degrees.
		double rotRad = Math.toRadians(rotDeg);

		// Simulation size(width/length) needs to be converted to mm for calculations
		// so that the inputs used to generate the model remain the same.
		double sx = simEntity.getSizex() * 1000D;
		double sy = simEntity.getSizey() * 1000D;

		// In the simulation, the pos[x/y] represent the approximate center of the element.
		// In the model, we measure from the lower left corner (relative to north).
		// So we need to calculate the origin by subtracting (sx/2) and adding (sy/2) adjusted
		// by the rotation.
		// In the context, we track the width perpendicular to this rotation and the length parallel.
		double posX = simEntity.getPosx() * 1000D - 0.5D * sx * Math.cos(rotRad);
		double posY = simEntity.getPosy() * 1000D + 0.5D * sy * Math.sin(rotRad);
		double posZ = simEntity.getPosz() * 1000D;
		// Width and length swap with rotation: at 0 degrees width is sy (1000) and length is sx
		// (2000); at 90 degrees width is sx and length is sy.
		double width = Math.abs(Math.sin(rotRad) * sx + Math.cos(rotRad) * sy);
		double length = Math.abs(Math.cos(rotRad) * sx + Math.sin(rotRad) * sy);
		double height = simEntity.getSizez() * 1000D;

		XTdeGeometry geoEntity = xtEntity.asGeometry();
		// Every linear value is rounded to whole millimetres before it is stored.
		geoEntity.setPosX(Math.round(posX));
		geoEntity.setPosY(Math.round(posY));
		geoEntity.setPosZ(Math.round(posZ));
		geoEntity.setWidth(Math.round(width));
		geoEntity.setLength(Math.round(length));
		geoEntity.setHeight(Math.round(height));
		// The cast keeps the whole-degree rotation produced by deriveRotation.
		geoEntity.setRotation((int) rotDeg);
		geoEntity.setLevel(simEntity.getLayer());
	}

	// ===========================================================================================
	// Class helper methods
	// ===========================================================================================

	private boolean canAssign(Class<?> simEntityClass, Class<?> targetClass) {
		// True when the simulation class is the target class or one of its subtypes.
		return targetClass.isAssignableFrom(simEntityClass);
	}

	private boolean isIgnoredEntity(Class<?> simEntityClass) {
		// An entity matching any of the three drawing types counts as ignored.
		return canAssign(simEntityClass, AbstractShape.class) || canAssign(simEntityClass, ShapeText.class)
				|| canAssign(simEntityClass, AbstractSymbol.class);
	}
}
