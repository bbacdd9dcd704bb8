/*
 * Turns each row of the ET info sheet into entities added to the shared context, keyed by the
 * system name in column A and the panel, FP number, type and typical id columns. Rows whose panel
 * number is not "00" become typicals and are remembered in fpMap by their FP number. Rows with
 * panel "00" are sorted by their type text into panels, bus distributors, control cabinets or
 * other typicals. A bus distributor is attached as a tree child of a typical remembered in fpMap,
 * so its parent's row must be processed earlier by the same instance.
 */
package com.raltaro.crosstalk.core.element.ifsoc.excel.bin;

import com.raltaro.crosstalk.utility.AbstractExcelActiveRow;
import com.raltaro.crosstalk.utility.ExcelUtil;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.crosstalk.core.context.XTContext;
import org.crosstalk.core.context.entity.XTEntity;
import org.crosstalk.core.context.entity.XTEntityImpl;
import org.crosstalk.core.context.entity.decorations.XTdeTreeNode;
import org.crosstalk.utility.java.StringUtility;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings({ "squid:S3776", "squid:S00103" })
public class EtInfoBinActiveRow extends AbstractExcelActiveRow {

    private static final Logger logger = LoggerFactory.getLogger(EtInfoBinActiveRow.class);

    private static final int IDX_SYSTEM = 0; // A
    private static final int IDX_PANEL_NR = 1; // B
    private static final int IDX_FP_NR = 2; // C
    private static final int IDX_TYPE = 3; // D
    private static final int IDX_TYPICAL_ID = 4; // E

    private static final String REGEX_PANEL = "(\\+)?P\\d{2}";
    private static final String REGEX_BUS_DISTRIBUTOR = "(\\+)?\\d{3}(BV|G)\\d{2}";
    private static final String REGEX_CONTROL_CABINET = "(\\+)?S\\d{2}";

    // Written into the "tu:types" attribute of every entity created here.
    private final String tuType;

    // Last system name that passed validation; stays null or at its earlier value when a row is
    // skipped.
    private String systemName;

    // Standard typicals by their column C text, compared exactly, e.g. "123" but not "123.0".
    private Map<String, XTEntity> fpMap = new HashMap<>();

    public EtInfoBinActiveRow(XTContext context, String tuType) {
        super(context);
        this.tuType = tuType;
    }

    public boolean hasSystemName() {
        return !StringUtility.isNullOrEmpty(systemName);
    }

    public String getSystemName() {
        return systemName;
    }

    @Override
    public void processCurrentRow() {

        if (!ExcelUtil.hasCellValue(currentRow, IDX_SYSTEM)) {
            return;
        }

        String systemName = getCellContentAsString(IDX_SYSTEM);

        if (Objects.equals(systemName, "FAST")) {
            return;
        }

        // One non-digit followed by two or three digits, e.g. "K12" or "K123"; "K1" or "12A" is
        // rejected.
        if (!systemName.matches("\\D\\d{2,3}")) {
            logger.info("Invalid system name [{}].", systemName);
            return;
        }

        this.systemName = systemName;

        String panelNr = getCellContentAsString(IDX_PANEL_NR);

        if (!Objects.equals(panelNr, "00")) {
            handleStandardTypical(systemName, panelNr);
        } else {
            handleSpecialTypical(systemName, panelNr);
        }
    }

    private void handleStandardTypical(String systemName, String panelNr) {
        String type = getCellContentAsString(IDX_TYPE);
        String fpNr = getCellContentAsString(IDX_FP_NR);

        // Plain concatenation with no separator, e.g. "K12" + "03" + "X" + "005" gives
        // "K1203X005", the same shape FpListBinActiveRow rebuilds to find it.
        String id = systemName + panelNr + type + fpNr;

        XTEntity typical = createEntity(id, "Typical")
                .set("mfp:mechanicalName", id)
                .set("tu:types", tuType);

        context.add(typical);

        // Keep track of these in the FP map to attach later
        fpMap.put(fpNr, typical);
    }

    // A blank type means nothing can be created, so the row is logged and skipped before any regex
    // is tried.
    private void handleSpecialTypical(String systemName, String panelNr) {
        String fpNr = getCellContentAsString(IDX_FP_NR);
        String type = getCellContentAsString(IDX_TYPE);

        if (StringUtility.isNullOrEmpty(type)) {
            logger.info("...ignoring fp [{}] on line [{}] without type...", fpNr, getRowNr());
            return;
        }

        if (type.matches(REGEX_PANEL)) {
            String shortType = stripType(type);
            // The "00" panel number is left out, e.g. type "+P01" under "K12" gives id "K12+P01".
            String id = systemName + '+' + shortType;

            XTEntity panel = createEntity(id, "Panel")
                    .setShortName('+' + shortType)
                    .set("mfp:mechanicalName", systemName + '+' + shortType)
                    .set("mfp:functionalPointNumber", fpNr);

            context.add(panel);

        } else if (type.matches(REGEX_BUS_DISTRIBUTOR)) {

            String shortType = stripType(type);
            String id = systemName + '+' + shortType;
            // The parent FP number is the first three digits of the short type, e.g. "+123BV04"
            // gives short type "123BV04", parent "123" and id "K12+123BV04".
            String parentFpNr = shortType.substring(0, 3);

            // A parent row that has not been seen yet leaves the bus distributor uncreated and out
            // of the context.
            if (!fpMap.containsKey(parentFpNr)) {
                logger.warn("Unable to identify parent of [{}]...", id);
                return;
            }

            XTEntity busDistributor = createEntity(id, "Component")
                    .setShortName('+' + shortType)
                    .setSubtype("BusDistributor")
                    .set("mfp:mechanicalName", systemName + '+' + shortType)
                    .set("mfp:functionalPointNumber", fpNr);

            fpMap.get(parentFpNr).as(XTdeTreeNode.class).addChild(busDistributor.as(XTdeTreeNode.class));

            context.add(busDistributor);

        } else if (type.matches(REGEX_CONTROL_CABINET)) {

            String shortType = stripType(type);
            // Unlike panels, the id keeps the panel number, e.g. "K1200+S01", while the mechanical
            // name stays "K12+S01".
            String id = systemName + panelNr + '+' + shortType;

            XTEntity entity = createEntity(id, "Component")
                    .setShortName('+' + shortType)
                    .setSubtype("ControlCabinet")
                    .set("mfp:mechanicalName", systemName + "+" + shortType)
                    .set("mfp:functionalPointNumber", fpNr);

            context.add(entity);
        } else {
            // Any other type is stored as a typical; stripType also removes '-' and '=', which the
            // regexes above never allow.
            String shortType = stripType(type);
            String id = systemName + panelNr + '+' + shortType;

            XTEntity entity = createEntity(id, "Typical")
                    .set("mfp:mechanicalName", systemName + '+' + shortType)
                    .set("mfp:functionalPointNumber", fpNr);

            context.add(entity);
        }
    }

    private String stripType(String type) {
        return type.replace("+", "")
                .replace("-", "")
                .replace("=", "");
    }

    // Every entity gets its id as name plus the column E typical id of the current row; a numeric
    // cell read as "42.0" is stored as "42".
    private XTEntity createEntity(String entityId, String entityType) {
        String typicalId = getCellContentAsString(IDX_TYPICAL_ID);
        if (typicalId != null) {
            typicalId = typicalId.replace(".0", "");
        }

        return new XTEntityImpl(entityId, entityType)
                .setName(entityId)
                .set("mfp:typicalId", typicalId)
                .set("tu:types", tuType);
    }

}
