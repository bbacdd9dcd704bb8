/*
 * Reads a ProCuPa conveyor list workbook and feeds each row of its FE list sheet to one
 * FeListActiveRow, which adds conveyor entities to the collector's context. collect opens the data
 * source file, parses the workbook and hands the sheet named "INPUT-FE-Liste" to collectFeList.
 * The system name used as the name prefix must be set before collect runs.
 */
package com.raltaro.crosstalk.core.element.si.procupa;

import com.raltaro.crosstalk.utility.ExcelUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.crosstalk.core.element.collector.AbstractFileCollector;
import org.crosstalk.core.exception.XTProcessingException;
import org.crosstalk.utility.common.IdentifierUtility;
import org.crosstalk.utility.logging.LogUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProCuPaCollector extends AbstractFileCollector {

	private static final long serialVersionUID = 1L;

	private static final Logger logger = LoggerFactory.getLogger(ProCuPaCollector.class);

	public enum Standard {
		CS_1510n,
		CS_1510w,
	}

	/**
	 * The type of this collector.
	 */
	public static final String TYPE = "Collector-ConveyorList";

	/**
	 * Prefix of every mechanical name built from the sheet; it stays "F01" unless setSystemName is
	 * called.
	 */
	private String systemName = "F01";

	/**
	 * This is the constructor for the collector. This will assign a random ID
	 * to the new collector.
	 */
	public ProCuPaCollector() {
		this(IdentifierUtility.generateRandomIdentifier());
	}

	/**
	 * This is the constructor for the collector with an assigned ID to the new
	 * collector.
	 *
	 * @param id	The ID of the new collector.
	 */
	public ProCuPaCollector(String id) {
		super(id, TYPE);
	}

	public void setSystemName(String systemName) {
		this.systemName = systemName;
	}

	@Override
	public void collect() throws XTProcessingException {
		File sourceFile = getDataSourceAs(File.class);
		logger.info("Collecting data from ProCuPa ConveyorList (PALLET) [{}]...", sourceFile);

		// Try-with-resources closes the stream once the workbook is read; any IOException is
		// logged and rethrown as the error that LogUtil creates.
		try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(sourceFile))) {
			Workbook workbook = ExcelUtil.readWorkbook(sourceFile.getName(), bis);
			collectFeList(workbook.getSheet("INPUT-FE-Liste"));
		} catch (IOException ioe) {
			throw LogUtil.logAndCreateError(logger, "Failed to parse ProCuPa ConveyorList (PALLET) [" + sourceFile + "].", ioe);
		}
	}

	private void collectFeList(Sheet feListSheet) {
		logger.info("Found FE-Liste Sheet [{}].", feListSheet);

		FeListActiveRow activeRow = new FeListActiveRow(context, systemName);
		// getLastRowNum is the index of the last row, so the bound is inclusive; rows the sheet
		// has no entry for reach processRow as getRow returns them, which may be null.
		for(int i = 0; i <= feListSheet.getLastRowNum(); i++) {
			Row row = feListSheet.getRow(i);
			activeRow.processRow(row);
		}

		// context.size() counts every entity in the context, including any added before this sheet
		// was read.
		logger.info("...found [{}] entities in [{}] rows.", context.size(), feListSheet.getLastRowNum());
	}

	public static void main(String[] args) throws Exception {
		ProCuPaCollector collector = new ProCuPaCollector();
		File sourceFile = new File("src/test/resources/engineer/sources/ProCuPa (F01) - Test Source File.xls");
		System.out.println(sourceFile.exists());
		collector.setDataSource(sourceFile);
		collector.collect();
	}

}
