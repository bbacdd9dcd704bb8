/*
 * Builds conveyor entities from an IFSOC list workbook whose columns are fixed by
 * IFSOCExcelListConstants. collect opens the configured data source file, walks every row of every
 * sheet and hands each row to processRow. processRow filters out header and non-data rows and
 * assembles a mechanical name from four columns. It validates that name with MechNameUtil and, if
 * it is valid, adds an XTdeMFP-decorated entity to the context. Optional attributes are copied
 * only when their cells hold a value. A failing row is printed and skipped, while a failure
 * opening or reading the workbook aborts the whole collection as an XTProcessingException.
 */
package com.raltaro.crosstalk.core.element.ifsoc.excel;

import com.raltaro.crosstalk.core.context.entity.XTdeMFP;
import com.raltaro.crosstalk.utility.ExcelUtil;
import com.raltaro.crosstalk.utility.MechNameUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.util.Iterator;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.crosstalk.core.context.entity.XTEntityImpl;
import org.crosstalk.core.element.collector.AbstractFileCollector;
import org.crosstalk.core.exception.XTProcessingException;
import org.crosstalk.utility.common.IdentifierUtility;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IFSOCExcelListCollector extends AbstractFileCollector {
	
	private static final long serialVersionUID = 1L;

	private final static Logger			logger	= LoggerFactory.getLogger(IFSOCExcelListCollector.class);
	
	public static final String			TYPE			= "Collector-IFSOCExcel";
	
//-----------------------
// CONSTRUCTOR
//-----------------------	

	public IFSOCExcelListCollector() {
		this(IdentifierUtility.generateRandomIdentifier());
	}
	
	public IFSOCExcelListCollector(String id) {
		super(id, TYPE);
	}

//-----------------------
// CELL MAPPING
//-----------------------	

	@Override
	public void collect() throws XTProcessingException {
		logger.info("Processing IFSOC Excel File [{}]...", getDataSource());
		
		// The data source must convert to a File; a conversion failure here is thrown before the
		// try block.
		File			sourceFile = getDataSourceAs(File.class);
		try (
				BufferedInputStream bis = new BufferedInputStream(new FileInputStream(sourceFile));
		) {
			Workbook			workbook = ExcelUtil.readWorkbook(sourceFile.getName(), bis);
			for (int i = 0; i < workbook.getNumberOfSheets(); i++) {
				Sheet			sheet = workbook.getSheetAt(i);
				logger.info("...processing sheet [{}][{}].", i, sheet.getSheetName());

				// Parse rows
				Iterator<Row>	rows = sheet.rowIterator();
				// rowIterator yields only rows that physically exist in the sheet, so gaps between
				// rows are not visited.
				while (rows.hasNext()) {
					Row				row = rows.next();
					// Every row is handled as a pallet conveyor; processRow sets the transport
					// unit types to "PALLET" itself.
					processRow(row, "PALLET");
				}
				
			}
			
		} catch (Exception e) {
			String			message ="Unable to collect data from IFSOC Excel File.";
			logger.error(message, e);
			throw new XTProcessingException(message, e);
		}
		
		logger.info("...Done.");
	}
	
	protected void processRow(Row row, String mfpType) {
		// Catching per row means a malformed row only prints its stack trace, and the remaining
		// rows are still read.
		try {
			// Skip header rows and rows whose [MFS Name] cell holds neither text nor nothing
			Cell				cell = row.getCell(IFSOCExcelListConstants.IDX_NAME_MFS, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK);
			// A missing MFS cell is created as blank and so passes. A non-text cell, or the header
			// text "MFS Name", makes the row be skipped.
			if (cell.getCellTypeEnum() != CellType.BLANK && 
					(cell.getCellTypeEnum() != CellType.STRING || cell.getStringCellValue().equals("MFS Name"))
				) {
				return;
			}
			
			// Get mechanical name
			String			systemName = ExcelUtil.getCellValueAsString(row, IFSOCExcelListConstants.IDX_MECH_NAME_CONVEYOR_SYSTEM, "XXX");
			Integer			panelNumber = ExcelUtil.getCellValueAsInteger(row, IFSOCExcelListConstants.IDX_MECH_NAME_CONVEYOR_PANEL, 0);
			String			conveyorType = ExcelUtil.getCellValueAsString(row, IFSOCExcelListConstants.IDX_MECH_NAME_CONVEYOR_TYPE, "XXX");
			Integer			unitNumber = ExcelUtil.getCellValueAsInteger(row, IFSOCExcelListConstants.IDX_MECH_NAME_CONVEYOR_UNIT, 0);
			// Panel is zero-padded to two digits and unit to three. For example, system "AB",
			// panel 3, type "CV" and unit 12 give "AB03CV012".
			String			mechanicalName = String.format("%s%02d%s%03d", systemName, panelNumber, conveyorType, unitNumber);

			// Make sure conveyor Name is valid
			if (mechanicalName.startsWith("XXX") || !MechNameUtil.isValidConveyorName(mechanicalName)) {
				int					rowNr = row.getRowNum();
				String				sheetName = row.getSheet().getSheetName();
				logger.info("[{}]:[{}] Ignoring invalid conveyor name [{}].", rowNr, sheetName, mechanicalName);
				return;
			}
			
			// Create MFP
			XTdeMFP				mfpEntity = new XTEntityImpl(mechanicalName, "Conveyor").setName(mechanicalName).as(XTdeMFP.class);
			mfpEntity
				.setMechanicalName(mechanicalName)
				.setTUTypes("PALLET")
				;
			
			// Assign MFS name if available
			String			mfsName = ExcelUtil.getCellValueAsString(row, IFSOCExcelListConstants.IDX_NAME_MFS, "");
			// Blank or whitespace-only MFS names are left unset.
			if (mfsName != null && mfsName.trim().length() != 0)
				mfpEntity.setMfsNames(mfsName);
			
			// Add Place Number
			int				placeNumber = ExcelUtil.getCellValueAsInteger(row, IFSOCExcelListConstants.IDX_NUMBER_PLACE, 0);
			// 0 is the default for an empty place cell, so a place number of 0 is never stored.
			if (placeNumber != 0)
				mfpEntity.setPlaceNumber(placeNumber);
			
			// Add Telegram information
			if (ExcelUtil.hasCellValue(row, IFSOCExcelListConstants.IDX_TEL_SOURCE))
				mfpEntity.setSourceTelegramType(ExcelUtil.getCellValueAsString(row, IFSOCExcelListConstants.IDX_TEL_SOURCE, "?"));
			if (ExcelUtil.hasCellValue(row, IFSOCExcelListConstants.IDX_TEL_ANNOUNCEMENT))
				mfpEntity.setAnnouncementTelegramType(ExcelUtil.getCellValueAsString(row, IFSOCExcelListConstants.IDX_TEL_ANNOUNCEMENT, "?"));
			// Timing columns have no typed setter and are stored as raw "mfp:" properties.
			if (ExcelUtil.hasCellValue(row, IFSOCExcelListConstants.IDX_TEL_ANNOUNCEMENT_TIMING))
				mfpEntity.set("mfp:telegramAnnouncementTiming", ExcelUtil.getCellValueAsString(row, IFSOCExcelListConstants.IDX_TEL_ANNOUNCEMENT_TIMING, "?"));
			if (ExcelUtil.hasCellValue(row, IFSOCExcelListConstants.IDX_TEL_DESTINATION))
				mfpEntity.setDestinationTelegramType(ExcelUtil.getCellValueAsString(row, IFSOCExcelListConstants.IDX_TEL_DESTINATION, "?"));
			if (ExcelUtil.hasCellValue(row, IFSOCExcelListConstants.IDX_TEL_DESTINATION_TIMING))
				mfpEntity.set("mfp:telegramDestinationTiming", ExcelUtil.getCellValueAsString(row, IFSOCExcelListConstants.IDX_TEL_DESTINATION_TIMING, "?"));
			if (ExcelUtil.hasCellValue(row, IFSOCExcelListConstants.IDX_TEL_INFORMATION))
				mfpEntity.setInformationTelegramType(ExcelUtil.getCellValueAsString(row, IFSOCExcelListConstants.IDX_TEL_INFORMATION, "?"));
			if (ExcelUtil.hasCellValue(row, IFSOCExcelListConstants.IDX_TEL_INFORMATION_TIMING))
				mfpEntity.set("mfp:telegramInformationTiming", ExcelUtil.getCellValueAsString(row, IFSOCExcelListConstants.IDX_TEL_INFORMATION_TIMING, "?"));
			if (ExcelUtil.hasCellValue(row, IFSOCExcelListConstants.IDX_TEL_EXCEPTION))
				mfpEntity.setExceptionTelegramType(ExcelUtil.getCellValueAsString(row, IFSOCExcelListConstants.IDX_TEL_EXCEPTION, "?"));
			if (ExcelUtil.hasCellValue(row, IFSOCExcelListConstants.IDX_TEL_EXCEPTION_TIMING))
				mfpEntity.set("mfp:telegramExceptionTiming", ExcelUtil.getCellValueAsString(row, IFSOCExcelListConstants.IDX_TEL_EXCEPTION_TIMING, "?"));
			
			// Add Remarks
			if (ExcelUtil.hasCellValue(row, IFSOCExcelListConstants.IDX_REMARKS))
				mfpEntity.setIFSOCRemarks(ExcelUtil.getCellValueAsString(row, IFSOCExcelListConstants.IDX_REMARKS, "?"));
		
			// Add MFP
			getContext().add(mfpEntity.getId(), mfpEntity.getDecoratedEntity());

			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
