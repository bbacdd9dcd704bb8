/*
 * Runs pipeline elements on inputs written into a temporary folder and checks what they produce.
 * The elements covered are a conveyor layout transformer fed by an IFSOC workbook collector, a
 * Peem configuration generator fed by a PCAD layout collector or by a prepared context, a TIA
 * source converter, and the MFP view of a collected context together with the mechanical name
 * parser. The OCS ACAD configuration and analysis report are covered last. Elements are chained
 * with addPredecessor and started by calling process on the last one. Results are read back from
 * that element's context or by parsing the XML it wrote.
 */
package com.raltaro.crosstalk.core.element;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raltaro.crosstalk.TestFiles;
import com.raltaro.crosstalk.core.context.decorations.XTDContextMFS;
import com.raltaro.crosstalk.core.context.entity.XTdeMFP;
import com.raltaro.crosstalk.core.element.ifsoc.excel.IFSOCExcelListCollector;
import com.raltaro.crosstalk.core.element.ocs.v2.OcsAcadProcessingAnalysis;
import com.raltaro.crosstalk.core.element.ocs.v2.OcsAcadProcessingConfig;
import com.raltaro.crosstalk.core.element.peem.PeemMfsConfigGenerator;
import com.raltaro.crosstalk.core.element.s7.TiaDb2XmlTransformer;
import com.raltaro.crosstalk.core.element.s7.TiaDb2XmlTransformer.S7Type;
import com.raltaro.crosstalk.core.element.scad.PcadXmlExportCollector;
import com.raltaro.crosstalk.core.element.transformers.ConveyorLayoutTransformer;
import com.raltaro.crosstalk.utility.MechNameUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.xml.parsers.DocumentBuilderFactory;

import org.crosstalk.core.context.XTContext;
import org.crosstalk.core.context.XTContextImpl;
import org.crosstalk.core.context.entity.XTEntity;
import org.crosstalk.core.context.entity.XTEntityImpl;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * J17 to J21: the conveyor grid, the Peem configuration, TIA data blocks, the MFP model and the
 * OCS ACAD analysis.
 */
class ModelTest {

    /**
     * JUnit gives each test method a fresh temporary folder. Every input and output file is
     * created under it, except the bare-name files in the TIA test, which go to the working
     * folder.
     */
    @TempDir
    Path dir;

    /**
     * Builds an IFSOC collector over a one-sheet workbook named S with four rows. Columns are
     * positional, so the nulls keep later values in place: SRC is the tenth column of row one and
     * INF the fifteenth of row three, which has no second-column value. The collector is returned
     * unprocessed, so callers either chain it or call process themselves.
     */
    private IFSOCExcelListCollector ifsocCollector() throws Exception {
        return SSNElementFactory.getInstance().createIFSOCExcelListCollector(TestFiles.workbook(dir, "ifsoc.xlsx", "S",
                new Object[][] {
                        { null, "A01+S1", "F01", "03", "CV", "007", null, null, null, "SRC" },
                        { null, "A01+S2", "F01", "03", "CV", "005" },
                        { null, null, "F01", "04", "RT", "001", null, null, null, null, null, null, null, null, "INF" },
                        { null, "B02+X", "F02", "01", "CV", "002" } }));
    }

    /**
     * The expected map shows how ids are formed: system, panel, type and unit are joined, so F01,
     * 03, CV, 007 gives F0103CV007. Positions come in steps of 1500: panel F0201 at Y 1500, F0103
     * at 4500, F0104 at 6000. Within F0103, unit 005 gets X 0 and unit 007 gets X 1500.
     */
    @Test
    void j17ConveyorGridByPanelAndUnit() throws Exception {
        ConveyorLayoutTransformer transformer = new ConveyorLayoutTransformer();
        transformer.addPredecessor(ifsocCollector());
        transformer.process();
        // Maps every entity of the context to its [posX, posY]. Collectors.toMap throws on a
        // duplicate id, so this also fails if an entity id occurs twice.
        Map<String, List<Double>> positions = transformer.getContext().streamAll().collect(Collectors.toMap(
                XTEntity::getId, e -> List.of(e.getDouble("geo:posX"), e.getDouble("geo:posY"))));
        assertEquals(Map.of("F0201CV002", List.of(0.0, 1500.0), "F0103CV005", List.of(0.0, 4500.0),
                "F0103CV007", List.of(1500.0, 4500.0), "F0104RT001", List.of(0.0, 6000.0)), positions);
    }

