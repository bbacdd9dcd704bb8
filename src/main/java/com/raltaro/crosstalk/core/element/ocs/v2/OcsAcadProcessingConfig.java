/*
 * Holds the rules that decide how blocks found in the drawing are handled: a set of blacklisted
 * name prefixes, an ordered list of prefix-based default geometries, a map from regular
 * expressions to conveyor lengths, and an optional name filter. The constructor seeds built-in
 * entries, and the register methods add more afterwards. applyDefaultGeometries and
 * recognizeAccumulationConveyor write geo:length and geo:width onto an entity only when those keys
 * are absent. OcsAcadProcessingAnalysis reads the counts, the geometry list and the conveyor map
 * when it prints its config section.
 */
package com.raltaro.crosstalk.core.element.ocs.v2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.crosstalk.core.context.entity.XTEntity;
import org.crosstalk.utility.java.StringUtility;

public class OcsAcadProcessingConfig {

    /**
     * Optional; while hasNameFilter is false the report prints "NONE" in place of a filter.
     */
    private String nameFilter;
    /**
     * Prefixes, not full names; being a set, registering the same prefix twice has no effect.
     */
    private final Set<String> blackList = new HashSet<>();
    /**
     * Kept as a list because registration order decides which geometry wins when several prefixes
     * match.
     */
    private final List<DefaultGeometry> defaultGeometries = new ArrayList<>();
    /**
     * Maps a regular expression for a block name to its length in millimetres; a map iterates in
     * no fixed order.
     */
    private final Map<String, Integer> recognizedConveyors = new HashMap<>();

    public OcsAcadProcessingConfig() {
        initStandardBlackList(); // Initialisiere unbrauchbare Blöcke
        initStandardDefaultGeometries(); // Initialisiere bekannte Default-Geometrien
        initStandardRecognizedConveyors(); // Initialisiere bekannte Conveyore
    }

    private void initStandardBlackList() {
        registerBlackList("_HFT3-BFS-");
        registerBlackList("_HFT0-BFS-");
        registerBlackList("HFT3-BFS-");
        registerBlackList("HFT3_BFS_");
        registerBlackList("_CS_Profil_");
        registerBlackList("_EL_BMK_Allgemein");
        registerBlackList("_EL_Sensor_Lampe-");
        registerBlackList("_EL_Sensor_SH4_Taster");
        registerBlackList("_EL_Schaltkasten_KLD_");
        registerBlackList("_EL_Schaltkasten_K9040");
        registerBlackList("_EL_Sensor_SH22_Taster");
        registerBlackList("_EL_HFT_ASi_");
        registerBlackList("_HFT3-EL-BMK-");
        registerBlackList("_HFT3-EL-UF-Carriererkennung-");
        registerBlackList("_HFT3-EL-ASI-");
        registerBlackList("_HFT3-EL-BALLUFF");
        registerBlackList("BLKxxxxxx_HFT3-EL-");
        registerBlackList("_HFT3-SF-BAF-");
        registerBlackList("_HFT3-UF-PENSI-");
        registerBlackList("_EL-BMK-");
        registerBlackList("_HFT3-ZBH-Tasche-");
        registerBlackList("_PCH-");
        registerBlackList("_EL_Scannerbox_");
        registerBlackList("_DCG_DYN_");
        registerBlackList("_ELE-LCE-DYN-OCS3_");
        registerBlackList("_HFT3-CLEARANCE-AREA-");
        registerBlackList("_CMO-03-OCS3_");
        registerBlackList("_FABKO-Auskreuzung_");
        registerBlackList("_PSKA-DYN-PS03-OCS3_");
        registerBlackList("_CLEARANCE-AREA-");
        registerBlackList("_EL-FUN-ASI-");
        registerBlackList("_EL-FUN-Balluff-");
        registerBlackList("_EL-FUN-Carriererkennung-");
    }

    /**
     * Arguments are prefix, length, width, so "_BSW-X-GF-OCS3" gets length 1380 and width 800
     * unless those keys are already set.
     */
    private void initStandardDefaultGeometries() {
        registerDefaultGeometry("_HFT3-EL-Schaltkasten-DYN", 225, 400);
        registerDefaultGeometry("_EL_Schaltkasten_GBV_GW_DYN", 225, 400);
        registerDefaultGeometry("_EL-FUN-Schaltkasten-DYN", 225, 400);
        registerDefaultGeometry("_HFT3-EL-UF-Lesestation", 335, 190);
        registerDefaultGeometry("_EL-FUN-UF-Lesestation-T01-Balluff-OCS3", 335, 190);
        registerDefaultGeometry("_EL_Sensor_SH22_Nothalt", 340, 260);
        registerDefaultGeometry("_HFT3-SF-STP-T01_V2", 100, 400);
        registerDefaultGeometry("_BSW-X-GF-OCS3", 1380, 800);
        registerDefaultGeometry("_BSW-N-GF-OCS3", 1310, 800);
        registerDefaultGeometry("_BSW-X-OCS3", 1372, 800);
        registerDefaultGeometry("_BSW-N-OCS3", 1372, 800);
        registerDefaultGeometry("_CSW-X-DYN-L650-T00-OCS3", 650, 968);
        registerDefaultGeometry("_CSW-X-DYN-L800-T00-OCS3", 800, 968);
        registerDefaultGeometry("_CSW-X-DYN-L650-T01-OCS3", 650, 896);
        registerDefaultGeometry("_CSW-X-T01-OCS3", 650, 896);
        registerDefaultGeometry("_CSW-N-DYN-L650-T00-OCS3", 650, 968);
        registerDefaultGeometry("_CSW-N-DYN-L800-T00-OCS3", 800, 968);
        registerDefaultGeometry("_CSW-N-DYN-L650-T01-OCS3", 650, 971);
        registerDefaultGeometry("_CSW-N-T01-OCS3", 650, 971);
    }

