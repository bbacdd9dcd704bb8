/*
 * Reads a spreadsheet one row at a time and hangs new Component entities under existing tree nodes
 * chosen by function point number. The constructor indexes the context's entities by that number.
 * processCurrentRow then skips header and blank rows and finds the matching node, falling back to
 * the emergency-stop cell when the number is unknown. It creates scanner, scale, emergency stop,
 * operations stop and access door components from comma-separated cells, then raises the node's
 * position count. Each new component is added to both the node and the shared context, and
 * duplicate checks look at that context.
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

/**
 * This class is an active row.  It handles processing the information for one
 * row of the excel file.
 */
public class VisuSonderBinActiveRow extends AbstractExcelActiveRow {

    private static final Logger logger = LoggerFactory.getLogger(VisuSonderBinActiveRow.class);

    /**
     * Column positions within a row; no other columns are read.
     */
    private static final int IDX_FUNCTION_POINT_NR = 0;
    private static final int IDX_SCANNER = 3;
    private static final int IDX_WAIT_FOR_ORDER = 7;
    private static final int IDX_WAIT_FOR_TU = 9;
    private static final int IDX_WRONG_VPE= 11;
    private static final int IDX_SCALE = 13;
    private static final int IDX_EMERGENCY_STOP = 15;
    private static final int IDX_OPERATION_STOP = 17;
    private static final int IDX_EMERGENCY_DOOR = 19;

    private String systemName;
    private String tuType;
    /**
     * Maps function point number to its entity; when two entities yield the same number, the later
     * one replaces the earlier and a warning is logged.
     */
    private Map<Integer, XTEntity> fpMap = new HashMap<>();

    public VisuSonderBinActiveRow(XTContext context, String systemName, String tuType) {
        super(context);
        this.systemName = systemName;
        this.tuType = tuType;

        // The index is built once here, so components added by later rows never appear in it.
        for (XTEntity entity : context.getAll()) {
            Integer fpNr = deriveFpNr(entity);
            XTEntity replacedEntity = fpMap.put(fpNr, entity);
            if (replacedEntity != null) {
                logger.warn("Duplicate FunctionPoint Nr [{}]", fpNr);
            }
        }
    }

    /**
     * The attribute takes precedence; otherwise the last three characters of the name are parsed,
     * e.g. "XY012" gives 12.
     */
    private Integer deriveFpNr(XTEntity entity) {
        if (entity.has("mfp:functionalPointNumber")) {
            return entity.getInteger("mfp:functionalPointNumber");
        }
        else {
            String name = entity.getName();
            return Integer.parseInt(name.substring(name.length() - 3));
        }
    }

    @Override
    public void processCurrentRow() {

        // See if we have a conveyor row.
        if (!isConveyorRow()) {
            return;
        }

        // Grab the function point number and key off of that.
        int fpNr = getCellContentAsInteger(IDX_FUNCTION_POINT_NR, -1);
        XTdeTreeNode typical = null;
        if (fpMap.containsKey(fpNr)) {
            typical = fpMap.get(fpNr).as(XTdeTreeNode.class);
        }
        else if (ExcelUtil.hasCellValue(currentRow, IDX_EMERGENCY_STOP)) {
            String emStopName = ExcelUtil.getCellValueAsString(currentRow, IDX_EMERGENCY_STOP, "?");
            try {
                Integer altFpNr = Integer.parseInt(emStopName.substring(0, 3));
                if (fpMap.containsKey(altFpNr)) {
                    typical = fpMap.get(altFpNr).as(XTdeTreeNode.class);
                }
                else {
                    logger.warn("Could not find alternate FP Nr [{}] on row [{}].",
                        altFpNr, getRowNr());
                    return;
                }
            }
            catch (Throwable t) {
                logger.warn("Failed to extract alternate FP Nr from [{}] on row [{}].",
                    emStopName, getRowNr());
                return;
            }
        }

        // If null, we ignore the row.
        if (typical == null) {
            // Reached when the number is not indexed and the emergency-stop cell is empty.
            logger.warn("Could not find typical for FP Nr [{}] on row [{}].", fpNr, getRowNr());
            return;
        }

        // Attach all the things.
        this.attachScanners(typical, fpNr);
        this.attachScales(typical, fpNr);
        this.attachEmergencyStops(typical, fpNr);
        this.attachOperationsStops(typical, fpNr);
        this.attachEmergencyDoors(typical, fpNr);
        // Positions are counted last, after all components for the row are attached.
        this.calculatePositions(typical);
    }

    private void attachScanners(XTdeTreeNode typical, int fpNr) {
        this.attachComponents(typical, "Scanner", IDX_SCANNER, fpNr);
    }

