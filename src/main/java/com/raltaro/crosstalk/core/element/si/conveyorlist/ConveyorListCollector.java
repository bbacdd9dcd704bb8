/*
 * Reads the spreadsheet file set as this collector's data source and turns two named sheets into
 * entities in the shared context. collect opens and parses the file through ExcelUtil, then walks
 * "FE-Liste" before "VISU-Sonder". That order matters, because VISU-Sonder rows look up entities
 * that the FE-Liste pass has already added. Each sheet is walked by one reused row handler. An
 * IOException is logged and rethrown as an XTProcessingException.
 */
package com.raltaro.crosstalk.core.element.si.conveyorlist;

import com.raltaro.crosstalk.utility.ExcelUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.crosstalk.core.element.collector.AbstractFileCollector;
import org.crosstalk.core.exception.XTProcessingException;
import org.crosstalk.utility.common.IdentifierUtility;
import org.crosstalk.utility.logging.LogUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ConveyorListCollector extends AbstractFileCollector {

	private static final long serialVersionUID = 1L;
	private static final Logger logger = LoggerFactory.getLogger(ConveyorListCollector.class);

	public static final String TYPE = "Collector-ConveyorList";

	/**
	 * Passed into FeListActiveRow when collect runs, so it must be set beforehand. true tags each
	 * typical with TU type "BIN", false with "CASE".
	 */
	private boolean isBinSystem = true;

	public ConveyorListCollector() {
		this(IdentifierUtility.generateRandomIdentifier());
	}

	public ConveyorListCollector(String id) {
		super(id, TYPE);
	}

	public void isBinSystem(boolean isBinSystem) {
		this.isBinSystem = isBinSystem;
	}

	@Override
	public void collect() throws XTProcessingException {
		File sourceFile = getDataSourceAs(File.class);
		logger.info("Collecting data from ConveyorList [{}]...", sourceFile);
		try (BufferedInputStream bis = new BufferedInputStream(new FileInputStream(sourceFile))) {
			// The stream is closed by try-with-resources once both sheets are walked.
			Workbook workbook = ExcelUtil.readWorkbook(sourceFile.getName(), bis);
			collectFeList(workbook.getSheet("FE-Liste"));
			collectVisuSonder(workbook.getSheet("VISU-Sonder"));
		} catch (IOException ioe) {
			throw LogUtil.logAndCreateError(logger, "Failed to parse ConveyorList [" + sourceFile + "].", ioe);
		}
	}

	private void collectFeList(Sheet feListSheet) {
		logger.info("Found FE-Liste Sheet [{}].", feListSheet);
		
		FeListActiveRow activeRow = new FeListActiveRow(context, isBinSystem);
		// getLastRowNum is a zero-based, inclusive index, hence <= rather than <.
		for (int i = 0; i <= feListSheet.getLastRowNum(); i++) {
			activeRow.processRow(feListSheet.getRow(i));
		}
		
		// context.size() counts every entity in the context, not only those from this sheet. The
		// second number is the last row index, one less than the row count.
		logger.info("...found [{}] entities in [{}] rows.", context.size(), feListSheet.getLastRowNum());
	}

	private void collectVisuSonder(Sheet visuSonderSheet) {
		logger.info("Found VISU-Sonder Sheet [{}].", visuSonderSheet);

		VisuSonderActiveRow activeRow = new VisuSonderActiveRow(context);
		for (int i = 0; i <= visuSonderSheet.getLastRowNum(); i++) {
			activeRow.processRow(visuSonderSheet.getRow(i));
		}

		logger.info("...done.");
	}

	/**
	 * Local entry point that runs the collector on one file with the default bin setting and
	 * prints whether the file exists first.
	 */
	public static void main(String args[]) throws Exception {
		ConveyorListCollector collector = new ConveyorListCollector();

		File sourceFile = new File("D:\\temp\\C14_alerts_150306.xls");
		System.out.println(sourceFile.exists());
		collector.setDataSource(sourceFile);

		collector.collect();
	}

}
