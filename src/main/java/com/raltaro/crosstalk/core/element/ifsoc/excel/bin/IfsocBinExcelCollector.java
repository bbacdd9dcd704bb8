/*
 * Collects entities from an Excel workbook given as the file data source. The "1.ET_Info" sheet is
 * read first to create entities, then each sheet whose name contains "TT13_FPList" adds MFS names
 * to them; this order is required because FP list rows only update entities that already exist in
 * the context. Any failure, including a missing ET info sheet, is logged and rethrown as
 * XTProcessingException, and the workbook is closed by try-with-resources.
 */
package com.raltaro.crosstalk.core.element.ifsoc.excel.bin;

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

@SuppressWarnings("squid:S00103")
public class IfsocBinExcelCollector extends AbstractFileCollector {

    private static final long serialVersionUID = 1L;
    private static final Logger logger = LoggerFactory.getLogger(IfsocBinExcelCollector.class);

    public static final String TYPE = "Collector-IfsocBinExcel";

    /**
     * Defaults to "BIN"; it is handed to the ET info rows, so setTuType must be called before
     * collect to take effect.
     */
    private String tuType = "BIN";

    public IfsocBinExcelCollector() {
        this(IdentifierUtility.generateRandomIdentifier());
    }

    public IfsocBinExcelCollector(String id) {
        super(id, TYPE);
    }

    public String getTuType() {
        return tuType;
    }

    public IfsocBinExcelCollector setTuType(String tuType) {
        this.tuType = tuType;
        return this;
    }

    public void collect() throws XTProcessingException {

        File sourceFile = getDataSourceAs(File.class);
        logger.info("Collecting data from BCS Excel [{}]...", sourceFile);

        try (Workbook workbook = ExcelUtil.readWorkbook(sourceFile)) {

            collectEtInfo(workbook.getSheet("1.ET_Info"));

            // One FpListBinActiveRow is made per matching sheet, each with its own MFS name prefix
            // taken from that sheet's name.
            for (int i = 0; i < workbook.getNumberOfSheets(); ++i) {
                if (workbook.getSheetName(i).contains("TT13_FPList")) {
                    collectFpList(workbook.getSheetAt(i));
                }
            }

        } catch (Throwable t) {
            logger.error("Failed to parse IFSOC BCS Exel [{}].  [{}].", sourceFile, StringUtility.shorten(t));
            throw new XTProcessingException("Failed to collect IFSOC BCS Excel [" + sourceFile + "].", t);
        }
    }

    private void collectEtInfo(Sheet etInfoSheet) {

        if (etInfoSheet == null) {
            logger.warn("1.ET_Info sheet not found.");
            // Thrown inside collect's try block, so it reaches the caller wrapped in
            // XTProcessingException.
            throw new IllegalArgumentException("Failed to find 1.ET_Info sheet in workbook.");
        }

        // A single instance is used for the whole sheet so its FP map can link bus distributors to
        // typicals from earlier rows.
        EtInfoBinActiveRow activeRow = new EtInfoBinActiveRow(context, tuType);
        // getLastRowNum is the zero-based index of the last row, so the bound is inclusive; getRow
        // may return null for rows that were never written.
        for (int i = 0; i <= etInfoSheet.getLastRowNum(); ++i) {
            activeRow.processRow(etInfoSheet.getRow(i));
        }

        // Reports the size of the whole context and the last row index, not a count of what this
        // sheet added.
        logger.info("...found [{}] entities in [{}] rows.", context.size(), etInfoSheet.getLastRowNum());
    }

    private void collectFpList(Sheet fpListSheet) {

        FpListBinActiveRow activeRow = new FpListBinActiveRow(context, fpListSheet.getSheetName());
        for (int i = 0; i <= fpListSheet.getLastRowNum(); i++) {
            activeRow.processRow(fpListSheet.getRow(i));
        }
    }
}
