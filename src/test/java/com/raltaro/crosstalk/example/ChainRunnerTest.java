package com.raltaro.crosstalk.example;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raltaro.crosstalk.TestFiles;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The README's start: chains built from the command line.
 */
class ChainRunnerTest {

    private static final String ELEMENT = "com.raltaro.crosstalk.core.element.";

    @TempDir
    Path dir;

    private String run(String... args) throws Exception {
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true, "UTF-8"));
        try {
            ChainRunner.main(args);
        } finally {
            System.setOut(out);
        }
        return printed.toString("UTF-8");
    }

    @Test
    void scadLayoutIntoAnExcelContext() throws Exception {
        String layout = "<Layout><Elements><Element><BlockType>SCAD_Band</BlockType><Name>C0101FT001</Name>"
                + "<PositionX>1</PositionX><PositionY>2</PositionY><Rotation>1.0</Rotation><Length>100</Length>"
                + "<Width>50</Width></Element></Elements></Layout>";
        String printed = run(ELEMENT + "scad.ScadXmlExportCollector", TestFiles.text(dir, "layout.xml", layout).toString(),
                "rotationType=DEGREES", ELEMENT + "excel.ExcelContextGenerator", dir.resolve("out/layout.xlsx").toString());
        assertTrue(printed.startsWith("Conveyor[C0101FT001]"));
        assertTrue(printed.contains("geo:rotation=1.0"));
        assertTrue(Files.size(dir.resolve("out/layout.xlsx")) > 0);
    }

    @Test
    void ocsExportIntoAnSvgWithARendererAndProblems() throws Exception {
        String acad = "<Layout><Elements><Element><Name>_HFT3-EST-T01</Name><Area>H0601EST00101</Area>"
                + "<PositionX>1</PositionX><PositionY>2</PositionY></Element><Element><Name>MOT_DUMMY_TYPICAL_1</Name>"
                + "<Area>H0601CCC51501</Area><PositionX>1</PositionX><PositionY>2</PositionY><Attributes><Translog_Desc>"
                + "L50-L51-L52-L53-L54</Translog_Desc></Attributes></Element></Elements></Layout>";
        String printed = run(ELEMENT + "ocs.OcsAcadExportCollector", TestFiles.text(dir, "acad.xml", acad).toString(),
                "validate=true", ELEMENT + "svg.generator.SvgRendererGenerator", dir.resolve("out.svg").toString(),
                "scale=0.5", "addRenderer=" + ELEMENT + "ocs.OcsAcadExportCollector$StationRenderer");
        assertTrue(printed.contains("PouchUnloadingStation[H0601EST00101]"));
        assertTrue(printed.contains("WARN [Collector-OCS_ACAD] MFS Mapping [H06+L50+L51+L52+L53+L54] is longer than allowed."));
        assertTrue(Files.readString(dir.resolve("out.svg")).contains("fill:darkgray"));
    }
}