    @Test
    void j18PeemStationsFromAPcadLayout() throws Exception {
        PcadXmlExportCollector collector = new PcadXmlExportCollector();
        // The layout text is the PCAD_LAYOUT constant of XmlLayoutTest, so editing that constant
        // changes this input.
        collector.setDataSource(TestFiles.text(dir, "pcad.xml", XmlLayoutTest.PCAD_LAYOUT));
        PeemMfsConfigGenerator generator = new PeemMfsConfigGenerator();
        generator.addPredecessor(collector);
        // The sink is pre-filled with the text old. The DOM parse below would fail if that text
        // were still in front of the XML, so it checks the file was rewritten.
        File stations = TestFiles.text(dir, "stations.xml", "old");
        generator.setDataSink(stations);
        generator.process();

        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(stations);
        List<Element> stationElements = elements(document.getDocumentElement(), "station");
        assertEquals(List.of("A01+ST1", "K15201FT002"), stationElements.stream().map(e -> e.getAttribute("name")).toList());
        // Peem layout: targets with a T, the part after the dash
        List<String> peemTargets = elements(stationElements.get(0), "target").stream().map(e -> e.getAttribute("name")).toList();
        assertEquals(List.of("T12", "T13"), peemTargets);
        // Checks the raw file text rather than the DOM, for the brace-delimited station entry
        // followed by its first target written as station:target.
        assertTrue(Files.readString(stations.toPath()).contains("{ausstgerade,A01+ST1,1}{ausstgerade,A01+ST1:T12,1}"));
        // SSI layout: the default empty target, then the fixed target 211
        List<Element> ssiTargets = elements(stationElements.get(1), "target");
        assertEquals(List.of("", "211"), ssiTargets.stream().map(e -> e.getAttribute("name")).toList());
        assertEquals("9", ssiTargets.get(1).getAttribute("prio"));
        assertEquals(2, elements(stationElements.get(1), "plugin").size());

        // stations sort by their MFS names, or by their names without any, in every input order
        XTEntity z = station("K15201FT001").set("mfp:mfsNames", "Z01+ST");
        // Only z and a carry MFS names. The expected order A01+ST, K15201FT002, Z01+ST places ssi
        // by its plain name between them.
        XTEntity ssi = station("K15201FT002");
        XTEntity a = station("K15201FT003").set("mfp:mfsNames", "A01+ST");
        // The two input orders differ, so a result that kept the input order would fail at least
        // one pass.
        for (List<XTEntity> order : List.of(List.of(z, ssi, a), List.of(ssi, a, z))) {
            PeemMfsConfigGenerator sorted = new PeemMfsConfigGenerator();
            // ExcelJobsTest.feeding supplies the prepared context as the generator's predecessor.
            // Each pass writes over the same stations file before it is parsed.
            sorted.addPredecessor(ExcelJobsTest.feeding(new XTContextImpl().addAll(order.toArray(new XTEntity[0]))));
            sorted.setDataSink(stations);
            sorted.process();
            // Station names in the output are the MFS names where present, so z and a appear as
            // Z01+ST and A01+ST.
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(stations).getDocumentElement();
            assertEquals(List.of("A01+ST", "K15201FT002", "Z01+ST"),
                    elements(root, "station").stream().map(e -> e.getAttribute("name")).toList());
        }
    }

    /**
     * Minimal station input: type Typical, named by its id and with mfp:routingRelevant set to
     * true.
     */
    private static XTEntity station(String id) {
        return new XTEntityImpl(id, "Typical").setName(id).set("mfp:routingRelevant", true);
    }

    /**
     * getElementsByTagName searches all descendants, not only direct children, in document order.
     * Nested elements with the same tag are therefore included too.
     */
    private static List<Element> elements(Element parent, String tag) {
        NodeList list = parent.getElementsByTagName(tag);
        return java.util.stream.IntStream.range(0, list.getLength()).mapToObj(i -> (Element) list.item(i)).toList();
    }

