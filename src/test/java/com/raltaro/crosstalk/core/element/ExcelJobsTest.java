/*
 * Builds workbooks in a temporary folder, runs the Excel collectors and generators on them, and
 * checks the entities they collect and the sheets they write. The IFSOC list, the ExcelContext
 * files and the read-back step check round trips: what a generator writes is read again by the
 * matching collector. Generators get their input from an in-memory collector that copies prepared
 * entities, so no source file is needed. The last test exercises ExcelUtil's cell reading and
 * writing, its folder creation and its CSV conversion on its own.
 */
package com.raltaro.crosstalk.core.element;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raltaro.crosstalk.TestFiles;
import com.raltaro.crosstalk.core.element.cstool.excel.bin.CsToolBinExcelCollector;
import com.raltaro.crosstalk.core.element.excel.ExcelContextCollector;
import com.raltaro.crosstalk.core.element.excel.ExcelContextGenerator;
import com.raltaro.crosstalk.core.element.ifsoc.excel.IFSOCExcelListCollector;
import com.raltaro.crosstalk.core.element.ifsoc.excel.IFSOCExcelListGenerator;
import com.raltaro.crosstalk.core.element.ifsoc.excel.bin.IfsocBinExcelCollector;
import com.raltaro.crosstalk.core.element.si.conveyorlist.ConveyorListCollector;
import com.raltaro.crosstalk.core.element.si.procupa.ProCuPaCollector;
import com.raltaro.crosstalk.utility.ExcelUtil;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.crosstalk.core.context.XTContext;
import org.crosstalk.core.context.XTContextImpl;
import org.crosstalk.core.context.entity.XTEntity;
import org.crosstalk.core.context.entity.XTEntityImpl;
import org.crosstalk.core.element.base.ProcessingElement;
import org.crosstalk.core.exception.XTProcessingException;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * J9 to J15 and J22: the Excel collectors and generators, and ExcelUtil.
 */
class ExcelJobsTest {

    /**
     * JUnit supplies a new temporary folder per test, and every generated workbook is written
     * there.
     */
    @TempDir
    Path dir;

    /**
     * Data rows begin at index 3 after two header rows and a blank row. The columns hold MFS name,
     * system, panel, type and number, then places from index 6 to 8, and after that telegram names
     * paired with timings and a remark. Per the expected ids, the row with a numeric MFS name and
     * the row with no system yield nothing. Numeric panel 1 and number 2 on sheet F02 become
     * F0201CV002.
     */
    private File ifsocList(String name) throws Exception {
        return TestFiles.workbook(dir, name, "F01", new Object[][] {
                { null, "MFS Name", "Mechanical Name" },
                { null, null, "CS", "CD", "CT", "CU" },
                {},
                { null, "A01+S1", "F01", "03", "CV", "005", 1, 5, 2, "SRC", "ANN", "10", "DST", "20", "INF", "30", "EXC", "40", "remark" },
                { null, "A01+S2", "F01", "03", "CV", "007", 1, 7, 0, null, "ANN" },
                { null, "A011X", "F01", "03", "CV", "011" },
                { null, null, "F01", "04", "RT", 1 },
                { null, 123, "F01", "03", "CV", "009" },
                { null, "A01+S3", null, "03", "CV", "010" } },
                "F02", new Object[][] { { null, "B02+X", "F02", 1, "CV", 2 } });
    }

    /** A collector that hands the given entities on. */
    static ProcessingElement feeding(XTContext input) {
        // Overriding collect copies the given entities into the collector's own context. A
        // generator that takes this as its predecessor sees them as collected input.
        return new ExcelContextCollector() {
            private static final long serialVersionUID = 1L;

            @Override
            public void collect() {
                input.streamAll().forEach(getContext()::add);
            }
        };
    }

    /**
     * Ids are sorted so that a comparison does not depend on the order of the context.
     */
    private static List<String> ids(XTContext context) {
        return context.getAll().stream().map(XTEntity::getId).sorted().collect(Collectors.toList());
    }

