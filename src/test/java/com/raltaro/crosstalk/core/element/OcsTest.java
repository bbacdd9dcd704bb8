/*
 * Reads an OCS ACAD export XML, built in code, with the export collector, which turns blocks into
 * typed entities with ids, parents, children and geometry. The collector then feeds the model
 * transformer and tree generator, and the SVG generator with OCS renderers. Workbooks written
 * through an Excel round trip feed the model transformer and the V2 transformer. Each test writes
 * its inputs into a temporary folder and calls process only on the last element of its chain. It
 * then checks the ids, types, parents and children in that element's context, or parses the file
 * it wrote.
 */
package com.raltaro.crosstalk.core.element;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raltaro.crosstalk.TestFiles;
import com.raltaro.crosstalk.core.element.excel.ExcelContextCollector;
import com.raltaro.crosstalk.core.element.excel.ExcelContextGenerator;
import com.raltaro.crosstalk.core.element.ocs.OcsAcadExportCollector;
import com.raltaro.crosstalk.core.element.ocs.OcsModelTransformer;
import com.raltaro.crosstalk.core.element.ocs.OcsTreeModelGenerator;
import com.raltaro.crosstalk.core.element.ocs.v2.OcsV2ModelTransformer;
import com.raltaro.crosstalk.core.element.svg.generator.SvgRendererGenerator;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.crosstalk.core.context.XTContext;
import org.crosstalk.core.context.XTContextImpl;
import org.crosstalk.core.context.entity.XTEntity;
import org.crosstalk.core.context.entity.XTEntityImpl;
import org.crosstalk.core.exception.XTProcessingException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * J4 to J8: the OCS ACAD export, the model transformers, the tree model and the SVG drawing.
 */
class OcsTest {

    /**
     * A fresh temporary folder per test method. Every input workbook, XML and output file is
     * created in it.
     */
    @TempDir
    Path dir;

    /**
     * Builds one Element of block type HFT3 with Z and rotation fixed at 0. The extra text is
     * inserted verbatim before the closing tag, carrying optional Length, Width, Leader or
     * Attributes children.
     */
    private static String element(String name, String area, int x, int y, String extra) {
        return "<Element><BlockType>HFT3</BlockType><Name>" + name + "</Name><Area>" + area + "</Area><PositionX>" + x
                + "</PositionX><PositionY>" + y + "</PositionY><PositionZ>0</PositionZ><Rotation>0</Rotation>" + extra
                + "</Element>\n";
    }

    private static String attributes(String attributes) {
        return "<Attributes>" + attributes + "</Attributes>";
    }

    /**
     * Blocks are grouped by area. 51501 and 51601 are conveyors carrying motor dummies,
     * H0201CCC00201 becomes a circulation, EST and APL areas become stations, and 51701 holds
     * blocks that are dropped. 51901 is a dummy without Translog_Desc, and 51801 a dummy with a
     * five-part name. Translog_Desc parts are joined under the system, so L50-M01 gives
     * H06+L50+M01.
     */
    static final String ACAD = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Layout><Elements>\n"
            + element("MOT_DUMMY_TYPICAL_1", "H0601CCC51501", 100, 100, attributes("<Translog_Desc>L50-M01</Translog_Desc>"))
            + element("_HFT3-SF-A-T01", "H0601CCC51501", 1000, 500, "<Length>900</Length><Width>400</Width>")
            + element("_HFT3-SF-VZG-T01", "H0601CCC51501", 1800, 500, "")
            + element("_HFT3-SF-AUG-SF-T01", "H0601CCC51501", 2600, 500, "")
            + element("MOT_DUMMY_TYPICAL_2", "H0601CCC51601", 100, 200, attributes("<Translog_Desc>L51</Translog_Desc>"))
            + element("_HFT3-SF-VZG-T02", "H0601CCC51601", 1000, 1500, attributes("<STOPPER>ON</STOPPER>"))
            + element("_HFT3-VF-T02", "H0601CCC51601", 1525, 1500, "<Leader>(1530.04,1500.0,0.0)</Leader>")
            + element("_HFT3-GF-UG-T02", "H0601CCC51601", 5000, 1500, "")
            + element("_HFT3-UF-A-T01", "H0201CCC00201", 5000, 500, attributes("<Winkel1>1.5708</Winkel1>"))
            + element("_HFT3-UF-K-T01", "H0201CCC00201", 5000, 1300, "<Length>1100</Length><Width></Width>")
            + element("_HFT3-UF-ABG-SF-T01", "H0201CCC00201", 5000, 2000, "")
            + element("_HFT3-EST-T01", "H0601EST00101", 8000, 500, "")
            + element("_HFT3-APL-BST-T01", "H0601APL00101", 9000, 500, "")
            + element("MOT_DUMMY_TYPICAL_5", "H0601APL00101", 9000, 500, attributes("<Translog_Desc>A1</Translog_Desc>"))
            + element("_HFT3-APL-BST-T01", "H0601APL00201", 9500, 500, "")
            + element("MOT_DUMMY_TYPICAL_6", "H0601APL00201", 9500, 500, attributes("<Translog_Desc>A10</Translog_Desc>"))
            + element("MOT_DUMMY_TYPICAL_4", "H0601CCC51901", 100, 100, "")
            + element("_HFT3-SF-X-T01", "H0601CCC51701", 100, 100, attributes("<BMK_SC1_1>-12D345</BMK_SC1_1>"))
            + element("_HFT3-BFS-T01", "H0601CCC51701", 100, 100, "")
            + element("_OTHER", "H0601CCC51701", 100, 100, "")
            + element("MOT_DUMMY_TYPICAL_3", "H0601CCC51801", 100, 100,
                    attributes("<Translog_Desc>L50-L51-L52-L53-L54</Translog_Desc>"))
            + "</Elements></Layout>\n";

