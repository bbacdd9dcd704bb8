/*
 * Base class for readers that handle a spreadsheet one row at a time. A caller passes each row to
 * processRow, which stores it and then runs the subclass's processCurrentRow. The cell helpers
 * read from that stored row, so they only give useful values during that call. A runtime failure
 * is logged with the row number and sheet name, then thrown on unchanged.
 */
package com.raltaro.crosstalk.utility;

import org.apache.poi.ss.usermodel.Row;
import org.crosstalk.core.context.XTContext;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractExcelActiveRow {

    // ---------------------------
    //          Constants
    // ---------------------------

    private static final Logger logger = LoggerFactory.getLogger(AbstractExcelActiveRow.class);

    // ---------------------------
    //           Fields
    // ---------------------------

    protected final XTContext context;

    /**
     * This is null until the first processRow call. Until then getRowNr reports -1 and
     * getSheetName reports "UNKNOWN".
     */
    protected Row currentRow;

    // ---------------------------
    //         Construction
    // ---------------------------

    public AbstractExcelActiveRow(XTContext context) {
        this.context = context;
    }

    // ---------------------------
    //         Processing
    // ---------------------------

    public void processRow(Row currentRow) {
        // The row must be stored before processCurrentRow runs, because the helpers and the error
        // log both read currentRow.
        this.currentRow = currentRow;

        try {
            processCurrentRow();
        } catch (RuntimeException re) {
            logger.error("Processing failure at row [{}] sheet [{}].", getRowNr(), getSheetName());
            // The same exception is rethrown, so the caller still sees the original failure after
            // the row context is logged.
            throw re;
        }
    }

    public abstract void processCurrentRow();

    protected int getRowNr() {
        return (currentRow != null ? currentRow.getRowNum() : -1);
    }

    protected String getSheetName() {
        return (currentRow != null ? currentRow.getSheet().getSheetName() : "UNKNOWN");
    }

    // ---------------------------
    //         Utilities
    // ---------------------------

    protected String getCellContentAsString(int index) {
        return getCellContentAsString(index, null);
    }

    protected String getCellContentAsString(int index, String defaultValue) {
        String result = ExcelUtil.getCellValueAsString(currentRow, index, defaultValue);

        // Trimming happens here, after the default is applied. A null default therefore stays
        // null, and a padded default comes back trimmed.
        return (result != null ? result.trim() : null);
    }

    protected Integer getCellContentAsInteger(int index) {
        return getCellContentAsInteger(index, null);
    }

    protected Integer getCellContentAsInteger(int index, Integer defaultValue) {
        // ExcelUtil truncates fractions, so 7.9 gives 7. A blank cell, a missing row or any read
        // failure gives defaultValue.
        return ExcelUtil.getCellValueAsInteger(currentRow, index, defaultValue);
    }
}
