/*
 * Collects entities flagged during block processing, grouped under a description string, and
 * renders them into a plain-text report. Callers add issues one by one while processing, then call
 * createReport once at the end. The report has a config section read from OcsAcadProcessingConfig,
 * a summary sorted by how many entities each issue affects, and, unless summaryOnly is set, a
 * detail section with one semicolon-separated row per entity. The File overload writes that same
 * text as UTF-8 and also returns it.
 */
package com.raltaro.crosstalk.core.element.ocs.v2;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.crosstalk.core.context.entity.XTEntity;

public class OcsAcadProcessingAnalysis {

    /**
     * Description strings that can serve as keys for addIssue; the report prints each key verbatim
     * as the label of its issue group.
     */
    public static final String MISSING_GEOMETRY = "MISSING GEOMETRY";
    public static final String MISSING_FUNCTION_GROUP = "MISSING FUNCTION GROUP";
    public static final String MISSING_BLOCK_NAME = "MISSING BLOCK NAME";
    public static final String UNRECOGNIZED_BLOCK = "UNRECOGNIZED BLOCK";
    public static final String MISSING_MAPPING = "MISSING MAPPING";
    public static final String MISSING_MAPPING_NAME = "MISSING MAPPING NAME";
    private final String name;
    private final OcsAcadProcessingConfig config;
    /**
     * Keyed by issue description, each list holding the affected entities in the order they were
     * added; since a HashMap has no order, the report sorts the entries itself.
     */
    private final Map<String, List<XTEntity>> issues = new HashMap<>();

    public OcsAcadProcessingAnalysis(String name, OcsAcadProcessingConfig config) {
        this.name = name;
        this.config = config;
    }

    public Map<String, List<XTEntity>> getIssues() {
        return issues;
    }

    /**
     * Creates the list the first time a description is seen and appends after that; the same
     * entity added twice counts twice, and an entity filed under two descriptions counts once in
     * each.
     */
    public void addIssue(String description, XTEntity entity) {
        if (!issues.containsKey(description)) {
            issues.put(description, new ArrayList<>());
        }
        issues.get(description).add(entity);
    }

    /**
     * Builds the report first, then creates any missing parent directories, because Files.write
     * does not create them; an existing file is replaced, and a bare file name with no parent is
     * written as given.
     */
    public String createReport(boolean summaryOnly, File reportFile) throws IOException {
        String report = createReport(summaryOnly);
        File parentDir = reportFile.getParentFile();
        if (parentDir != null) {
            parentDir.mkdirs();
        }
        Files.write(reportFile.toPath(), report.getBytes(StandardCharsets.UTF_8));
        return report;
    }

    public String createReport(boolean summaryOnly) {
        StringBuilder sb = new StringBuilder("OCS ACAD Analysis: ")
                .append(name);

        // config
        sb.append("\n## Config ###############################")
          .append("\n    Name Filter: ").append(config.hasNameFilter() ? config.getNameFilter() : "NONE")
          .append("\n    ").append(config.getNumRegisteredBlocks()).append("x Additional Registered Blocks");
        // Conveyor patterns are listed alphabetically ignoring case, with the length right-aligned
        // to four digits, so a length of 500 prints as ">l= 500mm".
        config.getRegisteredAccumulationConveyorBlocks().entrySet().stream()
                .sorted((e1, e2) -> e1.getKey().compareToIgnoreCase(e2.getKey()))
                .forEach(e -> sb.append(String.format("\n         >l=%1$4dmm %2$s", e.getValue(), e.getKey())));
        sb.append("\n    ").append(config.getNumDefaultGeometries()).append("x Default Geometries");
        config.getDefaultGeometries().stream()
                .sorted((g1, g2) -> g1.getBlockNamePrefix().compareToIgnoreCase(g2.getBlockNamePrefix()))
                .forEach(g -> sb.append(String.format("\n         >l=%1$4dmm, w=%2$4dmm %3$s (used %4$d times)", g.getLength(), g.getWidth(), g.getBlockNamePrefix(), g.getAppliedCount())));

        // summary
        sb.append("\n\n## Summary ##############################")
          .append("\n    # Issues:   ").append(issues.size())
          .append("\n    # Affected: ").append(issues.values().stream().mapToInt(list -> list.size()).sum());

        ArrayList<Map.Entry<String, List<XTEntity>>> issueList = new ArrayList<>(issues.entrySet());
        // Sorts by list size, largest first, by negating Integer.compare; issues with equal counts
        // keep no defined order. The "# Issues" line counts descriptions, while "# Affected" sums
        // all list sizes.
        issueList.sort((e1, e2) -> -Integer.compare(e1.getValue().size(), e2.getValue().size()));
        for (Map.Entry<String, List<XTEntity>> issue : issueList) {
            sb.append(String.format("\n    >%1$4d %2$s", issue.getValue().size(), issue.getKey()));
        }

        // A summary-only report stops here, so the entity lists are left in insertion order.
        if (summaryOnly) return sb.toString();

        // details
        sb.append("\n\n## Details ##############################");
        for (Map.Entry<String, List<XTEntity>> issue : issueList) {
            sb.append(String.format("\n>%1$4d %2$s", issue.getValue().size(), issue.getKey()))
              .append("\n\tBLOCK_NAME;AREA;FUNCTION_GROUP;POS_X;POS_Y;POS_Z;LENGTH;WIDTH;ROTATION");
            List<XTEntity> entityList = issue.getValue();
            // Sorts the stored lists in place, ignoring case, by the same block-name value that
            // starts each row, so the lists returned by getIssues stay reordered after a full
            // report.
            entityList.sort((e1, e2) -> e1.getString("md:blockName", "mBLOCK_NAME")
                                          .compareToIgnoreCase(e2.getString("md:blockName", "mBLOCK_NAME")));
            for (XTEntity entity : entityList) {
                sb.append("\n\t").append(entity.getString("md:blockName", "mBLOCK_NAME"))
                  .append(";").append(entity.getString("md:area", "mAREA"))
                  .append(";").append(entity.getString("md:functionGroup", "mFUNCTION_GROUP"))
                  .append(";").append(entity.getString("geo:posX", "mPOS_X"))
                  .append(";").append(entity.getString("geo:posY", "mPOS_Y"))
                  .append(";").append(entity.getString("geo:posZ", "mPOS_Z"))
                  .append(";").append(entity.getString("geo:length", "mLENGTH"))
                  .append(";").append(entity.getString("geo:width", "mWIDTH"))
                  .append(";").append(entity.getString("geo:rotation", "mROTATION"));
            }
            sb.append('\n');
        }

        return sb.toString();
    }

    @Override
    public String toString() {
        return name;
    }
}