    /**
     * Two UDTs and one data block. Line refers to Motor through Array[1..2], and Motor holds a
     * Bool array, a nested Struct and trailing // comments. The source text declares Motor before
     * Line.
     */
    static final String TIA_SOURCE = String.join("\n",
            "TYPE \"Motor\"",
            "VERSION : 0.1",
            "   STRUCT",
            "      \"Speed\" { ExternalAccessible := 'False'; ExternalVisible := 'False'} : Int;   // mm/s",
            "      \"Flags\" { ExternalAccessible := 'False'} : Array[0..7] of Bool;",
            "      \"Status\" { ExternalAccessible := 'False'} : Struct   // status word",
            "         \"Running\" { ExternalAccessible := 'False'} : Bool;",
            "         \"Fault\" { ExternalAccessible := 'False'} : Bool;   // latched",
            "      END_STRUCT;",
            "   END_STRUCT;",
            "",
            "END_TYPE",
            "",
            "TYPE \"Line\"",
            "VERSION : 0.1",
            "   STRUCT",
            "      \"Drives\" { ExternalAccessible := 'False'} : Array[1..2] of \"Motor\";   // both drives",
            "      \"Count\" { ExternalAccessible := 'False'} : DInt;",
            "   END_STRUCT;",
            "",
            "END_TYPE",
            "",
            "DATA_BLOCK \"LineDb\"",
            "{ S7_Optimized_Access := 'TRUE' }",
            "VERSION : 0.1",
            "NON_RETAIN",
            "\"Line\"",
            "",
            "BEGIN",
            "",
            "END_DATA_BLOCK",
            "");

    @Test
    void j19TiaDataBlockToXml() throws Exception {
        File source = TestFiles.text(dir, "Line.db", TIA_SOURCE);
        // Returns the parsed types by name and, as the parse below shows, writes Line.xml next to
        // the source.
        Map<String, S7Type> types = TiaDb2XmlTransformer.transform(source);
        // The keys come back as Line then Motor, although the source declares Motor first. The map
        // order is part of what is asserted.
        assertEquals(List.of("Line", "Motor"), List.copyOf(types.keySet()));
        // Index 2 selects Status, the third field, so getField counts from zero. The string form
        // is name[kind] (fields=count) // comment.
        assertEquals("Status[Struct] (fields=2) // status word", types.get("Motor").getField(2).toString());

        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(dir.resolve("Line.xml").toFile());
        Element root = document.getDocumentElement();
        assertEquals("LineDb", root.getTagName());
        assertEquals("Line", root.getAttribute("type"));
        // The first Drives element under the root. Speed is found inside it, so the Motor fields
        // are expanded under the array member.
        Element drives = elements(root, "Drives").get(0);
        assertEquals("Motor", drives.getAttribute("type"));
        assertEquals("Array[1..2]", drives.getAttribute("array"));
        assertEquals("both drives", drives.getAttribute("comment"));
        assertEquals("mm/s", elements(drives, "Speed").get(0).getAttribute("comment"));
        assertEquals("Bool", elements(elements(drives, "Status").get(0), "Fault").get(0).getAttribute("type"));
        assertEquals("DInt", elements(root, "Count").get(0).getAttribute("type"));

        // A source with no content is rejected with IllegalArgumentException.
        assertThrows(IllegalArgumentException.class, () -> TiaDb2XmlTransformer.transform(TestFiles.text(dir, "Line.txt", "")));

        // a bare file name is written beside it in the working folder
        Path bare = Files.writeString(Path.of("LineBare.db"), TIA_SOURCE);
        // The finally block deletes both files from the working folder even when an assertion
        // fails, because they lie outside the temporary folder.
        try {
            TiaDb2XmlTransformer.transform(new File("LineBare.db"));
            assertTrue(Files.isRegularFile(Path.of("LineBare.xml")));
        } finally {
            Files.delete(bare);
            Files.deleteIfExists(Path.of("LineBare.xml"));
        }
    }