    /**
     * Generated sheets start their data at row index 4. The null default makes an empty cell come
     * back as null, which is why one expected column below contains null.
     */
    private static List<String> column(Sheet sheet, int column) {
        List<String> values = new ArrayList<>();
        for (int i = 4; i <= sheet.getLastRowNum(); i++) {
            values.add(ExcelUtil.getCellValueAsString(sheet.getRow(i), column, null));
        }
        return values;
    }

    @Test
    void j9AndJ10IfsocListInAndOutThroughTheFactory() throws Exception {
        SSNElementFactory factory = SSNElementFactory.getInstance();
        IFSOCExcelListCollector collector = factory.createIFSOCExcelListCollector(ifsocList("ifsoc.xlsx"));
        File out = dir.resolve("out.xls").toFile();
        IFSOCExcelListGenerator generator = factory.createIFSOCExcelListGenerator(collector, out);
        // Separate systems add one sheet per system (F01, F02). A grouping prefix of 4 adds one
        // sheet per first four characters of the MFS name (A01+, A011, B02+), and F0104RT001 has
        // no MFS name, so it joins no group.
        generator.setSeparateSystems(true);
        generator.setGroupingPrefixLength(4);
        generator.process();

        XTContext context = collector.getContext();
        assertEquals(List.of("F0103CV005", "F0103CV007", "F0103CV011", "F0104RT001", "F0201CV002"), ids(context));
        XTEntity first = context.get("F0103CV005");
        assertEquals("PALLET", first.getString("tu:types"));
        assertEquals("A01+S1", first.getString("mfp:mfsNames"));
        assertEquals(2, first.getInteger("mfp:placeNumber"));
        assertEquals("SRC", first.getString("mfp:telegramSource"));
        assertEquals("10", first.getString("mfp:telegramAnnouncementTiming"));
        assertEquals("EXC", first.getString("mfp:telegramException"));
        assertEquals("remark", first.getString("mfp:ifsocRemarks"));
        assertFalse(context.get("F0103CV007").has("mfp:placeNumber"));
        assertFalse(context.get("F0104RT001").has("mfp:mfsNames"));

        try (Workbook workbook = ExcelUtil.readWorkbook(out)) {
            List<String> sheets = new ArrayList<>();
            workbook.forEach(sheet -> sheets.add(sheet.getSheetName()));
            assertEquals(List.of("All MFPs", "F01", "F02", "A01+", "A011", "B02+"), sheets);
            Sheet all = workbook.getSheet("All MFPs");
            assertEquals("MFS Name", ExcelUtil.getCellValueAsString(all.getRow(1), 1, null));
            assertEquals(Arrays.asList("A01+S1", "A01+S2", "A011X", null, "B02+X"), column(all, 1));
            assertEquals(List.of("F01", "F01", "F01", "F01", "F02"), column(all, 2));
            assertEquals(List.of("005", "007", "011", "001", "002"), column(all, 5));
            // The number column must be a text cell so that leading zeros such as "005" survive
            // being written and read back.
            assertEquals(CellType.STRING, all.getRow(4).getCell(5).getCellTypeEnum());
            assertEquals(List.of("A01+S1", "A01+S2"), column(workbook.getSheet("A01+"), 1));
            assertEquals(List.of("B02+X"), column(workbook.getSheet("F02"), 1));
        }

        // the written list reads back to the same conveyors
        IFSOCExcelListCollector again = factory.createIFSOCExcelListCollector(out);
        again.process();
        assertEquals(ids(context), ids(again.getContext()));
        // CV007 had no source telegram but did have "ANN" in the input, so this checks that a
        // partly filled telegram row survives the trip.
        assertEquals("ANN", again.getContext().get("F0103CV007").getString("mfp:telegramAnnouncement"));
    }

