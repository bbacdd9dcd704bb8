/*
 * Reworks the tree-node entities in the shared context into an OCS model. A first pass builds a
 * map from mechanical names to MFS names out of "MfsMapping" entities and stamps each other entity
 * with its MFS name in "mfp:mfsNames". Later passes select entities by that attribute and run in a
 * fixed order: motor renaming, station groups and error stations, accumulation conveyors, then
 * dynamic buffers. Each pass renames, reparents and removes entities in the context, so it sees
 * what the earlier passes left. Finally, parentless nodes go under "System" entities keyed by a
 * name prefix, and all children are sorted.
 */
package com.raltaro.crosstalk.core.element.ocs;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import org.crosstalk.core.context.entity.XTEntity;
import org.crosstalk.core.context.entity.XTEntityImpl;
import org.crosstalk.core.context.entity.decorations.XTdeGeometry;
import org.crosstalk.core.context.entity.decorations.XTdeTreeNode;
import org.crosstalk.core.element.transformer.AbstractTransformer;
import org.crosstalk.core.exception.XTProcessingException;
import org.crosstalk.utility.common.IdentifierUtility;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Model Transformer for OCS entities.
 */
public class OcsModelTransformer extends AbstractTransformer {

	private static final long serialVersionUID = 1L;
	
	private static final Logger logger = LoggerFactory.getLogger(OcsModelTransformer.class);
	
	/** Type of the OCS model transformer element. */
	public static final String TYPE = "Transformer-OCS_Model";
	
	
	/**
	 * Constructs an OCS model transformer with random generated id.
	 */
	public OcsModelTransformer() {
		this(IdentifierUtility.generateRandomIdentifier());
	}
	
