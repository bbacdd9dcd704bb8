/*
 * Turns one FE-Liste row into a "Typical" entity, viewed as XTdeMFP and added to the context. A
 * row counts only if its system column matches word characters followed by two or three digits.
 * The id and the mechanical name are both built from the system, desk, conveyor type and unit
 * columns. They differ only in how a non-uppercase type is treated.
 */
package com.raltaro.crosstalk.core.element.si.conveyorlist;

import com.raltaro.crosstalk.core.context.entity.XTdeMFP;
import com.raltaro.crosstalk.core.element.si.AbstractExcelActiveRow;

import org.crosstalk.core.context.XTContext;
import org.crosstalk.core.context.entity.XTEntityImpl;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FeListActiveRow extends AbstractExcelActiveRow {

	private static final Logger logger = LoggerFactory.getLogger(FeListActiveRow.class);

	private static final int IDX_SYSTEM = 1;
	private static final int IDX_DESK = 2;
	private static final int IDX_UNIT = 3;
	private static final int IDX_CONVEYOR_TYPE = 4;
	private static final int IDX_TYPICAL_ID = 5;
	private static final int IDX_TYPICAL_NAME = 6;

	private final boolean isBinSystem;

	public FeListActiveRow(XTContext context, boolean isBinSystem) {
		super(context);
		this.isBinSystem = isBinSystem;
	}

	@Override
	public void processCurrentRow() {
		if (!isConveyorRow()) {
			return;
		}

		String conveyorId = buildId();
		// The generated id also serves as the entity's name.
		XTdeMFP conveyor = new XTEntityImpl(conveyorId, "Typical").setName(conveyorId).as(XTdeMFP.class);
		conveyor.setMechanicalName(buildMechanicalName());
		conveyor.setTUTypes(isBinSystem ? "BIN" : "CASE");
		// VISU-Sonder rows find their typical by this functional point number, the unit column.
		conveyor.setFunctionalPointNumber(getCellContentAsInteger(IDX_UNIT));
		// Strips a trailing ".0", so a typical id read as "12.0" is stored as "12".
		conveyor.set("mfp:typicalId", getCellContentAsString(IDX_TYPICAL_ID).replaceAll("\\.0$", ""));
		conveyor.set("mfp:typicalName", getCellContentAsString(IDX_TYPICAL_NAME));
		context.add(conveyor.getDecoratedEntity());

		logger.info(currRow.getRowNum() + " => " + conveyor);
	}

	private boolean isConveyorRow() {
		// matches needs the whole cell to fit. "AB12" and "AB123" pass, while "AB1" and a header
		// such as "System" fail.
		return getCellContentAsString(IDX_SYSTEM).matches("\\w+\\d{2,3}");
	}

	/**
	 * Example: system "AB12", desk 3, type "FT", unit 7 give "AB1203FT007". A type that is not all
	 * uppercase letters, including an empty one, is replaced by "XXX", giving "AB1203XXX007". A
	 * missing desk becomes 00.
	 */
	private String buildId() {
		String system = getCellContentAsString(IDX_SYSTEM);
		String deskNr = String.format("%02d", getCellContentAsInteger(IDX_DESK, 0));
		String type = getCellContentAsString(IDX_CONVEYOR_TYPE, "XXX").trim();
		String unitNr = String.format("%03d", getCellContentAsInteger(IDX_UNIT));
		if (!type.matches("[A-Z]+")) {
			return String.format("%s%sXXX%s", system, deskNr, unitNr);
		}
		return String.format("%s%s%s%s", system, deskNr, type, unitNr);
	}

	/**
	 * Unlike buildId, keeps the type as read, so an empty type gives "AB1203007" for the same
	 * system, desk and unit.
	 */
	private String buildMechanicalName() {
		String system = getCellContentAsString(IDX_SYSTEM);
		String deskNr = String.format("%02d", getCellContentAsInteger(IDX_DESK, 0));
		String type = getCellContentAsString(IDX_CONVEYOR_TYPE, "").trim();
		String unitNr = String.format("%03d", getCellContentAsInteger(IDX_UNIT));
		return String.format("%s%s%s%s", system, deskNr, type, unitNr);
	}

}