    @Test
    void ifsocGeneratorSortsByNumbersOrNames() throws Exception {
        XTContext input = new XTContextImpl().addAll(new XTEntity[] {
                new XTEntityImpl("F0201CV001", "Conveyor").set("mfp:mechanicalName", "F0201CV001").set("mfp:mfsNames", "A1"),
                new XTEntityImpl("F0103CV009", "Conveyor").set("mfp:mechanicalName", "F0103CV009").set("mfp:mfsNames", "A3"),
                new XTEntityImpl("F0199CV002", "Conveyor").set("mfp:mechanicalName", "F0199CV002").set("mfp:mfsNames", "A2"),
                new XTEntityImpl("F01", "Panel").set("mfp:mechanicalName", "F01") });
        // Both sort modes run on the same input. Sorting by numbers orders by system and then
        // conveyor number regardless of panel (F01: 002, 009; F02: 001). Otherwise rows follow the
        // full mechanical name (F0103…, F0199…, F0201…). The F01 panel entity writes no row.
        for (boolean byNumbers : new boolean[] { true, false }) {
            IFSOCExcelListGenerator generator = new IFSOCExcelListGenerator();
            generator.addPredecessor(feeding(input));
            generator.setSortByConveyorNumbers(byNumbers);
            generator.setGroupingPrefixLength(1);
            File out = dir.resolve("sorted" + byNumbers + ".xlsx").toFile();
            generator.setDataSink(out);
            generator.process();
            try (Workbook workbook = ExcelUtil.readWorkbook(out)) {
                assertEquals(byNumbers ? List.of("002", "009", "001") : List.of("009", "002", "001"),
                        column(workbook.getSheet("All MFPs"), 5));
                assertEquals(byNumbers ? List.of("A2", "A3", "A1") : List.of("A1", "A2", "A3"),
                        column(workbook.getSheet("A"), 1));
            }
        }
    }

    /**
     * Per the expected ids, type FT gives typical K1201FT005. Types starting with "+" or "="
     * become devices named with the system, and "=XY" is stored as K1200+XY with mechanical name
     * K12+XY. A row with no type, the FAST and K1234 systems, and +006G01, which has no typical
     * 006, add nothing. In the FP list, the sheet suffix H01 is prefixed to the MFS name, and the
     * panel-2 row matches no typical.
     */
    private File bcs(String name) throws Exception {
        return TestFiles.workbook(dir, name, "1.ET_Info", new Object[][] {
                { "System", "Panel", "FP", "Type", "Typical" },
                { "K12", "01", "005", "FT", "17.0" },
                { "K12", "00", "950", "+P01", "3" },
                { "K12", "00", "951", "+005BV01", "4" },
                { "K12", "00", "952", "+006G01", "4" },
                { "K12", "00", "953", "+S01", "5" },
                { "K12", "00", "954", "=XY", "6" },
                { "K12", "00", "955" },
                { "FAST", "00", "956", "+P02" },
                { "K1234", "01", "001", "FT" } },
                "TT13_FPList_H01", new Object[][] {
                { "System", "Panel", "Type", "FP", null, null, null, null, "MFS Name" },
                { "K12", 1, "FT", 5, null, null, null, null, "+SRC" },
                { "K12", 2, "FT", 5, null, null, null, null, "+LOST" } });
    }

    @Test
    void j11IfsocBcsExcel() throws Exception {
        IfsocBinExcelCollector collector = new IfsocBinExcelCollector().setTuType("CASE");
        collector.setDataSource(bcs("bcs.xlsx"));
        collector.process();
        XTContext context = collector.getContext();

        assertEquals(List.of("K12+005BV01", "K12+P01", "K1200+S01", "K1200+XY", "K1201FT005"), ids(context));
        XTEntity typical = context.get("K1201FT005");
        assertEquals("Typical", typical.getType());
        assertEquals("CASE", typical.getString("tu:types"));
        // The typical id "17.0" from the cell is expected back as "17".
        assertEquals("17", typical.getString("mfp:typicalId"));
        assertEquals("H01+SRC", typical.getString("mfp:mfsNames"));
        assertEquals("K12+005BV01", typical.getString("ctx:children"));
        assertEquals("BusDistributor", context.get("K12+005BV01").getSubtype());
        assertEquals("K1201FT005", context.get("K12+005BV01").getString("ctx:parent"));
        assertEquals("Panel", context.get("K12+P01").getType());
        assertEquals("950", context.get("K12+P01").getString("mfp:functionalPointNumber"));
        assertEquals("ControlCabinet", context.get("K1200+S01").getSubtype());
        assertEquals("K12+XY", context.get("K1200+XY").getString("mfp:mechanicalName"));

        // A workbook that lacks the expected sheets must fail with XTProcessingException rather
        // than yield an empty context.
        IfsocBinExcelCollector missing = new IfsocBinExcelCollector();
        missing.setDataSource(TestFiles.workbook(dir, "none.xlsx", "Other", new Object[][] { { "x" } }));
        assertThrows(XTProcessingException.class, missing::process);
    }