	/**
	 * Constructs an OCS model transformer with the specified id.
	 * 
	 * @param id
	 *            ID for this element
	 */
	public OcsModelTransformer(String id) {
		super(id, TYPE);
	}
	
		
	@Override
	protected void transform() throws XTProcessingException {
		logger.info("...transforming OCS model...");
		List<XTdeTreeNode> entities = context.getAllAs(XTdeTreeNode.class);
		
		// setting mfs names
		Map<String, String> mfsMappings = new HashMap<>();
		// Each MfsMapping entity lists its mechanical names comma-separated, so name "X1" with
		// "A,B" yields A→X1 and B→X1. A repeated mechanical name is warned about and then
		// overwritten by the later mapping.
		for (XTdeTreeNode entity : entities) {
			if (!entity.isType("MfsMapping")) continue;
			String mfsName = entity.getName();
			for (String mechanicalName : entity.getString("mfp:mechanicalName").split(",")) {
				logger.info("...adding MFS Mapping [{}] to [{}]...", mechanicalName, mfsName);
				if (mfsMappings.containsKey(mechanicalName)) logger.warn("...duplicate MFS mapping...");
				mfsMappings.put(mechanicalName, mfsName);
			}
		}
		logger.info("...found [{}] MFS mappings...", mfsMappings.size());
		for (XTdeTreeNode entity : entities) {
			// The lookup key is "md:area" if present, else the entity name. Entities with no
			// mapping never get "mfp:mfsNames", so the filtered passes below skip them.
			if (entity.isType("MfsMapping", "Subelement")) continue;
			String mechanicalName = entity.getString("md:area", entity.getName());
			if (!mfsMappings.containsKey(mechanicalName)) {
				logger.warn("...failed to find mapping for [{}]...", entity);
				continue;
			}
			String mfsName = mfsMappings.get(mechanicalName);
			entity.set("mfp:mfsNames", mfsName);
		};
		
		// set mfs name for motor and rename
		Predicate<XTEntity> hasMfsNamesPredicate = t -> t.has("mfp:mfsNames");
		// The context is filtered at each loop, so this pass and every later one see the renames
		// and new entities made by the passes before it.
		for (XTdeTreeNode entity : context.filterAs(XTdeTreeNode.class, 
				hasMfsNamesPredicate.and(t -> t.isType("Motor")))) {
			String mfsName = entity.getString("mfp:mfsNames");
			transformMotor(entities, entity, mfsName);
		}
		
		// build station groups
		for (XTdeTreeNode entity : context.filterAs(XTdeTreeNode.class, hasMfsNamesPredicate)) {
			String mfsName = entity.getString("mfp:mfsNames");
			if (entity.isType("PouchLoadingStation")) {
				transformStationGroup(entities, entity, mfsName, "PouchLoadingStationGroup");
			} else if (entity.isType("PouchUnloadingStation")) {
				transformStationGroup(entities, entity, mfsName, "PouchUnloadingStationGroup");
			} else if (entity.isType("MfsMapping") && mfsName.endsWith("+ERR")) {
				transformErrorStation(entities, entity, mfsName);
			}
		}
		
		// create common accumulation conveyors
		for (XTdeTreeNode entity : context.filterAs(XTdeTreeNode.class, 
				hasMfsNamesPredicate.and(t -> t.isType("MfsMapping", "Motor")))) {
			// The greedy group removes the last "+M<digits>" occurrence, so "X1+M2" becomes "X1".
			// Names without that part are unchanged. Several motors of one conveyor give the same
			// name, and the early return in transformAccumulationConveyor stops a rebuild once it
			// has children.
			String mfsName = entity.getString("mfp:mfsNames").replaceFirst("(.*)\\+M\\d+", "$1");
			transformAccumulationConveyor(mfsName);
		}
		
		// transform dynamic buffers
		for (XTdeTreeNode entity : context.filterAs(XTdeTreeNode.class, 
				hasMfsNamesPredicate.and(t -> t.isType("Switch")))) {
			// Only buffer entrance and exit switches lead to a dynamic buffer.
			if (!entity.isAny("ocs:switchType", "BUFFER_ENTRANCE", "BUFFER_EXIT")) continue;
			// Switches without a parent, or already under a DynamicBuffer, are skipped.
			if (!entity.hasParent() || entity.getParent(context).isType("DynamicBuffer")) continue;
			transformDynamicBuffers(entity);
		};
		
		// create tree structure
		for (XTdeTreeNode entity : context.getAllAs(XTdeTreeNode.class)) {
			// Systems, already attached nodes and "Scanner" subtypes keep their place. Every other
			// root is hung under a system.
			if (entity.isType("System") || entity.hasParent() || entity.isSubtype("Scanner")) continue;
			// The system key is the first three characters of the name, so "ABC12" goes under
			// "ABC". A name shorter than three characters makes substring throw.
			String systemName = entity.getName().substring(0, 3);
			// The system entity is created on first need and reused for every later node with the
			// same prefix.
			if (!context.has(systemName)) {
				XTEntity system = new XTEntityImpl(systemName, "System")
						.setName(systemName).setSubtype("OCS")
						.set("mfp:mfsNames", systemName)
						.set("mfp:mechanicalName", systemName);
				context.add(system);
			}
			context.getAs(systemName, XTdeTreeNode.class).addChild(entity);
		}
		
		// sort children
		for (XTdeTreeNode entity : context.getAllAs(XTdeTreeNode.class)) entity.sortChildren();
	}
	
	/**
	 * The switch's parent becomes the buffer group with its subtype cleared. For group "B7", a
	 * child "B7+BUFFER" is added once. If a partner "B7R" exists, its children move into the
	 * group, and the partner is detached from its parent and removed from the context.
	 */
	private void transformDynamicBuffers(XTdeTreeNode entity) {
		XTdeTreeNode bufferGroup = entity.getParent(context).setType("DynamicBufferGroup").setSubtype(null);
		String bufferName = bufferGroup.getId() + "+BUFFER";
		
		// add buffer
		if (!context.has(bufferName)) {
			XTdeTreeNode buffer = new XTEntityImpl(bufferName, "DynamicBuffer")
					.setName(bufferName)
					.set("mfp:mfsNames", bufferName)
					.as(XTdeTreeNode.class);
			bufferGroup.addChild(buffer);
			context.add(buffer);
		}
		
		// exclude buffer group from filtering
		bufferGroup.set("web:ignoreForFilter", true);
		
		String partnerName = bufferGroup.getId() + "R";
		if (context.has(partnerName)) {
			XTdeTreeNode partner = context.getAs(partnerName, XTdeTreeNode.class);
			for (XTdeTreeNode partnerChild : partner.getChildren(context)) {
				partnerChild.changeParent(partner, bufferGroup);
			}
			if (partner.hasParent()) partner.getParent(context).removeChild(partner);
			context.remove(partner);
		}
	}
	
