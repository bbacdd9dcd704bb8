/*
 * Runs the SCAD and PCAD layout collectors end to end and checks what they produce. Helper methods
 * build a Layout XML string from Element fragments, and TestFiles writes it into the JUnit temp
 * directory. A collector then gets the file from the factory or from setDataSource, runs
 * process(), and the test reads the resulting XTContext by entity id and attribute key. Three
 * tests share the PCAD_LAYOUT fixture and vary it with String.replace to add an unknown tag or a
 * non-numeric position.
 */
package com.raltaro.crosstalk.core.element;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raltaro.crosstalk.TestFiles;
import com.raltaro.crosstalk.core.element.acad.pcad.PcadXmlExportDomCollector;
import com.raltaro.crosstalk.core.element.scad.PcadXmlExportCollector;
import com.raltaro.crosstalk.core.element.scad.PcadXmlExportCollector.NetProtocol;
import com.raltaro.crosstalk.core.element.scad.ScadXmlExportCollector;
import com.raltaro.crosstalk.core.element.scad.handlers.AcadUtil;
import com.raltaro.crosstalk.core.element.scad.handlers.AcadUtil.RotationType;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.crosstalk.core.context.XTContext;
import org.crosstalk.core.context.entity.XTEntity;
import org.crosstalk.core.exception.XTProcessingException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * J1 to J3: the SCAD and PCAD layout collectors.
 */
class XmlLayoutTest {

    /**
     * JUnit injects a fresh directory for each test method, so tests that write the same file
     * name, such as pcad.xml, do not see each other's files.
     */
    @TempDir
    Path dir;

    private static String element(String body) {
        return "    <Element>\n" + body + "    </Element>\n";
    }