    /**
     * FE-Liste lists the functional points. In VISU-Sonder, values sit in every other column,
     * keyed by FP number and place. The row with FP "X" and the FP 12 row have no matching
     * typical.
     */
    private File conveyorList(String name) throws Exception {
        return TestFiles.workbook(dir, name, "FE-Liste", new Object[][] {
                { "Nr", "System", "Panel", "FP", "Type", "TypicalId", "TypicalName" },
                { 1, "K12", "01", "005", "FT", "17.0", "Rollenbahn" },
                { 2, "K12", "01", "007", "DT", "18.0", "Drehtisch" },
                { 3, "K12", "00", "950", "+P01", "3.0", "Pult" },
                { 4, "K12", "00", "951", "+005G01", "4.0", "Verteiler" } },
                "VISU-Sonder", new Object[][] {
                { "FP", "Place", null, "Scanner", null, "Tracking", null, "WaitOrder", null, "WaitTU", null, "WrongVPE", null,
                        "Scale", null, "EStop", null, "OpStop", null, "Door", null, "PTT", null, "Comment" },
                { 5, 1, null, "+005D001,005D004", null, "T1", null, "x", null, "y", null, null, null, "W1,W2", null, "005SN01",
                        null, null, null, "005T01", null, "P1", null, "note, more" },
                { 5, 2, null, null, null, null, null, "x", null, null, null, null, null, null, null, null, null, "005NH01" },
                { 7, 1, null, null, null, null, null, null, null, null, null, "z" },
                { "X", 1, null, null, null, null, null, null, null, null, null, null, null, null, null, "012SN01" },
                { 12, 1, null, "+012D001" } });
    }

    @Test
    void j12CsToolBcsExcel() throws Exception {
        CsToolBinExcelCollector collector = new CsToolBinExcelCollector().setTuType("CASE");
        collector.setDataSource(conveyorList("cstool.xls"));
        collector.process();
        XTContext context = collector.getContext();

        XTEntity typical = context.get("K1201FT005");
        assertEquals("Rollenbahn", typical.getString("mfp:typicalName"));
        assertEquals("CASE", typical.getString("tu:types"));
        // The child order the test expects starts with the distributor from FE-Liste, then follows
        // the VISU-Sonder columns: scanners, scales (W1, W2 become BAL01, BAL02), stop, door, and
        // finally the place-2 operations stop.
        assertEquals("K12+005G01,K12+005D002,K12+005D004,K12+005BAL01,K12+005BAL02,K12+005SN01,K12+005T01,K12+005NH01",
                typical.getString("ctx:children"));
        assertEquals("Scanner", context.get("K12+005D002").getSubtype());
        assertEquals("Scale", context.get("K12+005BAL02").getSubtype());
        assertEquals("OperationsStop", context.get("K12+005NH01").getSubtype());
        assertEquals("AccessDoor", context.get("K12+005T01").getSubtype());
        assertEquals(3, typical.getInteger("mfp:positions"));
        assertEquals(1, context.get("K1201DT007").getInteger("mfp:positions"));
        // For the panel row, the short name holds only the device part, "+P01", without the
        // system.
        assertEquals("+P01", context.get("K12+P01").getShortName());
        // no typical for FP 12, nor for the stop's number; neither row adds anything
        assertFalse(context.has("K12+012D002"));
        assertFalse(context.has("K12+012SN01"));
    }