    /**
     * Writes the given XML to acad.xml in the temporary folder and points a fresh, unprocessed
     * collector at it.
     */
    private OcsAcadExportCollector collector(String content) throws Exception {
        OcsAcadExportCollector collector = new OcsAcadExportCollector();
        collector.setDataSource(TestFiles.text(dir, "acad.xml", content));
        return collector;
    }

    @Test
    void j4AcadExportRecognisesBlocks() throws Exception {
        OcsAcadExportCollector collector = collector(ACAD);
        // With validation on, the ACAD text passes. The misspelled tag in the next test makes the
        // same setting throw.
        collector.setValidate(true);
        collector.process();
        XTContext context = collector.getContext();

        XTEntity mapping = context.get("H06+L50+M01");
        assertEquals("MfsMapping", mapping.getType());
        assertEquals("H0601CCC51501", mapping.getString("mfp:mechanicalName"));

        XTEntity accumulation = context.get("H0601CCC51501");
        assertEquals("Accumulation", accumulation.getSubtype());
        // Children are joined with commas: the motor, the first segment and the buffer entrance
        // switch. The motor's length is 800 although the SF-A block declares 900.
        assertEquals("H0601CCC51501+501M01,H0601CCC51501_1,H0601CCC51501+SWBIN", accumulation.getString("ctx:children"));
        assertEquals("Motor", context.get("H0601CCC51501+501M01").getType());
        assertEquals(800.0, context.get("H0601CCC51501+501M01").getDouble("geo:length"));
        assertEquals("BUFFER_ENTRANCE", context.get("H0601CCC51501+SWBIN").getString("ocs:switchType"));
        // The STOPPER attribute with value ON becomes boolean true on the first segment of 51601.
        assertTrue(context.get("H0601CCC51601_1").getBoolean("ocs:stopper", false));
        // the leader position wins, rounded to one decimal; Y is flipped
        assertEquals(1530.0, context.get("H0601CCC51601_2").getDouble("geo:posX"));
        assertEquals(-1500.0, context.get("H0601CCC51601_2").getDouble("geo:posY"));
        // GF-UG moves 1000 back along its rotation
        assertEquals(4000.0, context.get("H0601CCC51601_3").getDouble("geo:posX"));

        XTEntity circulation = context.get("H0201CCC002");
        assertEquals("Circulation", circulation.getSubtype());
        XTEntity motor = context.get("H0201CCC002+M01");
        // The circulation id drops the last two digits of the area, so H0201CCC00201 becomes
        // H0201CCC002, while the short name keeps 002+M01. Winkel1 of 1.5708 radians ends as 90
        // degrees, and the temporary attribute is removed.
        assertEquals("002+M01", motor.getShortName());
        assertEquals(90.0, motor.getDouble("geo:rotation"));
        assertFalse(motor.has("tmp:winkel1"));
        // the accumulation exit switch is tested before the circulation prefix
        assertEquals("EXIT", context.get("H0201CCC00201+SWOUT").getString("ocs:switchType"));
        assertEquals("H0201CCC00201", context.get("H0201CCC00201+SWOUT").getString("ctx:parent"));

        // The EST area becomes an unloading station and APL areas become loading stations.
        assertEquals("PouchUnloadingStation", context.get("H0601EST00101").getType());
        assertEquals("PouchLoadingStation", context.get("H0601APL00101").getType());
        // scanners, attachments and unknown blocks are dropped
        assertFalse(context.getAll().stream().anyMatch(e -> e.getString("md:area", "").equals("H0601CCC51701")));

        // Exactly two problems, in order: the dummy without Translog_Desc, then the dummy whose
        // five-part name appears in the second message.
        assertEquals(2, collector.getProblems().size());
        // a dummy typical without MFS names is reported, not collected
        assertTrue(collector.getProblems().get(0).toString().contains("[H0601CCC51901] is missing MFS Name"));
        assertTrue(collector.getProblems().get(1).toString().contains("H06+L50+L51+L52+L53+L54"));
    }

