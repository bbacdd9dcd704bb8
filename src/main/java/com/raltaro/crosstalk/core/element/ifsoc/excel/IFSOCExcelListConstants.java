/*
 * Zero-based column indexes of an IFSOC list sheet, as read by IFSOCExcelListCollector; column 0
 * has no constant. Each START/END pair gives the first and last column of a group, both inclusive.
 * The four mechanical-name parts sit in columns 2 to 5. The nine telegram columns sit in 9 to 17:
 * the source column first, then type and timing pairs.
 */
package com.raltaro.crosstalk.core.element.ifsoc.excel;

public class IFSOCExcelListConstants {

	public static final int			IDX_NAME_MFS								= 1;
	
	public static final int			IDX_MECH_NAME_START					= 2;
	public static final int			IDX_MECH_NAME_END						= 5;
	public static final int			IDX_MECH_NAME_CONVEYOR_SYSTEM		= 2;
	public static final int			IDX_MECH_NAME_CONVEYOR_PANEL		= 3;
	public static final int			IDX_MECH_NAME_CONVEYOR_TYPE			= 4;
	public static final int			IDX_MECH_NAME_CONVEYOR_UNIT			= 5;
	
	public static final int			IDX_NUMBER_SYSTEM							= 6;
	public static final int			IDX_NUMBER_UNIT								= 7;
	public static final int			IDX_NUMBER_PLACE							= 8;
	
	public static final int			IDX_TEL_ARRAY_START						= 9;
	public static final int			IDX_TEL_ARRAY_END							= 17;
	
	public static final int			IDX_TEL_SOURCE								= 9;
	public static final int			IDX_TEL_ANNOUNCEMENT					= 10;
	public static final int			IDX_TEL_ANNOUNCEMENT_TIMING		= 11;
	public static final int			IDX_TEL_DESTINATION						= 12;
	public static final int			IDX_TEL_DESTINATION_TIMING			= 13;
	public static final int			IDX_TEL_INFORMATION						= 14;
	public static final int			IDX_TEL_INFORMATION_TIMING		= 15;
	public static final int			IDX_TEL_EXCEPTION							= 16;
	public static final int			IDX_TEL_EXCEPTION_TIMING			= 17;
	
	/**
	 * Remarks sit in the column right after the telegram group.
	 */
	public static final int			IDX_REMARKS										= 18;
}