    @Test
    void j20MfpModelOnACollectedContext() throws Exception {
        IFSOCExcelListCollector collector = ifsocCollector();
        collector.process();
        XTContext context = collector.getContext();
        // Adds a Typical that is not in the workbook, with mfp:ifsocRelevant set as the string
        // true. Also adds a Panel whose telegram source SRC equals the tenth-column value of
        // workbook row one.
        context.add(new XTEntityImpl("F0105CV001", "Typical").set("mfp:ifsocRelevant", "true"));
        context.add(new XTEntityImpl("F01+P01", "Panel").set("mfp:telegramSource", "SRC"));

        XTDContextMFS mfs = new XTDContextMFS(context);
        // Collected entities keep workbook order, with F0103CV007 before F0103CV005, and the added
        // Typical comes last. The added Panel is not returned.
        assertEquals(List.of("F0103CV007", "F0103CV005", "F0104RT001", "F0201CV002", "F0105CV001"),
                mfs.findAllMFPs().stream().map(XTEntity::getId).toList());
        List<XTdeMFP> logical = mfs.findLogicalMFPs();
        // Of these, only the SRC row, the INF row and the added Typical are logical. The first is
        // a source point, the second only an information point, and the third is not logically
        // relevant.
        assertEquals(List.of("F0103CV007", "F0104RT001", "F0105CV001"), logical.stream().map(XTEntity::getId).toList());
        assertTrue(logical.get(0).isSourcePoint());
        assertTrue(logical.get(1).isInformationPointOnly());
        assertFalse(logical.get(2).isLogicallyRelevantPoint());

        XTdeMFP mfp = context.getAs("F0103CV007", XTdeMFP.class);
        assertEquals("F01", mfp.getSystemName());
        // F0103CV007 gives system 1, panel 3 and unit 7. The functional point number is also 7
        // here.
        assertEquals(List.of(1, 3, 7, 7), List.of(mfp.getSystemNumber(), mfp.getPanelNumber(), mfp.getUnitNumber(),
                mfp.getFunctionalPointNumber()));
        assertEquals("CV", mfp.getConveyorType());
        assertTrue(mfp.isPalletPoint());
        assertFalse(mfp.isBinPoint());

        // a name that does not parse gives the markers
        assertEquals("?99", MechNameUtil.parseSystemName("Panel"));
        assertEquals(-1, MechNameUtil.parseSystemNumber("Panel"));
        // System.err is replaced by a capturing stream only around the call that warns. It is
        // restored in finally so later output goes to the real stream again.
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        try {
            assertEquals(-1, MechNameUtil.parseUnitNumber("Panel"));
        } finally {
            System.setErr(err);
        }
        // the warning names the input
        assertTrue(log.toString().contains("Unable to match unit [Panel]"));
        assertEquals("", MechNameUtil.parseConveyorType("Panel"));
        // C01001X001 yields system name C010 and system number 10, panel 1, type X and unit 1. The
        // system name here has four characters, where F01 above has three.
        assertEquals(List.of("C010", 10, 1, "X", 1), List.of(MechNameUtil.parseSystemName("C01001X001"),
                MechNameUtil.parseSystemNumber("C01001X001"), MechNameUtil.parsePanelNumber("C01001X001"),
                MechNameUtil.parseConveyorType("C01001X001"), MechNameUtil.parseUnitNumber("C01001X001")));
        // C0100 passes as a panel name but not as a conveyor name, since nothing follows the panel
        // digits.
        assertTrue(MechNameUtil.isValidPanelName("C0100"));
        assertFalse(MechNameUtil.isValidConveyorName("C0100"));

        // pallet points take the digits as unit, others as functional point number
        XTdeMFP pallet = new XTEntityImpl("p").as(XTdeMFP.class);
        // With the pallet flag, 012 becomes unit number 12 and 03 panel 3.
        // getFunctionalPointNumber still returns 12 although no such attribute is stored, as the
        // next assertion shows.
        MechNameUtil.applyMechanicalName(true, "K1203FT012", pallet);
        assertEquals(List.of(12, 3, 12), List.of(pallet.getInteger("mfp:unitNumber"), pallet.getPanelNumber(),
                pallet.getFunctionalPointNumber()));
        assertFalse(pallet.has("mfp:functionalPointNumber"));
        XTdeMFP bin = new XTEntityImpl("b").setName("K1203FT099").as(XTdeMFP.class);
        // Without the flag the same digits become the functional point number, and no unit number
        // attribute is written.
        MechNameUtil.applyMechanicalName(false, "K1203FT012", bin);
        assertFalse(bin.has("mfp:unitNumber"));
        assertEquals(12, bin.getFunctionalPointNumber());
        // A name that does not parse leaves the previously applied mechanical name unchanged.
        MechNameUtil.applyMechanicalName(false, "nonsense", bin);
        assertEquals("K1203FT012", bin.getMechanicalName());
        // without a mechanical name the unit number comes from the name
        assertEquals(99, new XTEntityImpl("n").setName("K1203FT099").as(XTdeMFP.class).getUnitNumber());
    }

