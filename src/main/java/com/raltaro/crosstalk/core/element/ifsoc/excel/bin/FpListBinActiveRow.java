package com.raltaro.crosstalk.core.element.ifsoc.excel.bin;

import com.raltaro.crosstalk.utility.AbstractExcelActiveRow;

import java.util.Objects;

import org.crosstalk.core.context.XTContext;
import org.crosstalk.utility.java.StringUtility;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("squid:S3776")
public class FpListBinActiveRow extends AbstractExcelActiveRow {

    private static final Logger logger = LoggerFactory.getLogger(FpListBinActiveRow.class);

    private static final int IDX_SYSTEM_NAME = 0; // A
    private static final int IDX_PANEL_NR = 1; // B
    private static final int IDX_TYPE = 2; // C
    private static final int IDX_FP_NR = 3; // D
    private static final int IDX_MFS_NAME = 8; // I

    private final String mfsNamePrefix;

    public FpListBinActiveRow(XTContext context, String sheetName) {
        super(context);

        // Text after the last '_', e.g. "A_TT13_FPList" gives "FPList"; with no '_' the whole
        // sheet name is used.
        this.mfsNamePrefix = sheetName.substring(sheetName.lastIndexOf('_') + 1);
    }

    @Override
    public void processCurrentRow() {

        String mfsNameExtension = getCellContentAsString(IDX_MFS_NAME);

        if (StringUtility.isNullOrEmpty(mfsNameExtension)) {
            return;
        }

        if (Objects.equals(mfsNameExtension, "MFS Name")) {
            return; // Header
        }

        String mfsName = mfsNamePrefix + mfsNameExtension;

        // Missing cells fall back to "???" or 0, and numbers are zero padded, e.g. "K12", 3, "X",
        // 5 give "K1203X005".
        String typicalName = new StringBuilder(getCellContentAsString(IDX_SYSTEM_NAME, "???"))
                .append(String.format("%02d", getCellContentAsInteger(IDX_PANEL_NR, 0)))
                .append(getCellContentAsString(IDX_TYPE, "???"))
                .append(String.format("%03d", getCellContentAsInteger(IDX_FP_NR, 0)))
                .toString();

        // Unmatched names are logged and skipped; no entity is created here.
        if (!context.has(typicalName)) {
            logger.info("Could not find [{}] for [{}] on [{}:{}]...", typicalName, mfsName, getRowNr(), currentRow.getSheet().getSheetName());
            return;
        }

        context.get(typicalName).set("mfp:mfsNames", mfsName);
    }

}