    /**
     * Every layout gets the same Layout and Elements header with a fixed file-name and
     * generation-time; only the Element list changes.
     */
    private static String layout(String elements) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<Layout schema-version=\"1.0\">\n"
                + "  <Elements file-name=\"F01.dwg\" generation-time=\"2026-12-01\">\n" + elements
                + "  </Elements>\n</Layout>\n";
    }

    /**
     * PositionY is always "250,5" with a decimal comma, and the tests expect it back as -250.5, so
     * the collector is expected to accept the comma and to negate Y.
     */
    private static String scadElement(String blockType, String name, String x, String extra) {
        return element("<BlockType>" + blockType + "</BlockType><Name>" + name + "</Name><PositionX>" + x
                + "</PositionX><PositionY>250,5</PositionY><PositionZ>0</PositionZ>" + extra);
    }

    /**
     * The first two conveyors share the base name C0101FT001, the second with a ".2" suffix. Their
     * rotations are given as 90 and 1.5708, which are the same angle in degrees and in radians.
     * The signal elements point at their parent through Name and carry a BMK, and the last one has
     * a BMK that does not begin with 004.
     */
    private static final String SCAD_LAYOUT = layout(
            scadElement("SCAD_Rollenfoerderer", "C0101FT001", "1000", "<Rotation>90</Rotation><Length>1500</Length>"
                    + "<Width>800</Width><Places>2</Places><Speed>0,5</Speed><Direction>LEFT</Direction>")
            + scadElement("SCAD_Rollenfoerderer", "C0101FT001.2", "2000", "<Rotation>1.5708</Rotation>"
                    + "<Length>1800</Length><Width>900</Width><Places>3</Places><Speed>0,8</Speed><Direction>RIGHT</Direction>")
            + scadElement("SCAD_Pult", "C0101", "500", "<Rotation>45</Rotation><Length>600</Length><Width>400</Width>")
            + scadElement("SCAD_Pult", "C0101.2", "500", "<Rotation>45</Rotation><Length>300</Length><Width>200</Width>")
            + scadElement("SCAD_Signalgeber_FormStoffGehause_A", "C0101FT001", "1100", "<BMK>001SN01</BMK>")
            + scadElement("SCAD_Signalgeber_Tuerkontaktschalter_A", "C0101FT001", "1200", "<BMK>+001T01</BMK>")
            + scadElement("SCAD_Signalgeber_Muting_A", "C0101FT003", "1300", "<BMK>003LG01</BMK>")
            + scadElement("SCAD_Signalgeber_Zutrittpult_B", "C0101FT002", "3100", "<BMK>+002</BMK>")
            + scadElement("SCAD_Signalgeber_FormStoffGehause_A", "C0101FT004", "4000",
                    "<Length>700</Length><Width>500</Width><BMK>999SN01</BMK>"));

    @Test
    void j1ScadLayoutThroughTheFactory() throws Exception {
        File file = TestFiles.text(dir, "F01.xml", SCAD_LAYOUT);
        ScadXmlExportCollector collector = SSNElementFactory.getInstance().createSCADXMLLayoutCollector(file);
        collector.process();
        XTContext context = collector.getContext();

        // "C0101FT001.2" joins "C0101FT001"; the larger element's placement wins.
        XTEntity conveyor = context.get("C0101FT001");
        // The places (3), speed (0,8 read as 0.8) and posX (2000) come from the second, larger
        // element (1800 by 900 against 1500 by 800). The direction stays LEFT even though that
        // element says RIGHT, so not every attribute follows the larger one.
        assertEquals("Conveyor", conveyor.getType());
        assertEquals(3, conveyor.getInteger("mfp:places"));
        assertEquals(0.8, conveyor.getDouble("mfp:conveyorSpeed"));
        assertEquals(2000.0, conveyor.getDouble("geo:posX"));
        assertEquals(-250.5, conveyor.getDouble("geo:posY"));
        // Both conveyor elements give 90 degrees, so this check does not show which of them
        // supplied the rotation.
        assertEquals(90.0, conveyor.getDouble("geo:rotation"));
        assertEquals("LEFT", conveyor.getString("mfp:movementDirection"));
        // BMK "001SN01" and "+001T01" both become "C01+…" ids, with "C01" being the first three
        // characters of the Name. A BMK that already starts with "+" does not get a second one.
        assertEquals("C01+001SN01,C01+001T01", conveyor.getString("ctx:children"));

        // The SCAD_Pult named C0101 becomes id C01+P01 with rotation 0, even though its element
        // says 45. The emergency stop created for it keeps the 45.
        XTEntity panel = context.get("C01+P01");
        assertEquals("Panel", panel.getType());
        assertEquals(0.0, panel.getDouble("geo:rotation"));
        // the repeated, smaller panel joins it
        assertEquals(600.0, panel.getDouble("geo:length"));
        XTEntity panelStop = context.get("C01+P01SN01");
        assertEquals("EmergencyStop", panelStop.getSubtype());
        assertEquals(1435.0, panelStop.getDouble("geo:posX"));
        assertEquals(45.0, panelStop.getDouble("geo:rotation"));
        assertEquals("C01+P01SN01", panel.getString("ctx:children"));

        // Here the functional point number "001" is read as the integer 1; the PCAD test below
        // expects the string "001" instead.
        assertEquals("EmergencyStop", context.get("C01+001SN01").getSubtype());
        assertEquals(1, context.get("C01+001SN01").getInteger("mfp:functionalPointNumber"));
        assertEquals("AccessDoor", context.get("C01+001T01").getSubtype());
        assertEquals("LightGrid", context.get("C01+003LG01").getSubtype());
        assertEquals("C0101FT003", context.get("C01+003LG01").getString("ctx:parent"));

        // A Zutrittpult element with BMK "+002" becomes a SecurityPanel whose two children, SN01
        // and S02, come from no element in the layout.
        XTEntity securityPanel = context.get("C01+002");
        assertEquals("SecurityPanel", securityPanel.getSubtype());
        assertEquals("C01+002SN01,C01+002S02", securityPanel.getString("ctx:children"));
        assertEquals("KeySwitch", context.get("C01+002S02").getSubtype());
        assertEquals("C01+002", context.get("C01+002SN01").getString("ctx:parent"));
        // the parent that no element described is created as a bare conveyor
        assertEquals("C01+002", context.get("C0101FT002").getString("ctx:children"));

        // a BMK that does not start with the unit number leaves the element a conveyor
        assertEquals("Conveyor", context.get("C0101FT004").getType());
        // The length 700 is taken from that element's own Length tag.
        assertEquals(700.0, context.get("C0101FT004").getDouble("geo:length"));
    }

    @Test
    void scadRotationsAndFolders() throws Exception {
        // The expected values are truncated, not rounded. 3.14159 rad is 179.9998°, which gives
        // 179, and that shows AUTO treats it as radians. AUTO reads "-90" as degrees and brings it
        // into 0..359, giving 270; as radians it would land near 243. DEGREES accepts the comma in
        // "450,0" and wraps 450 to 90. RADIANS turns 1 into 57.2958, which gives 57.
        assertEquals(179, AcadUtil.convertToDegrees(RotationType.AUTO, "3.14159"));
        assertEquals(270, AcadUtil.convertToDegrees(RotationType.AUTO, "-90"));
        assertEquals(90, AcadUtil.convertToDegrees(RotationType.DEGREES, "450,0"));
        assertEquals(57, AcadUtil.convertToDegrees(RotationType.RADIANS, "1"));

        // a folder is read file by file into one context; other suffixes are skipped
        Path folder = Files.createDirectory(dir.resolve("layouts"));
        TestFiles.text(folder, "a.xml", layout(scadElement("SCAD_Band", "C0101FT001", "0",
                "<Rotation>2</Rotation><Length>100</Length><Width>50</Width>")));
        TestFiles.text(folder, "b.xml", layout(scadElement("SCAD_Band", "C0101FT005", "0",
                "<Rotation>1</Rotation><Length>100</Length><Width>50</Width>")));
        // Without this suffix check, c.txt, which has no Rotation, Length or Width, would add
        // C0101FT006 to the result.
        TestFiles.text(folder, "c.txt", layout(scadElement("SCAD_Band", "C0101FT006", "0", "")));
        ScadXmlExportCollector collector = SSNElementFactory.getInstance().createSCADXMLLayoutCollector(folder.toFile());
        collector.process();
        // The ids are sorted so that the check does not depend on the order in which the directory
        // listing returns a.xml and b.xml.
        assertEquals(List.of("C0101FT001", "C0101FT005"),
                collector.getContext().getAll().stream().map(XTEntity::getId).sorted().toList());

        // setDataSource swaps the folder for a single file. Truncated XML must surface as
        // XTProcessingException, not as a raw parser exception.
        collector.setDataSource(TestFiles.text(dir, "broken.xml", "<Layout><Elements>"));
        assertThrows(XTProcessingException.class, collector::process);
    }

    /**
     * Area carries the id the entity is expected to get, and Name carries the block name. Rotation
     * is fixed at 0 unless a caller replaces it afterwards.
     */
    private static String pcadElement(String blockType, String name, String area, String x, String y, String z,
            String extra) {
        return element("<BlockType>" + blockType + "</BlockType><Name>" + name + "</Name><Area>" + area
                + "</Area><PositionX>" + x + "</PositionX><PositionY>" + y + "</PositionY><PositionZ>" + z
                + "</PositionZ><Rotation>0</Rotation>" + extra);
    }

    /**
     * The name ends in 60 when the second path point starts at x 3400 and in 30 otherwise. The
     * first additional point sits half a unit from the element's own x at y 2000, z 500.
     */
    private static String curve(String area, String x, String secondPoint) {
        return pcadElement("Rollenkurve (RKU)", "_RKU_X_RT05_" + (secondPoint.startsWith("(3400") ? "60" : "30"), area, x,
                "2000", "500", "<AdditionalBlockWithLines><AdditionalPoint>(" + x + ".5,2000.0,500.0)</AdditionalPoint>"
                        + "<AdditionalPoint>" + secondPoint + "</AdditionalPoint></AdditionalBlockWithLines>");
    }

    /**
     * Two fixtures with areas GRZ_K15201FT001_A and _B are expected to merge into typical
     * K15201FT001. K05001FT009 has an empty Width. K15201FT004 is rotated to 90 by replace. The
     * two STATION elements carry routing attributes.
     */
    static final String PCAD_LAYOUT = layout(
            pcadElement("Rollenbahn (RB)", "_RB_L1000", "GRZ_K15201FT001_A", "1000", "2000", "500",
                    "<Length>1000</Length><Width>600</Width><Places>1,8</Places>")
            + pcadElement("Rollenbahn (RB)", "_RB_L1000", "GRZ_K15201FT001_B", "2000", "2000", "500",
                    "<Length>1000</Length><Width>600</Width>")
            + pcadElement("Sensor", "EL_Scanner", "K15201FT001", "1500", "2100", "500",
                    "<Attributes><BMK_SC1_1>-001D001</BMK_SC1_1></Attributes>")
            + pcadElement("Taster", "EL_Nothalt", "K15201FT001", "1600", "2100", "500",
                    "<Attributes><BMK_NOTHALT_1>+001SN01</BMK_NOTHALT_1></Attributes>")
            + pcadElement("Sensor", "EL_Verteiler", "K15201FT001", "1700", "2100", "500",
                    "<Attributes><BMK_1>+001G01</BMK_1></Attributes>")
            + pcadElement("Schaltkasten", "_EL_Schaltkasten_X", "K15201FT001", "300", "400", "0",
                    "<Attributes><BMK_1>-P02</BMK_1></Attributes>")
            + pcadElement("Schaltkasten", "_EL_Schaltkasten_Pultsteher_1_+_Bedienpult-+", "K15201X", "300", "400", "0",
                    "<Attributes><BMK_1>P01</BMK_1></Attributes>")
            + curve("K15201FT002", "3000", "(3400.0,2600.0,500.0)")
            + curve("K15201FT003", "5000", "(5400.0,1400.0,500.0)")
            + pcadElement("PTT", "PTT_AREA", "C4001PTT001", "0", "0", "0", "<Length>5000</Length><Width>5000</Width>")
            + pcadElement("Rollenbahn (RB)", "_RB_L1000", "K05001FT001", "0", "0", "2500", "<Length>900</Length><Width>600</Width>")
            + pcadElement("Rollenbahn (RB)", "_RB_X", "K05001FT009", "0", "0", "0", "<Length>900</Length><Width></Width>")
            + pcadElement("Rollenbahn (RB)", "_RB_X", "K15201FT004", "0", "0", "0", "<Length>1000</Length><Width>600</Width>")
                    .replace("<Rotation>0</Rotation>", "<Rotation>90</Rotation>")
            + pcadElement("Layoutteile", "STATION", "K15201FT001", "0", "0", "0",
                    "<Attributes><DUMMY_STATBEZPEEM>A01+ST1/1</DUMMY_STATBEZPEEM><DUMMY_TGT1BEZPEEM>T-12</DUMMY_TGT1BEZPEEM>"
                    + "<DUMMY_TGT2BEZPEEM>T-13</DUMMY_TGT2BEZPEEM></Attributes>")
            + pcadElement("Layoutteile", "STATION", "K15201FT002", "0", "0", "0",
                    "<Attributes><DUMMY_STATBEZSSI>S2</DUMMY_STATBEZSSI></Attributes>"));

    @Test
    void j2PcadSaxWithValidation() throws Exception {
        PcadXmlExportCollector collector = new PcadXmlExportCollector();
        collector.setDataSource(TestFiles.text(dir, "pcad.xml", PCAD_LAYOUT));
        // Levels are given as a comma-separated list with a space after the comma; the expected
        // levels show the space is accepted.
        collector.setLevels("1000, 3000");
        collector.process();
        XTContext context = collector.getContext();

        // the typical covers both fixtures, which become numbered subelements
        XTEntity typical = context.get("K15201FT001");
        assertEquals("Typical", typical.getType());
        // The two 1000-long fixtures start at x 1000 and x 2000, so together they cover 1000 to
        // 3000: length 2000, starting at posX 1000.
        assertEquals(2000.0, typical.getDouble("geo:length"));
        assertEquals(1000.0, typical.getDouble("geo:posX"));
        // The expected numbering follows document order: the two fixtures first, then the scanner,
        // the emergency stop and the distributor.
        assertEquals("K15201FT001_1,K15201FT001_2,K15201FT001_3,K15201FT001_4,K15201FT001_5",
                typical.getString("ctx:children"));
        assertEquals("Subelement", context.get("K15201FT001_2").getType());
        assertEquals("Rollenbahn (RB)", context.get("K15201FT001_2").getSubtype());
        // Places "1,8" is expected as the integer 2.
        assertEquals(2, context.get("K15201FT001_1").getInteger("mfp:places"));
        XTEntity scanner = context.get("K15201FT001_3");
        assertEquals("Scanner", scanner.getSubtype());
        // The input BMK is "-001D001", but the expected short name is "+001D002", so the collector
        // rewrites both the sign and the trailing number.
        assertEquals("+001D002", scanner.getShortName());
        assertEquals("001", scanner.getString("mfp:functionalPointNumber"));
        // No Length is given for the scanner; the expected 40 comes from the collector itself.
        assertEquals(40.0, scanner.getDouble("geo:length"));
        assertEquals("EmergencyStop", context.get("K15201FT001_4").getSubtype());
        assertEquals("BusDistributor", context.get("K15201FT001_5").getSubtype());
        // system 152 ends in 52, so AUTO gives PCX; levels put z 500 on 0 and z 2500 on 1
        assertEquals("PCX", typical.getString("net:protocol"));
        assertEquals(0, typical.getInteger("geo:level"));
        assertEquals(1, context.get("K05001FT001").getInteger("geo:level"));
        // a fixture turned by 90 degrees lies across: its typical is 600 along x and 1000 along y
        assertEquals(List.of(600.0, 1000.0),
                List.of(context.get("K15201FT004").getDouble("geo:length"), context.get("K15201FT004").getDouble("geo:width")));
        // System 050 ends in 50, and AUTO assigns no protocol to it.
        assertFalse(context.get("K05001FT001").has("net:protocol"));

        assertEquals("Panel", context.get("K152+P01").getType());
        assertEquals("K152+P01SN01", context.get("K152+P01").getString("ctx:children"));
        // The panel's y of 400 is negated, as it is for every other position.
        assertEquals(-400.0, context.get("K152+P01SN01").getDouble("geo:posY"));
        assertEquals("PTT", context.get("C4001PTT001").getSubtype());

        // curve sign from the path, size from the angle
        assertEquals(-60, context.get("K15201FT002").getInteger("geo:curveAngle"));
        assertEquals(600.0, context.get("K15201FT002").getDouble("geo:length"));
        assertEquals(30, context.get("K15201FT003").getInteger("geo:curveAngle"));
        assertEquals(425.0, context.get("K15201FT003").getDouble("geo:length"));

        // routing information reaches the typical; incomplete geometry is ignored
        assertEquals("A01+ST1", typical.getString("mfp:mfsNames"));
        assertEquals("T-12,T-13", typical.getString("mfp:routingPeemTargets"));
        // The element with an empty Width is left out of the context but is still reported through
        // getIgnoredEntities.
        assertFalse(context.has("K05001FT009"));
        assertTrue(collector.getIgnoredEntities().stream().anyMatch(e -> "K05001FT009".equals(e.getId())));
    }

    @Test
    void pcadProtocolNameFilterAndValidation() throws Exception {
        // setProtocol returns the collector, so it can be chained. SDXP is then set even on
        // K05001FT001, which AUTO left without a protocol.
        PcadXmlExportCollector collector = new PcadXmlExportCollector().setProtocol(NetProtocol.SDXP);
        collector.setDataSource(TestFiles.text(dir, "pcad.xml", PCAD_LAYOUT));
        // The filter is a regular expression on the entity name, and every entity that remains
        // must match it.
        collector.setNameFilter("K05001.*");
        collector.process();
        assertEquals("SDXP", collector.getContext().get("K05001FT001").getString("net:protocol"));
        assertTrue(collector.getContext().getAll().stream().allMatch(e -> e.getName().startsWith("K05001")));

        // No setValidate call is made here, yet the unknown Colour tag fails, so the SAX collector
        // validates by default. The empty context afterwards shows nothing from a failed run is
        // kept.
        PcadXmlExportCollector unknownTag = new PcadXmlExportCollector();
        unknownTag.setDataSource(TestFiles.text(dir, "unknown.xml",
                PCAD_LAYOUT.replace("<Places>1,8</Places>", "<Colour>red</Colour>")));
        assertThrows(XTProcessingException.class, unknownTag::process);
        assertEquals(0, unknownTag.getContext().size());

        PcadXmlExportCollector badNumber = new PcadXmlExportCollector();
        badNumber.setDataSource(TestFiles.text(dir, "number.xml",
                PCAD_LAYOUT.replace("<PositionX>1000</PositionX>", "<PositionX>x</PositionX>")));
        assertThrows(XTProcessingException.class, badNumber::process);
        // With validation off, the non-numeric PositionX still fails, so the number check is not
        // only part of validation.
        badNumber.setValidate(false);
        assertThrows(XTProcessingException.class, badNumber::process);
    }

    @Test
    void j3PcadDomSizesTypicalsFromTheirChildren() throws Exception {
        File file = TestFiles.text(dir, "pcad.xml", PCAD_LAYOUT);
        PcadXmlExportDomCollector collector = new PcadXmlExportDomCollector();
        collector.setDataSource(file);
        collector.setValidate(true);
        collector.process();
        XTContext context = collector.getContext();

        XTEntity typical = context.get("K15201FT001");
        assertEquals(2000.0, typical.getDouble("geo:length"));
        assertEquals(600.0, typical.getDouble("geo:width"));
        // The DOM collector negates y as well: 2000 becomes -2000.
        assertEquals(-2000.0, typical.getDouble("geo:posY"));
        assertEquals("Scanner", context.get("K15201FT001_3").getSubtype());
        assertEquals("+001D002", context.get("K15201FT001_3").getShortName());
        assertEquals("EmergencyStop", context.get("K15201FT001_4").getSubtype());
        assertEquals("BusDistributor", context.get("K15201FT001_5").getSubtype());
        assertEquals("K15201FT001", context.get("K15201FT001_5").getString("ctx:parent"));
        assertEquals(-60, context.get("K15201FT002").getInteger("geo:curveAngle"));
        // Schaltkasten BMK "-P02" gives id K152+P02 with short name "+P02"; the leading minus
        // becomes a plus.
        assertEquals("Panel", context.get("K152+P02").getType());
        assertEquals("+P02", context.get("K152+P02").getShortName());
        assertEquals(-400.0, context.get("K152+P02").getDouble("geo:posY"));
        // no complete geometry, no routing typical
        assertFalse(context.has("K05001FT009"));

        PcadXmlExportDomCollector filtered = new PcadXmlExportDomCollector();
        filtered.setDataSource(file);
        filtered.setNameFilter("K05001.*");
        filtered.process();
        assertEquals(2, filtered.getContext().size());

        PcadXmlExportDomCollector invalid = new PcadXmlExportDomCollector();
        // The unknown tag is given as an empty element this time, and validation is switched on
        // explicitly.
        invalid.setDataSource(TestFiles.text(dir, "unknown.xml", PCAD_LAYOUT.replace("<Places>1,8</Places>", "<Colour/>")));
        invalid.setValidate(true);
        assertThrows(XTProcessingException.class, invalid::process);
    }
}
