/*
 * Turns rows of the FE-Liste sheet into entities and adds them to the context. A row is skipped if
 * its system column is empty, is "FAST", or does not match a single non-digit followed by digits.
 * Panel number "00" routes the row to the special branch, which creates panels, bus distributors,
 * control cabinets or other typicals. Any other panel number creates a standard typical. Standard
 * typicals are remembered in fpMap by FP number so that a later bus distributor can attach itself
 * as a child, which means a distributor must come after its parent row.
 */
package com.raltaro.crosstalk.core.element.cstool.excel.bin;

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

public class FeListBinActiveRow extends AbstractExcelActiveRow {
    private static final Logger logger = LoggerFactory.getLogger(FeListBinActiveRow.class);

    /**
     * Zero-based column indexes read through getCellContentAsString.
     */
    private static final int IDX_SYSTEM = 1;
    private static final int IDX_PANEL_NR = 2;
    private static final int IDX_FP_NR = 3;
    private static final int IDX_TYPE = 4;
    private static final int IDX_TYPICAL_ID = 5;
    private static final int IDX_TYPICAL_NAME = 6;

    /**
     * The special branch tests these patterns in this order: panel, bus distributor, control
     * cabinet. A leading "+" is optional, so "+P01" and "P01" both match.
     */
    private static final String REGEX_PANEL = "(\\+)?P\\d{2}";
    /**
     * Three digits, then BV or G, then two digits, as in "123BV01". The first three digits give
     * the parent FP number.
     */
    private static final String REGEX_BUS_DISTRIBUTOR = "(\\+)?\\d{3}(BV|G)\\d{2}";
    private static final String REGEX_CONTROL_CABINET = "(\\+)?S\\d{2}";

    private final String tuType;
    /**
     * Last valid system name seen; each valid row overwrites it, so once set it never becomes
     * empty again.
     */
    private String systemName;

    /**
     * Filled only by standard typicals and keyed by FP number text. A repeated FP number replaces
     * the earlier entity.
     */
    private Map<String, XTEntity> fpMap = new HashMap<>();

    public FeListBinActiveRow(XTContext context, String tuType) {
        super(context);
        this.tuType = tuType;
    }

    public boolean hasSystemName() {
        return !StringUtility.isNullOrEmpty(this.systemName);
    }

    public String getSystemName() {
        return systemName;
    }

    @Override
    public void processCurrentRow() {
        if (!ExcelUtil.hasCellValue(this.currentRow, IDX_SYSTEM)) {
            return;
        }

        String systemName = getCellContentAsString(IDX_SYSTEM);

        if (Objects.equals(systemName, "FAST")) {
            return;

        } else if (!systemName.matches("\\D\\d+")) {
            logger.info("Invalid system name [{}].", systemName);
            return;

        } else {
            // Stored before branching, so the name is kept even if the row then creates no entity.
            this.systemName = systemName;
        }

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

        // Plain concatenation: system "A12", panel "03", type "X" and FP "110" give "A1203X110".
        String id = systemName + panelNr + type + fpNr;
        XTEntity typical = createEntity(id, "Typical")
                            .set("mfp:mechanicalName", id)
                            .set("tu:types", tuType);

        context.add(typical);
        fpMap.put(fpNr, typical);
    }

    private void handleSpecialTypical(String systemName, String panelNr) {
        String fpNr = getCellContentAsString(IDX_FP_NR);
        String type = getCellContentAsString(IDX_TYPE);

        if (StringUtility.isNullOrEmpty(type)) {
            logger.info("...ignoring fp [{}] on line [{}] without type...", fpNr, getRowNr());
            return;

        } else if (type.matches(REGEX_PANEL)) {
            // Type "+P01" gives the short name "+P01" and the id "A12+P01"; unlike other ids, a
            // panel id leaves out the panel number.
            String shortType = "+" + stripType(type);
            String id = systemName + shortType;
            XTEntity panel = createEntity(id, "Panel")
                            .setShortName(shortType)
                            .set("mfp:mechanicalName", id)
                            .set("mfp:functionalPointNumber", fpNr);

            context.add(panel);

        } else if (type.matches(REGEX_BUS_DISTRIBUTOR)) {
            String shortType = stripType(type);
            String id = systemName + '+' + shortType;
            // After stripping, the regex guarantees three leading digits, so "123BV01" yields
            // parent "123".
            String parentFpNr = shortType.substring(0, 3);

            // Without a known parent the row is dropped with a warning and nothing is added.
            if (!fpMap.containsKey(parentFpNr)) {
                logger.warn("Unable to identify parent of [{}]...", id);
                return;
            }

            XTEntity busDistributor = createEntity(id, "Component")
                                        .setSubtype("BusDistributor")
                                        .set("mfp:mechanicalName", id)
                                        .setShortName('+' + shortType)
                                        .set("mfp:functionalPointNumber", fpNr);

            // Links the distributor under its parent typical's tree node before adding it to the
            // context.
            fpMap.get(parentFpNr).as(XTdeTreeNode.class).addChild(busDistributor.as(XTdeTreeNode.class));

            context.add(busDistributor);

        } else if (type.matches(REGEX_CONTROL_CABINET)) {
            String shortType = stripType(type);
            // Keeps the panel number in the id, so "A12" with panel "00" and type "S01" gives
            // "A1200+S01".
            String id = systemName + panelNr + '+' + shortType;
            XTEntity entity = createEntity(id, "Component")
                                .setSubtype("ControlCabinet")
                                .set("mfp:mechanicalName", id)
                                .setShortName('+' + shortType)
                                .set("mfp:functionalPointNumber", fpNr);

            context.add(entity);

        } else {
            // Fallback for any other type, which becomes a Typical; for example "=K1-2" strips to
            // "K12".
            String shortType = stripType(type);
            String id = systemName + panelNr + '+' + shortType;
            XTEntity entity = createEntity(id, "Typical")
                                .set("mfp:mechanicalName", id)
                                .setShortName('+' + shortType)
                                .set("mfp:functionalPointNumber", fpNr);

            context.add(entity);
        }
    }

    private String stripType(String type) {
        // Removes every occurrence of these characters, not only a leading one.
        return type.replace("+", "").replace("-", "").replace("=", "");
    }

    /**
     * Builds the entity shared by every branch. Its name equals its id, it carries the typical id
     * and name from columns 5 and 6, and ".0" is removed from the id, so a cell read as "12.0"
     * becomes "12".
     */
    private XTEntity createEntity(String entityId, String entityType) {
        return new XTEntityImpl(entityId, entityType)
                            .setName(entityId)
                            .set("mfp:typicalId", getCellContentAsString(IDX_TYPICAL_ID).replace(".0", ""))
                            .set("mfp:typicalName", getCellContentAsString(IDX_TYPICAL_NAME))
                            .set("tu:types", tuType);
    }
}
