package com.raltaro.crosstalk;

import com.raltaro.crosstalk.utility.ExcelUtil;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;

/**
 * Writes the input files that the tests read: text files, and workbooks whose cells keep the
 * given type (numbers as numeric cells, everything else as text cells).
 */
public class TestFiles {

    public static File text(Path dir, String name, String content) throws IOException {
        return Files.write(dir.resolve(name), content.getBytes(StandardCharsets.UTF_8)).toFile();
    }

    /** Sheets are given as pairs of a sheet name and its rows. */
    public static File workbook(Path dir, String name, Object... sheets) throws IOException {
        Workbook workbook = ExcelUtil.createWorkbook(name);
        for (int s = 0; s < sheets.length; s += 2) {
            Sheet sheet = workbook.createSheet((String) sheets[s]);
            Object[][] rows = (Object[][]) sheets[s + 1];
            for (int r = 0; r < rows.length; r++) {
                Row row = sheet.createRow(r);
                for (int c = 0; c < rows[r].length; c++) {
                    Object value = rows[r][c];
                    if (value instanceof Number) {
                        row.createCell(c).setCellValue(((Number) value).doubleValue());
                    } else if (value != null) {
                        row.createCell(c).setCellValue(value.toString());
                    }
                }
            }
        }
        File file = dir.resolve(name).toFile();
        ExcelUtil.writeWorkbook(file, workbook);
        return file;
    }
}