    @Test
    void j21OcsAcadAnalysisReport() throws Exception {
        OcsAcadProcessingConfig config = new OcsAcadProcessingConfig();
        // Under the default configuration, the BFS block name is blacklisted and the SF-A name is
        // not.
        assertTrue(config.isBlackListBlockName("_HFT3-BFS-T01"));
        assertFalse(config.isBlackListBlockName("_HFT3-SF-A-"));

        XTEntity box = new XTEntityImpl("1").set("md:blockName", "_HFT3-EL-Schaltkasten-DYN-1").set("geo:width", 99);
        // The matching box gets default length 225 but keeps its own width 99. A second call with
        // the same block name still returns true.
        assertTrue(config.applyDefaultGeometries(box, box.getString("md:blockName")));
        assertEquals(List.of(225, 99), List.of(box.getInteger("geo:length"), box.getInteger("geo:width")));
        assertTrue(config.applyDefaultGeometries(box, box.getString("md:blockName")));
        assertFalse(config.applyDefaultGeometries(box, "_UNKNOWN"));
        // Two matching calls leave the applied count at 1, so the count does not rise on every
        // true result.
        assertEquals(1, config.getDefaultGeometries().get(0).getAppliedCount());

        XTEntity conveyor = new XTEntityImpl("2").set("md:blockName", "_SGF-S1000-60-A").set("geo:length", 10);
        // An S1000 block keeps its own length 10 and gains width 35. An S2000 name is not
        // recognised.
        assertTrue(config.recognizeAccumulationConveyor(conveyor, conveyor.getString("md:blockName")));
        assertEquals(List.of(10, 35), List.of(conveyor.getInteger("geo:length"), conveyor.getInteger("geo:width")));
        assertFalse(config.recognizeAccumulationConveyor(conveyor, "_SGF-S2000-60-A"));

        // The filter is set before the analysis is built, and the report echoes it.
        config.setNameFilter("H06.*");
        OcsAcadProcessingAnalysis analysis = new OcsAcadProcessingAnalysis("H06", config);
        // Three entities under two issue kinds. The summary counts two kinds as Issues 2 and three
        // entities as Affected 3.
        analysis.addIssue(OcsAcadProcessingAnalysis.MISSING_GEOMETRY, conveyor);
        analysis.addIssue(OcsAcadProcessingAnalysis.MISSING_GEOMETRY, box);
        analysis.addIssue(OcsAcadProcessingAnalysis.MISSING_MAPPING, new XTEntityImpl("3"));

        // true asks for the summary only: config and counts, with no Details section.
        String summary = analysis.createReport(true);
        assertTrue(summary.startsWith("OCS ACAD Analysis: H06\n## Config"));
        assertTrue(summary.contains("Name Filter: H06.*"));
        assertTrue(summary.contains("4x Additional Registered Blocks"));
        assertTrue(summary.contains(">l=3750mm _SGF-S1000-60-.*"));
        // Lengths and widths are padded to four characters. The used-count matches the applied
        // count checked above.
        assertTrue(summary.contains(">l= 225mm, w= 400mm _HFT3-EL-Schaltkasten-DYN (used 1 times)"));
        assertTrue(summary.contains("# Issues:   2\n    # Affected: 3\n    >   2 MISSING GEOMETRY\n    >   1 MISSING MAPPING"));
        assertFalse(summary.contains("## Details"));

        File reportFile = dir.resolve("reports/h06.txt").toFile();
        // false adds the details and also writes the same text to reports/h06.txt, whose reports
        // folder did not exist before this call.
        String report = analysis.createReport(false, reportFile);
        assertEquals(report, Files.readString(reportFile.toPath()));
        // details sorted by block name, missing values marked
        assertTrue(report.contains("\t_HFT3-EL-Schaltkasten-DYN-1;mAREA;mFUNCTION_GROUP;mPOS_X;mPOS_Y;mPOS_Z;225;99;mROTATION\n"
                + "\t_SGF-S1000-60-A;"));
        // Entity 3 has no values at all, so even its block name is printed with the m marker.
        assertTrue(report.contains(">   1 MISSING MAPPING\n\tBLOCK_NAME;AREA;FUNCTION_GROUP;POS_X;POS_Y;POS_Z;LENGTH;WIDTH;ROTATION\n"
                + "\tmBLOCK_NAME;"));
    }
}