    @Test
    void acadFilterAndValidation() throws Exception {
        OcsAcadExportCollector collector = collector(ACAD);
        // The regular expression is matched against areas, so only the H0201 blocks remain.
        // Sorting the ids makes the check independent of context order.
        collector.setFilter("H02.*");
        collector.process();
        assertEquals(List.of("H0201CCC002", "H0201CCC002+M01", "H0201CCC00201", "H0201CCC00201+SWOUT", "H0201CCC002_1"),
                collector.getContext().getAll().stream().map(XTEntity::getId).sorted().toList());

        // One Length tag misspelled makes validation fail, surfacing as XTProcessingException from
        // process.
        OcsAcadExportCollector invalid = collector(ACAD.replace("<Length>1100</Length>", "<Lenght>1100</Lenght>"));
        invalid.setValidate(true);
        assertThrows(XTProcessingException.class, invalid::process);
    }

    /**
     * Collects every node element at any depth, in document order, so nested nodes appear after
     * their parents.
     */
    private static List<Element> nodes(Document document) {
        NodeList list = document.getElementsByTagName("node");
        List<Element> nodes = new ArrayList<>();
        for (int i = 0; i < list.getLength(); i++) {
            nodes.add((Element) list.item(i));
        }
        return nodes;
    }

    private static Element node(Document document, String name) {
        // First node with the given name. orElseThrow fails the test with NoSuchElementException
        // if none exists.
        return nodes(document).stream().filter(n -> n.getAttribute("name").equals(name)).findFirst().orElseThrow();
    }

    @Test
    void j5ModelTransformerAndJ7TreeModel() throws Exception {
        // Chain: ACAD collector, then model transformer, then tree generator. Only the generator's
        // process is called, and its context is read afterwards.
        OcsModelTransformer transformer = new OcsModelTransformer();
        transformer.addPredecessor(collector(ACAD));
        OcsTreeModelGenerator generator = new OcsTreeModelGenerator();
        generator.addPredecessor(transformer);
        File tree = dir.resolve("tree.xml").toFile();
        generator.setDataSink(tree);
        generator.process();
        XTContext context = generator.getContext();

        // motors take their mapping's name and build their line; a stopper splits an accumulation conveyor
        assertEquals("Motor", context.get("H06+L50+M01").getType());
        // The L50-M01 mapping names the line H06+L50. Its children are the motor, a BUFFER entity,
        // the renamed SWBIN switch and a segment, sorted by name.
        assertEquals("H06+L50+BUFFER,H06+L50+M01,H06+L50+SWBIN,H06+L50_1",
                context.get("H06+L50").getString("ctx:children"));
        assertEquals("H06+L51+CST,H06+L51_1,H06+L51_2,H06+L51_3", context.get("H06+L51").getString("ctx:children"));
        // The stopper splits 51601 into L51 and L51B. The L51 segment is 262.5 long and the L51B
        // segment starts at X 1262.5, which is 1000 plus 262.5.
        assertEquals(262.5, context.get("H06+L51_1").getDouble("geo:length"));
        assertEquals(1262.5, context.get("H06+L51B_1").getDouble("geo:posX"));
        assertEquals("H06+L51B", context.get("H06+L51B_1").getString("ctx:parent"));
        assertEquals("DynamicBufferGroup", context.get("H06+L50").getType());
        // station A10 is not taken into the group of station A1
        assertEquals("H06", context.get("H06+A10").getString("ctx:parent"));

        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(tree);
        List<Element> roots = new ArrayList<>();
        for (Element n : nodes(document)) {
            // Only nodes directly under the document element count as roots, which here are the
            // systems H02 and H06.
            if (n.getParentNode() == document.getDocumentElement()) {
                roots.add(n);
            }
        }
        assertEquals(List.of("H02", "H06"), roots.stream().map(n -> n.getAttribute("name")).toList());
        // L51B hangs directly under system H06, not under L51, while the CST entity stays under
        // L51.
        assertEquals("H06", ((Element) node(document, "H06+L51B").getParentNode()).getAttribute("name"));
        assertEquals("H06+L51", ((Element) node(document, "H06+L51+CST").getParentNode()).getAttribute("name"));
        assertEquals("H06+L50+M01", node(document, "H06+L50+M01").getAttribute("mfs-name"));
        // every node is written once
        assertEquals(nodes(document).size(), nodes(document).stream().map(n -> n.getAttribute("name")).distinct().count());
    }