    private void attachScales(XTdeTreeNode typical, int fpNr) {
        String names = this.getCellContentAsString(IDX_SCALE);
        if (StringUtility.isNullOrEmpty(names)) {
            return;
        }

        logger.info("Found scales [{}]...", names);

        String[] nameSplit = names.split(",");
        // Scale names come from their position in the cell, not from its text, which only sets the
        // count. With system "SYS", fpNr 7 and cell "a,b", this creates "SYS+007BAL01" and
        // "SYS+007BAL02". A clash skips only that one scale.
        for (int i = 1; i <= nameSplit.length; i++) {
            String entityName = String.format("%s+%03dBAL%02d", systemName, fpNr, i);
            if (this.context.has(entityName)) {
                logger.warn("Duplicate scale name [{}].  Ignoring and continuing.", entityName);
            } else {
                String shortName = String.format("+%03dBAL%02d", fpNr, i);
                XTdeTreeNode component = new XTEntityImpl(entityName, "Component")
                        .setName(entityName)
                        .setSubtype("Scale")
                        .setShortName(shortName)
                        .set("mfp:mechanicalName", this.systemName + shortName)
                        .set("mfp:functionalPointNumber", fpNr)
                        .set("tu:types", this.tuType)
                        .as(XTdeTreeNode.class);
                // Adding to the context as well makes later has() checks see this scale.
                typical.addChild(component);
                this.context.add(component.getDecoratedEntity());
            }
        }
    }

    private void attachEmergencyStops(XTdeTreeNode typical, int fpNr) {
        this.attachComponents(typical, "EmergencyStop", IDX_EMERGENCY_STOP, fpNr);
    }

    private void attachOperationsStops(XTdeTreeNode typical, int fpNr) {
        this.attachComponents(typical, "OperationsStop", IDX_OPERATION_STOP, fpNr);
    }

    private void attachEmergencyDoors(XTdeTreeNode typical, int fpNr) {
        this.attachComponents(typical, "AccessDoor", IDX_EMERGENCY_DOOR, fpNr);
    }

    private void attachComponents(XTdeTreeNode typical, String subtype, int nameIndex, int fpNr) {
        String names = this.getCellContentAsString(nameIndex);
        if (StringUtility.isNullOrEmpty(names)) {
            return;
        }

        String[] nameSplit = names.split(",");
        for (String name : nameSplit) {
            // A leading sign is dropped so the '+' added below is not doubled.
            if (name.charAt(0) == '+' || name.charAt(0) == '-') {
                name = name.substring(1);
            }

            // Special Case: Ensure scanners with an odd number at the end are rounded up.
            if (Objects.equals(subtype, "Scanner")) {
                int nameLength = name.length();
                int scannerNr = Integer.parseInt(name.substring(nameLength - 3));
                if (scannerNr % 2 != 0) {
                    scannerNr++;
                }

                name = name.substring(0, nameLength  - 3) + String.format("%03d", scannerNr);
            }

            String entityName = systemName + "+" + name;

            // Unlike scales, a clash here returns at once, so the remaining names in this cell are
            // not created.
            if (this.context.has(entityName)) {
                logger.warn("Ignoring duplicate entity [{}] on row [{}].", entityName, getRowNr());
                return;
            }

            // Entity name and mechanical name are both systemName + '+' + name; the short name
            // omits the system.
            XTdeTreeNode component = new XTEntityImpl(entityName, "Component")
                    .setName(entityName)
                    .setSubtype(subtype)
                    .setShortName('+' + name)
                    .set("mfp:mechanicalName", this.systemName + '+' + name)
                    .set("mfp:functionalPointNumber", fpNr)
                    .set("tu:types", this.tuType)
                    .as(XTdeTreeNode.class);
            typical.addChild(component);
            this.context.add(component.getDecoratedEntity());
        }
    }

    private void calculatePositions(XTEntity entity) {
        // Adds one for each non-empty wait-for-order, wait-for-TU and wrong-VPE cell to the stored
        // count (0 if absent). A stored 2 with two such cells gives 4, and each row that matches
        // the same node adds again.
        int positionCount = entity.getInteger("mfp:positions", 0);

        String waitingForOrder = this.getCellContentAsString(IDX_WAIT_FOR_ORDER, "");
        String waitForTu = this.getCellContentAsString(IDX_WAIT_FOR_TU, "");
        String wrongVpe = this.getCellContentAsString(IDX_WRONG_VPE, "");

        positionCount += !waitingForOrder.isEmpty() ? 1 : 0;
        positionCount += !waitForTu.isEmpty() ? 1 : 0;
        positionCount += !wrongVpe.isEmpty() ? 1 : 0;

        entity.set("mfp:positions", positionCount);
    }

    /**
     * A blank first column or the literal header text "FP" marks a row that is not a conveyor row.
     */
    private boolean isConveyorRow() {
        String fpContent = getCellContentAsString(IDX_FUNCTION_POINT_NR, "").trim();
        if (fpContent.isEmpty() || fpContent.equals("FP")) {
            return false;
        }
        return true;
    }
}