	private void transformAccumulationConveyor(String mfsName) {
		// An existing entity under this name that already has children means the conveyor was
		// built before, so nothing is done.
		if (context.has(mfsName) && context.getAs(mfsName, XTdeTreeNode.class).hasChildren()) return;
		logger.info("...building accumulation conveyor [{}]...", mfsName);
		
		// find all accumulation conveyor entities
		List<XTdeTreeNode> conveyorSubEntities = context.getAll().stream()
				.filter(t -> t.has("mfp:mfsNames"))
				.filter(t -> {
					String _mfsName = t.getString("mfp:mfsNames");
					// Only "+" is escaped, and at most one extra "+segment" is allowed. So "X1"
					// takes "X1" and "X1+M1" but not "X1+M1+A" or "X10".
					return _mfsName.matches(mfsName.replace("+", "\\+") + "(\\+[^+]+)?");
				})
				.map(t -> t.as(XTdeTreeNode.class))
				.collect(Collectors.toList());
		
		// create new entity
		XTdeTreeNode conveyorEntity = new XTEntityImpl(mfsName, "Conveyor")
				.setName(mfsName)
				.setSubtype("Accumulation")
				.set("mfp:mfsNames", mfsName)
				.as(XTdeTreeNode.class);
		context.add(conveyorEntity);
		
		// update sub entities
		for (XTdeTreeNode conveyorSubEntity : conveyorSubEntities) {
			// Members named "...+M<digits>" become OCS motors under the new conveyor.
			if (conveyorSubEntity.getName().matches(".*\\+M\\d+")) {
				conveyorSubEntity.setType("Motor").setSubtype("OCS");
				conveyorEntity.addChild(conveyorSubEntity, true);
			} else if (conveyorSubEntity.isType("Conveyor")) {
				for (XTdeTreeNode child : conveyorSubEntity.getChildren(context)) {
					if (child.isType("Subelement")) {
						String childName = findNextSubelementName(mfsName);
						child.rename(context, childName);
						conveyorEntity.addChild(child, true);
					} else if (child.isType("Switch")) {
						String switchName = mfsName;
						// A switch without a type counts as "ENTRANCE". An unknown type is warned
						// about and also gets "+SWIN".
						switch (child.getString("ocs:switchType", "ENTRANCE")) {
						case "ENTRANCE" : 
							switchName += "+SWIN";
							break;
						case "EXIT" : 
							switchName += "+SWOUT";
							break;
						case "BUFFER_ENTRANCE" : 
							switchName += "+SWBIN";
							break;
						case "BUFFER_EXIT" : 
							switchName += "+SWBOUT";
							break;
						default : 
							logger.warn("Unexpected switch type [{}].", child);
							switchName += "+SWIN";
							break;
						}
						child.rename(context, switchName).set("mfp:mfsNames", switchName);
						conveyorEntity.addChild(child, true);
					}
				}
				context.remove(conveyorSubEntity);
			}
		}
		
		// split into top and bottom if required, adjust stopper
		for (XTdeTreeNode child : conveyorEntity.getChildren(context)) {
			// The first child flagged "ocs:stopper" splits the conveyor. The break at the end of
			// this body means only one split happens.
			if (!child.getBoolean("ocs:stopper", false)) continue;
			
			XTdeTreeNode top = conveyorEntity;
			String topName = top.getName();
			String bottomName = topName + "B";
			// The bottom conveyor is named by appending "B", and that name must still be free, or
			// an IllegalStateException is thrown.
			if (context.has(bottomName)) throw new IllegalStateException("Bottom [" + bottomName + "] should not exist.");
			
			// create bottom 
			XTdeTreeNode bottom = new XTEntityImpl(bottomName, "Conveyor")
					.setName(bottomName)
					.setSubtype("Accumulation")
					.as(XTdeTreeNode.class);
			context.add(bottom);
			// The bottom becomes a sibling of the top when the top has a parent.
			if (top.hasParent()) top.getParent(context).addChild(bottom);

			// move switch
			if (top.hasChildId(topName + "+SWIN")) {
				top.getChild(context, topName + "+SWIN")
						.changeParent(top, bottom)
						.rename(context, bottomName + "+SWIN");
			}
			
			XTdeGeometry geoChild = child.asGeometry();
			
			// split child into two parts
			double splitLength = geoChild.getLength(0.0) / 2d;
			geoChild.setLength(splitLength);
			
			XTEntity bottomChild = child.clone();
			bottomChild.setId(bottomName + "_1").setName(bottomName + "_1");
			// Rotation is in degrees, and the bottom half starts where the top half ends. At
			// rotation 0, position (2,3) and half-length 5, it starts at (7,3). At rotation 90 it
			// starts at (2,-2).
			double rotRad = Math.toRadians(geoChild.getRotation(0.0));
			XTdeGeometry geoBottom = bottomChild.asGeometry();
			geoBottom.setPosX(geoChild.getPosX(0.0) + Math.cos(rotRad) * splitLength)
					.setPosY(geoChild.getPosY(0.0) - Math.sin(rotRad) * splitLength);
			
			bottom.addChild(bottomChild, true);
			context.add(bottomChild);
			
			// create stopper at bottom position
			XTEntity stopper = new XTEntityImpl(topName + "+CST", "CentralStop")
					.setName(topName + "+CST")
					.setSubtype("OCS");
			stopper.asGeometry()
					.setPosX(geoBottom.getPosX())
					.setPosY(geoBottom.getPosY());
			top.addChild(stopper);
			context.add(stopper);
			
			// process only one stopper
			break;
		}
	}
	