    /**
     * Unlike the CsTool collector, this one turns VISU-Sonder values into attributes on the
     * typical, each prefixed with its place in brackets. Comma lists are split and trimmed, so
     * "note, more" becomes "[1]note,[1]more". Without a configured TU type, BIN is expected.
     */
    @Test
    void j13SiConveyorListAttachesVisuSonderValuesPerPlace() throws Exception {
        ConveyorListCollector collector = new ConveyorListCollector();
        collector.setDataSource(conveyorList("list.xlsx"));
        collector.process();
        XTContext context = collector.getContext();

        XTEntity typical = context.get("K1201FT005");
        assertEquals("Typical", typical.getType());
        assertEquals("BIN", typical.getString("tu:types"));
        assertEquals("17", typical.getString("mfp:typicalId"));
        assertEquals("[1]+005D001,[1]005D004", typical.getString("mfp:CuScanner"));
        assertEquals("[1]x,[2]x", typical.getString("mfp:CuWaitForOrder"));
        assertEquals("[1]note,[1]more", typical.getString("mfp:CuVisuSonderComment"));
        assertEquals("[2]005NH01", typical.getString("mfp:CuOperationsStop"));
        assertEquals("[1]z", context.get("K1201DT007").getString("mfp:CuWrongVpe"));
        // a type that is not upper-case letters gives XXX in the id
        assertEquals("K1200+P01950", context.get("K1200XXX950").getString("mfp:mechanicalName"));

        ConveyorListCollector missing = new ConveyorListCollector();
        // The data source points to a file that was never written, and process must turn that into
        // XTProcessingException.
        missing.setDataSource(dir.resolve("none.xlsx").toFile());
        assertThrows(XTProcessingException.class, missing::process);
    }

    @Test
    void j14ProCuPaReadsTheShippedSource() throws Exception {
        ProCuPaCollector collector = new ProCuPaCollector();
        // The path is relative, so this test relies on the working folder being the project root,
        // where the shipped resource lives.
        collector.setDataSource(new File("src/test/resources/engineer/sources/ProCuPa (F01) - Test Source File.xls"));
        collector.process();
        XTContext context = collector.getContext();

        assertEquals(List.of("F0103DT008", "F0103RF007", "F0104XXX001"), ids(context));
        assertEquals("PALLET", context.get("F0103RF007").getString("tu:types"));
        assertEquals(2, context.get("F0103RF007").getInteger("mfp:places"));
        assertEquals(1, context.get("F0103RF007").getInteger("mfp:positions"));
        // "4;2" holds places and positions
        assertEquals(4, context.get("F0103DT008").getInteger("mfp:places"));
        assertEquals(2, context.get("F0103DT008").getInteger("mfp:positions"));
    }

    @Test
    void j15ExcelContextOutAndBack() throws Exception {
        XTContext input = new XTContextImpl().addAll(new XTEntity[] {
                new XTEntityImpl("b", "Conveyor").set("geo:posX", 12.5).set("mfp:places", 2),
                new XTEntityImpl("a", "Panel").set("md:note", "x"),
                new XTEntityImpl("c", "Typical") });
        // The ordered list puts c first. The unknown id "missing" and the second "c" add no rows,
        // and the remaining entities follow as a, then b.
        ExcelContextGenerator generator = new ExcelContextGenerator().setOrderedIdList(List.of("c", "missing", "c"));
        generator.addPredecessor(feeding(input));
        File out = dir.resolve("context.xlsx").toFile();
        generator.setDataSink(out);
        generator.process();

        try (Workbook workbook = ExcelUtil.readWorkbook(out)) {
            Sheet sheet = workbook.getSheet("XTContext");
            // The header holds id and type first, then every attribute key found on any entity, in
            // sorted order.
            assertEquals(List.of("ctx:id", "ctx:type", "geo:posX", "md:note", "mfp:places"),
                    ExcelUtil.readRowAsStrings(sheet.getRow(0), null));
            assertEquals(List.of("c", "a", "b"), List.of(sheet.getRow(1).getCell(0).getStringCellValue(),
                    sheet.getRow(2).getCell(0).getStringCellValue(), sheet.getRow(3).getCell(0).getStringCellValue()));
        }

        ExcelContextCollector collector = new ExcelContextCollector();
        collector.setDataSource(out);
        collector.process();
        XTContext back = collector.getContext();
        assertEquals(List.of("a", "b", "c"), ids(back));
        assertEquals("Conveyor", back.get("b").getType());
        assertEquals(12.5, back.get("b").getDouble("geo:posX"));
        assertEquals(2, back.get("b").getInteger("mfp:places"));
        // An empty cell in c's row is not read back as an md:note attribute, so c ends up with no
        // such key.
        assertFalse(back.get("c").has("md:note"));
        assertEquals(3, ExcelContextCollector.readFromFile(out).size());
    }

