/*
 * Merges one VISU-Sonder row into an entity already in the context. The first column names the
 * target, either as a bare functional point number or as a fragment of an entity id, and
 * findEntity accepts only a single match. Eleven columns at odd indices 3 to 23 each add a
 * place-tagged value to an "mfp:Cu…" property. When a property already exists the value is
 * appended after a comma, so several rows can build up the same entity. Header rows ("FP") and
 * rows with an empty first column are skipped.
 */
package com.raltaro.crosstalk.core.element.si.conveyorlist;

import com.raltaro.crosstalk.core.element.si.AbstractExcelActiveRow;

import java.util.List;
import java.util.Optional;

import org.crosstalk.core.context.XTContext;
import org.crosstalk.core.context.entity.XTEntity;
import org.crosstalk.core.element.filter.FilterCriteriaFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VisuSonderActiveRow extends AbstractExcelActiveRow {

	private static final Logger logger = LoggerFactory.getLogger(VisuSonderActiveRow.class);

	private static final int IDX_FUNC_POINT = 0;
	private static final int IDX_PLACE_NR = 1;
	private static final int IDX_SCANNER = 3;
	private static final int IDX_SCANNER_TRACKING = 5;
	private static final int IDX_WAIT_FOR_ORDER = 7;
	private static final int IDX_WAIT_FOR_TU = 9;
	private static final int IDX_WRONG_VPE = 11;
	private static final int IDX_SCALE = 13;
	private static final int IDX_EMERGENCY_STOP = 15;
	private static final int IDX_OPERATIONS_STOP = 17;
	private static final int IDX_EMERGENCY_DOOR = 19;
	private static final int IDX_PTT = 21;
	private static final int IDX_COMMENT = 23;

	public VisuSonderActiveRow(XTContext context) {
		super(context);
	}

	@Override
	public void processCurrentRow() {
		if (!isConveyorRow()) {
			logger.debug("Row [{}] is not a conveyor.", currRow.getRowNum());
			return;
		}
		// Removing ".0" turns a numeric cell read as "105.0" into "105", so it takes the numeric
		// branch of findEntity.
		String fpContent = getCellContentAsString(IDX_FUNC_POINT).trim().replaceAll("\\.0$", "");

		Optional<XTEntity> optEntity = findEntity(fpContent);
		if (!optEntity.isPresent()) {
			logger.warn("Could not uniquely identify entity on row [{}] with [{}]...", currRow.getRowNum(), fpContent);
			return;
		}
		
		XTEntity entity = optEntity.get();
		// The place number is stripped the same way, so "2.0" becomes "2" and the tags read "[2]".
		String placeNr = getCellContentAsString(IDX_PLACE_NR).replaceAll("\\.0$", "");
		
		attachPropertyIfNotEmpty(entity, IDX_SCANNER, "mfp:CuScanner", placeNr);
		attachPropertyIfNotEmpty(entity, IDX_SCANNER_TRACKING, "mfp:CuScannerTracking", placeNr);
		attachPropertyIfNotEmpty(entity, IDX_WAIT_FOR_ORDER, "mfp:CuWaitForOrder", placeNr);
		attachPropertyIfNotEmpty(entity, IDX_WAIT_FOR_TU, "mfp:CuWaitForTu", placeNr);
		attachPropertyIfNotEmpty(entity, IDX_WRONG_VPE, "mfp:CuWrongVpe", placeNr);
		attachPropertyIfNotEmpty(entity, IDX_SCALE, "mfp:CuScale", placeNr);
		attachPropertyIfNotEmpty(entity, IDX_EMERGENCY_STOP, "mfp:CuEmergencyStop", placeNr);
		attachPropertyIfNotEmpty(entity, IDX_OPERATIONS_STOP, "mfp:CuOperationsStop", placeNr);
		attachPropertyIfNotEmpty(entity, IDX_EMERGENCY_DOOR, "mfp:CuEmergencyDoor", placeNr);
		attachPropertyIfNotEmpty(entity, IDX_PTT, "mfp:CuPtt", placeNr);
		attachPropertyIfNotEmpty(entity, IDX_COMMENT, "mfp:CuVisuSonderComment", placeNr);
		logger.info(">" + entity);
	}

	/**
	 * Example: place "2" and cell "A1, B3" give "[2]A1, B3", and the replace turns this into
	 * "[2]A1,[2]B3". If the property already holds "[1]X", the result is "[1]X,[2]A1,[2]B3". Blank
	 * cells leave the entity untouched.
	 */
	private void attachPropertyIfNotEmpty(XTEntity entity, int cellIndex, String propertyKey, String placeNr) {
		String value = getCellContentAsString(cellIndex).trim();
		if (!value.isEmpty()) {
			String propertyValue = String.format("[%s]%s", placeNr, value);
			propertyValue = propertyValue.replaceAll(",\\s*", ",[" + placeNr + "]");
			if (entity.has(propertyKey)) {
				entity.set(propertyKey, entity.get(propertyKey) + "," + propertyValue);
			} else {
				entity.set(propertyKey, propertyValue);
			}
		}
	}

	private boolean isConveyorRow() {
		String fpContent = getCellContentAsString(IDX_FUNC_POINT).trim();
		// "FP" is the column's header text.
		return (!fpContent.isEmpty() && !fpContent.equals("FP"));
	}

	/**
	 * Digits alone are compared with EQUALS against mfp:functionalPointNumber. Anything else is
	 * matched against ctx:id as ".+fragment.+", which needs at least one character on each side of
	 * the fragment. Zero or several matches log a warning and yield an empty Optional.
	 */
	public Optional<XTEntity> findEntity(String fpContent) {
		List<XTEntity> entities;
		if (fpContent.matches("\\d+")) {
			entities = context.filter(FilterCriteriaFactory.fromString("mfp:functionalPointNumber EQUALS " + fpContent));
			if(entities.size() == 1) {
				return Optional.ofNullable(entities.get(0));
			}
			logger.warn("Unspecific FP Content [{}] on row [{}].", fpContent, currRow.getRowNum());
		} else {
			// A literal plus would otherwise act as a regex quantifier inside the MATCHES pattern.
			fpContent = fpContent.replace("+", "\\+");
			entities = context.filter(FilterCriteriaFactory.fromString("ctx:id MATCHES .+" + fpContent + ".+"));
			if(entities.size() == 1) {
				return Optional.ofNullable(entities.get(0));
			}
			logger.warn("Unspecific FP Content [{}] on row [{}].", fpContent, currRow.getRowNum());
		}
		
		return Optional.empty(); 
	}
}