	/**
	 * Members are found in the entity list passed in. The filter below matches by MFS name prefix
	 * or by shared mechanical name. The station becomes an OCS "NOKStation". Member switches are
	 * renamed "+SWOUT" for type EXIT and "+SWIN" otherwise. Member conveyors are dissolved: their
	 * Subelements are renamed "<mfsName>_<n>" and moved under the station.
	 */
	private void transformErrorStation(List<XTdeTreeNode> entities, XTdeTreeNode stationEntity, String mfsName) {
		String mechanicalName = stationEntity.getString("mfp:mechanicalName");
		logger.info("...building error station for [{}:{}]...", mfsName, mechanicalName);
		
		// find all error station entities
		List<XTdeTreeNode> stationSubEntities = entities.stream().filter(t -> {
			if (t.isSameId(stationEntity)) return false;
			if (!t.hasAny("mfp:mfsNames", "mfp:mechanicalName")) return false;
			// Members are entities whose mfs name is the station's mfs name or starts with it and a
			// "+", or that share its mechanical name. For example, "X+ERR+SWIN" belongs to "X+ERR".
			return (t.getString("mfp:mfsNames", "") + "+").startsWith(mfsName + "+") || 
					t.getString("mfp:mechanicalName", "").equals(mechanicalName);
		}).collect(Collectors.toList());
		
		stationEntity.setType("NOKStation").setSubtype("OCS");
		for (XTdeTreeNode stationSubEntity : stationSubEntities) {
			if (stationSubEntity.isType("Switch")) {
				String switchName = mfsName + (stationSubEntity.is("ocs:switchType", "EXIT") ? "+SWOUT" : "+SWIN");
				stationSubEntity.rename(context, switchName).set("mfp:mfsNames", switchName);
				stationEntity.addChild(stationSubEntity, true);
			} else if (stationSubEntity.isType("Conveyor")) {
				for (XTdeTreeNode child : stationSubEntity.getChildren(context)) {
					if (child.isType("Subelement")) {
						String childName = findNextSubelementName(mfsName);
						child.rename(context, childName);
						stationEntity.addChild(child, true);
					}
				}
				context.remove(stationSubEntity);
			}
		}
	}
	