    /**
     * Exports the entities to a workbook with ExcelContextGenerator and returns an unprocessed
     * collector reading it back. Transformers thus see entities loaded from Excel.
     */
    private ExcelContextCollector excelCollector(String name, XTEntity... entities) throws Exception {
        File workbook = dir.resolve(name).toFile();
        ExcelContextGenerator.exportToFile(new XTContextImpl().addAll(entities), null, workbook, false);
        ExcelContextCollector collector = new ExcelContextCollector();
        collector.setDataSource(workbook);
        return collector;
    }

    @Test
    void bufferSwitchOutsideAConveyorStaysInItsSystem() throws Exception {
        OcsModelTransformer transformer = new OcsModelTransformer();
        // The mapping and the buffer entrance switch share the area H0601CCC60001, but the context
        // holds no conveyor for that area.
        transformer.addPredecessor(excelCollector("loose.xlsx",
                new XTEntityImpl("H06+L60", "MfsMapping").setName("H06+L60").set("mfp:mechanicalName", "H0601CCC60001"),
                new XTEntityImpl("H06SW1", "Switch").setName("H06SW1").set("md:area", "H0601CCC60001")
                        .set("ocs:switchType", "BUFFER_ENTRANCE")));
        transformer.process();
        // With no conveyor to join, the switch is parented to the system H06.
        assertEquals("H06", transformer.getContext().get("H06SW1").getString("ctx:parent"));
    }

    /**
     * Entity named by its id, with a function group and an X position, and Y fixed at 0.
     */
    private static XTEntity entity(String id, String type, String subtype, String functionGroup, double x) {
        return new XTEntityImpl(id, type).setName(id).setSubtype(subtype).set("md:functionGroup", functionGroup)
                .set("geo:posX", x).set("geo:posY", 0.0);
    }