    /**
     * Keys are regular expressions, so "[SF]" makes one entry cover names with either S or F in
     * that position.
     */
    private void initStandardRecognizedConveyors() {
        registerAccumulationConveyor("_SGF-[SF]500-60-.*", 2750);
        registerAccumulationConveyor("_SGF-S1000-60-.*", 3750);
        registerAccumulationConveyor("_SGF-F1000-60-.*", 3225);
        registerAccumulationConveyor("_SGF-S-60-.*", 4516);
    }

    public boolean hasNameFilter() {
        return !StringUtility.isNullOrEmpty(nameFilter);
    }

    public String getNameFilter() {
        return nameFilter;
    }

    public void setNameFilter(String nameFilter) {
        this.nameFilter = nameFilter;
    }

    public void registerBlackList(String blockNamePrefix) {
        blackList.add(blockNamePrefix);
    }

    public boolean isBlackListBlockName(String blockName) {
        // Matches when any prefix starts the name, e.g. "_PCH-0815" matches "_PCH-". The name must
        // be non-null whenever the set is non-empty, or startsWith throws.
        return blackList.stream().anyMatch(blockNamePrefix -> blockName.startsWith(blockNamePrefix));
    }

    public int getNumDefaultGeometries() {
        return defaultGeometries.size();
    }

    public List<DefaultGeometry> getDefaultGeometries() {
        return defaultGeometries;
    }

    /**
     * Length or width may be null; apply then skips that value and sets only the other.
     */
    public void registerDefaultGeometry(String blockNamePrefix, Integer length, Integer width) {
        defaultGeometries.add(new DefaultGeometry(blockNamePrefix, length, width));
    }

    /**
     * Stops at the first geometry whose prefix matches, in registration order, so an earlier,
     * shorter prefix shadows later, longer ones. Returns true on a match even when the entity
     * already had both values and nothing was set.
     */
    public boolean applyDefaultGeometries(XTEntity entity, String blockName) {
        for (DefaultGeometry defaultGeometry : defaultGeometries) {
            if (defaultGeometry.accepts(blockName)) {
                defaultGeometry.apply(entity);
                return true;
            }
        }
        return false;
    }

    /**
     * Counts every pattern in the map, including the four seeded by the constructor.
     */
    public int getNumRegisteredBlocks() {
        return recognizedConveyors.size();
    }

    /**
     * Returns the live map, so changes made by a caller alter this config.
     */
    public Map<String, Integer> getRegisteredAccumulationConveyorBlocks() {
        return recognizedConveyors;
    }

    /**
     * Registering an existing pattern again replaces its length instead of adding a second entry.
     */
    public void registerAccumulationConveyor(String blockName, int length) {
        recognizedConveyors.put(blockName, length);
    }

    /**
     * Prüft, ob das Entity ein Conveyor gemäß des blockNames ist.
     * Falls es sich um einen bekannten Conveyor-Typ handelt, wird die
     * Länge und Breite über {@link XTEntity#setIfAbsent(String, Object)}
     * gesetzt.
     *
     * @param entity zu prüfendes Entity
     * @param blockName Blockname als ACAD-Referenz
     * @return true, falls ein Conveyor-Blockname erkannt wurde
     */
    public boolean recognizeAccumulationConveyor(XTEntity entity, String blockName) {
        for (Map.Entry<String, Integer> entry : recognizedConveyors.entrySet()) {
            // String.matches requires the whole name to match, which is why every seeded pattern
            // ends in ".*". If two patterns matched the same name, the winner would depend on
            // HashMap order; the seeded four do not overlap, e.g. "_SGF-F1000-60-A" only matches
            // "_SGF-F1000-60-.*" and gets length 3225.
            if (blockName.matches(entry.getKey())) {
                // The width of 35 is the same for every pattern; only the length comes from the
                // map entry.
                entity.setIfAbsent("geo:length", entry.getValue())
                      .setIfAbsent("geo:width", 35);
                return true;
            }
        }
        return false;
    }

    public static class DefaultGeometry {
        private final String blockNamePrefix;
        private final Integer length;
        private final Integer width;
        /**
         * Counts entities that got at least one value from this geometry, not the number of values
         * set; the report prints it as "used N times".
         */
        private int appliedCount;

        public DefaultGeometry(String blockNamePrefix, Integer length, Integer width) {
            this.blockNamePrefix = blockNamePrefix;
            this.length = length;
            this.width = width;
        }

        public String getBlockNamePrefix() {
            return blockNamePrefix;
        }

        public Integer getLength() {
            return length;
        }

        public Integer getWidth() {
            return width;
        }

        public int getAppliedCount() {
            return appliedCount;
        }

        private boolean accepts(String blockName) {
            return blockName.startsWith(blockNamePrefix);
        }

        /**
         * Fills only keys the entity lacks. For an entity that already has geo:length but no
         * geo:width, only the width is set and the count still rises by one.
         */
        private void apply(XTEntity entity) {
            boolean applied = false;
            if (length != null && !entity.has("geo:length")) {
                applied = true;
                entity.set("geo:length", length);
            }
            if (width != null && !entity.has("geo:width")) {
                applied = true;
                entity.set("geo:width", width);
            }
            if (applied) {
                ++appliedCount;
            }
        }
    }
}