    @Test
    void j22ExcelUtilRowsWorkbooksAndCsv() throws Exception {
        Workbook workbook = ExcelUtil.createWorkbook("rows.xls");
        Sheet sheet = workbook.createSheet("S");
        Row row = sheet.createRow(0);
        // The values cover a digit string, a signed string, a double, a boolean, a null, padded
        // text and an int. The read-back expectations show "007" stored as the number 7, "-5" kept
        // as text, null leaving no cell, and " text " trimmed. Asking for 8 columns pads the end
        // with the default "-".
        ExcelUtil.writeRow(row, "007", "-5", 3.9, true, null, " text ", 12345678);
        assertEquals(List.of("7", "-5", "3.9", "true", "-", "text", "12345678", "-"), ExcelUtil.readRowAsStrings(row, "-", 8));
        assertEquals(List.of(), ExcelUtil.readRowAsStrings(sheet.createRow(1), null));
        assertEquals(CellType.NUMERIC, row.getCell(0).getCellTypeEnum());
        assertEquals("7", ExcelUtil.getCellValueAsString(row, 0, null));
        assertEquals(CellType.STRING, row.getCell(1).getCellTypeEnum());
        assertEquals("3.9", ExcelUtil.getCellValueAsString(row, 2, null));
        // An integer read of the 3.9 cell expects 3, and the text cell "-5" still reads as the
        // integer −5.
        assertEquals(3, ExcelUtil.getCellValueAsInteger(row, 2, null));
        assertEquals(-5, ExcelUtil.getCellValueAsInteger(row, 1, null));
        assertEquals("true", ExcelUtil.getCellValueAsString(row, 3, null));
        assertFalse(ExcelUtil.hasCellValue(row, 4));
        assertTrue(ExcelUtil.hasCellValue(row, 5));
        // Column 9 does not exist in this row and a null row has no cells at all; in both cases
        // the given default comes back.
        assertEquals(9, ExcelUtil.getCellValueAsInteger(row, 9, 9));
        assertEquals("d", ExcelUtil.getCellValueAsString(null, 0, "d"));

        // The sub folder does not exist yet, so this checks that writeWorkbook creates missing
        // parent folders.
        File written = dir.resolve("sub/rows.xls").toFile();
        ExcelUtil.writeWorkbook(written, workbook);
        try (Workbook read = ExcelUtil.readWorkbook(written)) {
            assertEquals("text", ExcelUtil.getCellValueAsString(read.getSheet("S").getRow(0), 5, null));
        }

        // The CSV uses semicolons. The second line starts with an empty field, which is expected
        // back as an empty string, not null.
        File csv = Files.writeString(dir.resolve("in.csv"), "a;1;x\n;2.5\n").toFile();
        File excel = dir.resolve("csv/out.xlsx").toFile();
        ExcelUtil.convertCsvToExcel(csv, excel, "UTF-8", "Data");
        try (Workbook read = ExcelUtil.readWorkbook(excel)) {
            Sheet data = read.getSheet("Data");
            assertEquals(List.of("a", "1", "x"), ExcelUtil.readRowAsStrings(data.getRow(0), null));
            assertEquals(List.of("", "2.5"), ExcelUtil.readRowAsStrings(data.getRow(1), null));
        }

        // bare file names are written in the working folder
        try {
            // Bare names have no parent folder, so these calls must still succeed. The finally
            // block deletes both files from the working folder even when an assertion fails.
            ExcelUtil.writeWorkbook(new File("rows-bare.xls"), workbook);
            ExcelUtil.convertCsvToExcel(csv, new File("csv-bare.xlsx"), "UTF-8", "Data");
            assertTrue(Files.isRegularFile(Path.of("rows-bare.xls")) && Files.isRegularFile(Path.of("csv-bare.xlsx")));
        } finally {
            Files.deleteIfExists(Path.of("rows-bare.xls"));
            Files.deleteIfExists(Path.of("csv-bare.xlsx"));
        }
    }
}