    @Test
    void j6ModelV2FromAnExcelContext() throws Exception {
        // FG1 maps to H06+C1+M01 and FG2 to H06+C2b+M01. FG9 maps to H06+X, and no entity has that
        // group. CONV3 uses FG8, which no mapping names.
        ExcelContextCollector collector = excelCollector("v2.xlsx",
                new XTEntityImpl("MAP1", "MfsMapping").setName("MAP1").set("mfp:mechanicalName", "FG1")
                        .set("mfp:mfsNames", "H06+C1+M01"),
                new XTEntityImpl("MAP2", "MfsMapping").setName("MAP2").set("mfp:mechanicalName", "FG2")
                        .set("mfp:mfsNames", "H06+C2b+M01"),
                new XTEntityImpl("MAP3", "MfsMapping").setName("MAP3").set("mfp:mechanicalName", "FG9")
                        .set("mfp:mfsNames", "H06+X"),
                entity("CONV1", "Conveyor", "Accumulation", "FG1", 0).set("ctx:children", "SE1"),
                entity("SE1", "Subelement", null, "FG1", 1).set("ctx:parent", "CONV1"),
                entity("SW1", "Switch", null, "FG1", 2).set("ocs:switchType", "EXIT"),
                entity("CS1", "CentralStop", null, "FG1", 3),
                entity("CONV2", "Conveyor", "Accumulation", "FG2", 0),
                entity("SW2", "Switch", null, "FG2", 0).set("ocs:switchType", "EXIT"),
                entity("SW3", "Switch", null, "FG2", 10).set("ocs:switchType", "ENTRANCE"),
                entity("CS2", "CentralStop", null, "FG2", 5),
                entity("SE2", "Subelement", null, "FG2", 9),
                entity("SE3", "Subelement", null, "FG2", 2),
                entity("BD1", "Component", "BusDistributor", "H06", 0),
                entity("ES1", "Component", "EmergencyStop", "H06", 0),
                new XTEntityImpl("ST1", "PouchLoadingStation").setName("ST1").set("mfp:mfsNames", "H06+WS+L1"),
                new XTEntityImpl("SW4", "Switch").setName("SW4").set("mfp:mfsNames", "H06+L1")
                        .set("ocs:switchType", "ENTRANCE"),
                new XTEntityImpl("ST2", "PouchLoadingStation").setName("ST2").set("mfp:mfsNames", "H06+WS+L10"),
                new XTEntityImpl("SW5", "Switch").setName("SW5").set("mfp:mfsNames", "H06+L10")
                        .set("ocs:switchType", "EXIT"),
                entity("CONV3", "Conveyor", "Circulation", "FG8", 0));
        OcsV2ModelTransformer transformer = new OcsV2ModelTransformer();
        transformer.addPredecessor(collector);
        transformer.process();
        XTContext context = transformer.getContext();

        // CONV1 is renamed after its mapping without the motor part and placed under system H06.
        XTEntity conveyor = context.get("H06+C1");
        assertEquals("H06", conveyor.getString("ctx:parent"));
        assertEquals("H06+C1+M01,H06+C1+SWOUT,H06+C1_1", conveyor.getString("ctx:children"));
        // The short name and mechanical name are built from the function group FG1 and the motor
        // part M01.
        assertEquals("+FG1M01", context.get("H06+C1+M01").getShortName());
        assertEquals("FG1+M01", context.get("H06+C1+M01").getString("mfp:mechanicalName"));
        // CONV1's central stop gets the suffix STP and goes to the system-level Separators group.
        assertEquals("H06Separators", context.get("H06+C1+STP").getString("ctx:parent"));

        // the IT-controlled conveyor is split at its central stop
        assertEquals("H06+C2+M01,H06+C2+STP,H06+C2+SWOUT,H06+C2_2", context.get("H06+C2").getString("ctx:children"));
        // The split-off part takes the mapping's C2b in upper case, C2B. It holds the entrance
        // switch SW3 at X 10, while the exit switch at X 0 stays with C2. CS2 sits at X 5, between
        // the two.
        assertEquals("H06+C2B+SWIN,H06+C2B_1", context.get("H06+C2B").getString("ctx:children"));

        // Bus distributor and emergency stop components go to system-level groups named after
        // their subtype.
        assertEquals("H06BusDistributors", context.get("BD1").getString("ctx:parent"));
        assertEquals("H06EmergencyDevices", context.get("ES1").getString("ctx:parent"));
        // ST1 with MFS name H06+WS+L1 and switch SW4 named H06+L1 are grouped as H06+L1. The
        // station becomes STA and the switch SWIN.
        assertEquals("PouchLoadingStationGroup", context.get("H06+L1").getType());
        assertEquals("H06+L1+STA,H06+L1+SWIN", context.get("H06+L1").getString("ctx:children"));
        // station L10 keeps its own switch
        assertEquals("H06+L10+STA,H06+L10+SWOUT", context.get("H06+L10").getString("ctx:children"));
        // System children are sorted by name. CONV3, whose function group no mapping names, is not
        // among them.
        assertEquals("H06+C1,H06+C2,H06+C2B,H06+L1,H06+L10,H06BusDistributors,H06EmergencyDevices,H06Separators",
                context.get("H06").getString("ctx:children"));
        // mappings left at the root are dropped
        assertNull(context.get("MAP3"));
    }

    @Test
    void j8SvgWithTheOcsRenderers() throws Exception {
        // Scale 0.1 and three OCS renderers. Entities none of them draws are expected to fall back
        // to dots.
        SvgRendererGenerator generator = new SvgRendererGenerator().setScale(0.1)
                .addRenderer(new OcsAcadExportCollector.StationRenderer())
                .addRenderer(new OcsAcadExportCollector.AccumulationConveyorRenderer())
                .addRenderer(new OcsAcadExportCollector.CirculationConveyorRenderer());
        generator.addPredecessor(collector(ACAD));
        // The out folder does not exist yet, so the generator has to create it to write the
        // drawing.
        File svg = dir.resolve("out/drawing.svg").toFile();
        generator.setDataSink(svg);
        generator.process();

        Document document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(svg);
        assertEquals("svg", document.getDocumentElement().getTagName());
        String text = Files.readString(svg.toPath());
        // station and dummy typical by the station renderer, motor lines in orange, fallback dots
        assertTrue(text.contains(">MD_TYPICAL<"));
        assertTrue(text.contains("fill:darkgray"));
        assertTrue(text.contains("stroke:orange;stroke-width:2"));
        assertTrue(text.contains("fill:lightblue"));
        // Rearranged, circles plus rectangles must equal the context size plus 4.
        assertEquals(generator.getContext().size() + 2, document.getElementsByTagName("circle").getLength()
                + document.getElementsByTagName("rect").getLength() - 2);
    }
}
