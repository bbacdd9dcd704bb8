/*
 * Turns one spreadsheet row of the FE list into a Conveyor entity and adds it to the shared
 * context. processCurrentRow skips rows whose desk cell is not numeric. It builds the mechanical
 * name from the system name and the desk, type and unit cells, then fills places and positions
 * from column D, or from columns D and E.
 */
package com.raltaro.crosstalk.core.element.si.procupa;

import com.raltaro.crosstalk.core.context.entity.XTdeMFP;
import com.raltaro.crosstalk.core.element.si.AbstractExcelActiveRow;

import org.crosstalk.core.context.XTContext;
import org.crosstalk.core.context.entity.XTEntityImpl;
import org.crosstalk.utility.java.StringUtility;

public class FeListActiveRow extends AbstractExcelActiveRow {

	private static final int IDX_DESK         = 0; //A
	private static final int IDX_CONVEYOR_TYPE= 1; //B
	private static final int IDX_UNIT         = 2; //C
	private static final int IDX_PLACES       = 3; //D
	private static final int IDX_POSITIONS    = 4; //E
	
	private final String systemName;

	public FeListActiveRow(XTContext context, String systemName) {
		super(context);

		this.systemName = systemName;
	}

	@Override
	public void processCurrentRow() {
		// Header and blank rows fail this check, so only rows with a number such as "3" or "3.0"
		// in column A yield an entity.
		if(!isConveyorRow()) {
			// This row does not have a conveyor, i.e. no FE number
			// so just continue
			return;
		}

		String mechanicalName = buildMechanicalName();
		XTdeMFP conveyor = new XTEntityImpl(mechanicalName, "Conveyor")
			.as(XTdeMFP.class);

		conveyor.setMechanicalName(mechanicalName);
		conveyor.setTUTypes("PALLET");

		// Numeric cells can read as "4.0", so a trailing ".0" is dropped; a value like "4;2"
		// splits into places 4 and positions 2, and column E is then ignored.
		String placesStr = getCellContentAsString(IDX_PLACES).replaceAll("\\.0$", "");
		int splitIndex = placesStr.indexOf(';');
		if(splitIndex == -1) {
			conveyor.set("mfp:places", placesStr);
			conveyor.set("mfp:positions", getCellContentAsString(IDX_POSITIONS).replaceAll("\\.0$", ""));
		} else {
			conveyor.set("mfp:places", placesStr.substring(0, splitIndex));
			conveyor.set("mfp:positions", placesStr.substring(splitIndex + 1));
		}

		context.add(conveyor.getDecoratedEntity());
	}

	private boolean isConveyorRow() {
		return getCellContentAsString(IDX_DESK)
			.matches("\\d+(\\.\\d+)?");
	}

	private String buildMechanicalName() {
		String conveyorType = getCellContentAsString(IDX_CONVEYOR_TYPE);
		// An empty type becomes "XXX"; with system "F01", desk 3, type "RF" and unit 12 the name
		// is "F0103RF012", since desk and unit are zero-padded to two and three digits.
		if(StringUtility.isNullOrEmpty(conveyorType))
			conveyorType = "XXX";

		return new StringBuilder(systemName)
				.append(String.format("%02d", getCellContentAsInteger(IDX_DESK)))
				.append(conveyorType)
				.append(String.format("%03d", getCellContentAsInteger(IDX_UNIT)))
				.toString();
	}

}