	/**
	 * The entity stored under the MFS name is retyped as the group and excluded from filtering.
	 * The station is renamed "<mfsName>+STA" and becomes its child. Members are matched by MFS
	 * name and moved into the group: conveyors dissolved into renamed Subelements, switches
	 * renamed by exit or entry, "+M<digits>" mappings turned into motors, and anything else moved
	 * as it is.
	 */
	private void transformStationGroup(List<XTdeTreeNode> entities, XTdeTreeNode stationEntity, String mfsName, String type) {
		logger.info("...building station group for [{}]...", mfsName);
		
		// find all station entities
		List<XTdeTreeNode> stationSubEntities = entities.stream().filter(t -> {
			if (t.isSameId(stationEntity)) return false;
			if (!t.has("mfp:mfsNames")) return false;
			// The mfs name itself or one with a "+" segment after it, so "X1" takes "X1+M1" but
			// not "X10".
			return (t.getString("mfp:mfsNames") + "+").startsWith(mfsName + "+");
		}).collect(Collectors.toList());
		XTdeTreeNode group = context.getAs(mfsName, XTdeTreeNode.class).setType(type);
		
		group.set("web:ignoreForFilter", true);
		stationEntity.rename(context, mfsName + "+STA");
		group.addChild(stationEntity, true);
		
		for (XTdeTreeNode stationSubEntity : stationSubEntities) {
			// The group's own entry matches the MFS name prefix too, so it is skipped here to keep
			// it from becoming its own child.
			if (stationSubEntity.isSameId(group)) continue;
			if (stationSubEntity.isType("Conveyor")) {
				for (XTdeTreeNode child : stationSubEntity.getChildren(context)) {
					if (child.isType("Subelement")) {
						String childName = findNextSubelementName(mfsName);
						child.rename(context, childName);
						group.addChild(child, true);
					}
				}
				context.remove(stationSubEntity);
			} else if (stationSubEntity.isType("Switch")) {
				String switchName = mfsName + (stationSubEntity.is("ocs:switchType", "EXIT") ? "+SWOUT" : "+SWIN");
				stationSubEntity.rename(context, switchName).set("mfp:mfsNames", switchName);
				group.addChild(stationSubEntity, true);
			} else if (stationSubEntity.isType("MfsMapping") && stationSubEntity.getName().matches(".*\\+M\\d+")) {
				// multiple motors in station
				String motorBmk = stationSubEntity.getName().replaceFirst(".*(\\+M\\d+)", "$1");
				String mechanicalName = stationSubEntity.getString("mfp:mechanicalName") + motorBmk;
				stationSubEntity.setType("Motor").setSubtype("OCS").set("mfp:mechanicalName", mechanicalName);
				group.addChild(stationSubEntity, true);
			} else {
				group.addChild(stationSubEntity, true);
			}
		}
	}
	
	/**
	 * The motor is renamed to its MFS name. For "C5+M1" under a Conveyor of subtype Circulation
	 * named anything but "C5", the parent is renamed "C5". Its Subelements become "C5_1", "C5_2"
	 * and so on.
	 */
	private void transformMotor(List<XTdeTreeNode> entities, XTdeTreeNode entity, String mfsName) {
		entity.rename(context, mfsName);
		if (!entity.hasParent()) return;
		if (!mfsName.matches(".*\\+M\\d+")) return;
		XTdeTreeNode parent = entity.getParent(context);
		if (!parent.isFullType("Conveyor", "Circulation")) return;
		String subMfsName = mfsName.replaceFirst("(.*)\\+M\\d+", "$1");
		// A later motor of the same conveyor, such as "C5+M2", finds the parent already renamed
		// and stops here, so Subelements are renamed only once.
		if (parent.getName().equals(subMfsName)) return;
		parent.rename(context, subMfsName).set("mfp:mfsNames", subMfsName);
		for (XTdeTreeNode child : parent.getChildren(context)) {
			if (!child.isType("Subelement")) continue;
			String childName = findNextSubelementName(subMfsName);
			child.rename(context, childName);
			parent.addChild(child, true);
		}
	}
	
	/**
	 * Pre-increment makes "_1" the first candidate, and the first unused suffix is returned. With
	 * "X1_1" and "X1_2" taken, the result is "X1_3". Nothing is reserved, so each caller renames
	 * before asking again.
	 */
	private String findNextSubelementName(String baseName) {
		int counter = 0;
		while (context.has(baseName + "_" + (++counter)));
		return baseName + "_" + counter;
	}
	
}
