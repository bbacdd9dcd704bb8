/*
 * Reads a workbook from the data source file and fills the shared context with entities in two
 * passes, first the "FE-Liste" sheet and then "VISU-Sonder". The first pass returns the first
 * system name it finds, and the second pass needs that name, so the order of the two passes
 * matters. The tuType value, "BIN" by default, is handed to both row handlers. Any failure,
 * including a missing sheet, is logged and rethrown as an XTProcessingException.
 */
package com.raltaro.crosstalk.core.element.cstool.excel.bin;

import com.raltaro.crosstalk.utility.ExcelUtil;

import java.io.File;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.crosstalk.core.element.collector.AbstractFileCollector;
import org.crosstalk.core.exception.XTProcessingException;
import org.crosstalk.utility.common.IdentifierUtility;
import org.crosstalk.utility.java.StringUtility;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CsToolBinExcelCollector extends AbstractFileCollector {
    private static final long serialVersionUID = 1L;

    private static final Logger logger = LoggerFactory.getLogger(CsToolBinExcelCollector.class);

    public static final String TYPE = "Collector-CsToolBinExcel";

    private String tuType = "BIN";

    public CsToolBinExcelCollector() {
        // Delegates with a random identifier so every instance gets an id.
        this(IdentifierUtility.generateRandomIdentifier());
    }

    public CsToolBinExcelCollector(String id) {
        super(id, TYPE);
    }

    public String getTuType() {
        return tuType;
    }

    /**
     * Returns this so calls can be chained. It must be set before collect(), because the row
     * handlers receive the value when they are created.
     */
    public CsToolBinExcelCollector setTuType(String tuType) {
        this.tuType = tuType;
        return this;
    }

    @Override
    public void collect() throws XTProcessingException {
        File sourceFile = getDataSourceAs(File.class);
        logger.info("Collecting data from BCS Excel [{}]...", sourceFile);

        // Try-with-resources closes the workbook even when parsing throws.
        try(Workbook workbook = ExcelUtil.readWorkbook(sourceFile)) {
            final String systemName = collectFeList(workbook.getSheet("FE-Liste"));
            collectVisuSonder(workbook.getSheet("VISU-Sonder"), systemName);
        } catch (Throwable t) {
            logger.error("Failed to parse ConveyorList [{}].  [{}].", sourceFile, StringUtility.shorten(t));
            throw new XTProcessingException("Failed to collect CS-Tool BCS Excel [" + sourceFile + "].", t);
        }
    }

    private String collectFeList(Sheet feListSheet) {
        if (feListSheet == null) {
            logger.warn("FE-Liste sheet not found.");
            throw new IllegalArgumentException("Failed to find FE-Liste sheet in workbook.");
        }

        String systemName = "";
        FeListBinActiveRow activeRow = new FeListBinActiveRow(this.context, tuType);

        // Starts at row 0 and uses <= because getLastRowNum is the zero-based index of the last
        // row.
        for (int i = 0; i <= feListSheet.getLastRowNum(); i++) {
            activeRow.processRow(feListSheet.getRow(i));

            // Keeps only the first non-empty system name, so later rows with a different system do
            // not replace it; for example, rows for A1 then B2 yield "A1".
            if (StringUtility.isNullOrEmpty(systemName) && activeRow.hasSystemName()) {
                systemName = activeRow.getSystemName();
            }
        }

        // Reports the whole context size, which also counts entities that were in the context
        // before this pass.
        logger.info("...found [{}] entities in [{}] rows.", context.size(), feListSheet.getLastRowNum());
        return systemName;
    }

    private void collectVisuSonder(Sheet visuSonderSheet, String systemName) {
        if (visuSonderSheet == null) {
            logger.error("VISU-Sonder sheet not found.");
            throw new IllegalArgumentException("Failed to find VISU-Sonder sheet in workbook.");
        }

        // Captured so the log reports only the entities this sheet added.
        int initialCount = context.size();
        VisuSonderBinActiveRow activeRow = new VisuSonderBinActiveRow(context, systemName, tuType);

        // Starts at 1, so row 0 of this sheet is never processed.
        for (int i = 1; i <= visuSonderSheet.getLastRowNum(); i++) {
            activeRow.processRow(visuSonderSheet.getRow(i));
        }

        int additionalCount = context.size() - initialCount;
        logger.info("...found [{}] extra entities in [{}] rows.", additionalCount, visuSonderSheet.getLastRowNum());
    }
}
