/*
 * Static helpers for Apache POI workbooks. The file extension picks the format: ".xls" gives HSSF
 * and any other name gives XSSF. Cell reads evaluate formulas and return strings or integers,
 * falling back to a caller default on any failure. Row writes pick each cell's type from the Java
 * value. convertCsvToExcel combines these: every semicolon-separated line becomes one row through
 * writeRow, and the workbook is saved the same way as in writeWorkbook.
 */
package com.raltaro.crosstalk.utility;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.CellValue;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

@SuppressWarnings("unused")
public class ExcelUtil {

	// ----------------------------------
	//             Constants
	// ----------------------------------

	private static final ThreadLocal<Matcher> tlNumberMatcher = ThreadLocal.withInitial(() -> Pattern.compile("\\d+[.]?\\d*|[.]\\d+").matcher(""));

	// ----------------------------------
	//             Files
	// ----------------------------------

	public static Workbook createWorkbook(String fileName) {
		// The check is case-sensitive, so "DATA.XLS" gets an XSSF workbook.
		return (fileName.endsWith(".xls") ? new HSSFWorkbook() : new XSSFWorkbook());
	}

	public static Workbook readWorkbook(File excelFile) throws IOException {
		return readWorkbook(excelFile.getName(), new BufferedInputStream(new FileInputStream(excelFile)));
	}

	public static Workbook readWorkbook(String fileName, InputStream is) throws IOException {
		return (fileName.endsWith(".xls") ? new HSSFWorkbook(is) : new XSSFWorkbook(is));
	}

	public static void writeWorkbook(File excelFile, Workbook workbook) throws IOException {
		// The absolute form is needed because a bare file name has no parent. Creating the folders
		// first keeps FileOutputStream from failing on a missing directory.
		excelFile.getAbsoluteFile().getParentFile().mkdirs();
		
		if (excelFile.exists()) {
			// An existing read-only file is made writable so it can be overwritten.
			excelFile.setWritable(true);
		}

		try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(excelFile))) {
			workbook.write(bos);
			bos.flush();
		}
	}

	// ----------------------------------
	//             Cells
	// ----------------------------------

	public static boolean hasCellValue(Row row, int cellIndex) {
		// CREATE_NULL_AS_BLANK turns an absent cell into a blank one, so the type check below
		// cannot hit null.
		Cell cell = row.getCell(cellIndex, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK);

		if (cell.getCellTypeEnum() == CellType.BLANK) {
			return false;
		}

		// A non-blank cell still counts as empty when its string value is "". This includes error
		// cells, which fall back to the "" default.
		return !getCellValueAsString(row, cellIndex, "").isEmpty();
	}

	public static String getCellValueAsString(Row row, int cellIndex, String defaultString) {
		if (row == null){
			//empty row
			return defaultString;
		}

		try {
			// An absent cell comes back as null here and is answered with the default.
			Cell cell = row.getCell(cellIndex, Row.MissingCellPolicy.RETURN_NULL_AND_BLANK);

			if (cell == null) {
				return defaultString;
			}

			// The cell goes through a formula evaluator, so a formula cell returns its computed
			// result rather than its formula text.
			FormulaEvaluator    evaluator  = row.getSheet().getWorkbook().getCreationHelper().createFormulaEvaluator();
			CellValue           cellValue  = evaluator.evaluate(cell);
			
			if (cellValue == null) {
				return defaultString;
			}

			switch (cellValue.getCellTypeEnum()) {
					case BLANK: {
						return defaultString;
					}
					case STRING: {
						return cellValue.getStringValue();
					}
					case NUMERIC: {
						// Plain digits without trailing zeros, so 42.0 becomes "42", 42.5 stays and
						// 1.0E7 becomes "10000000".
						return BigDecimal.valueOf(cellValue.getNumberValue()).stripTrailingZeros().toPlainString();
					}
					case BOOLEAN: {
						return String.valueOf(cellValue.getBooleanValue());
					}
					default: {
						// This exception is caught just below, so error-type cells also end up
						// returning defaultString.
						throw new IllegalArgumentException ("Unrecognized cell type [" + cellValue.getCellTypeEnum() + "].");
					}
			}
		} catch (Exception e) {
			// Every failure, including a failed formula evaluation, maps to the default instead of
			// propagating.
			return defaultString;
		}
	}

	public static Integer getCellValueAsInteger(Row row, int cellIndex, Integer defaultValue) {
		try {
				// A null row fails here, and the catch block turns that into defaultValue.
				FormulaEvaluator    evaluator  = row.getSheet().getWorkbook().getCreationHelper().createFormulaEvaluator();
				CellValue           cellValue  = evaluator.evaluate(row.getCell(cellIndex, Row.MissingCellPolicy.CREATE_NULL_AS_BLANK));

			switch (cellValue.getCellTypeEnum()) {
				case BLANK: {
					return defaultValue;
				}
				case STRING: {
					// Text is parsed as a double and truncated, so "12.7" gives 12. Non-numeric
					// text throws and yields defaultValue.
					return (int)Double.parseDouble(cellValue.getStringValue());
				}
				case NUMERIC: {
					// The cast truncates toward zero, so -3.9 gives -3. Values outside the int
					// range clamp to Integer.MIN_VALUE or Integer.MAX_VALUE.
					return (int)cellValue.getNumberValue();
				}
				default: {
					// Boolean and error cells reach this branch, and the catch below returns
					// defaultValue for them.
					throw new IllegalArgumentException ("Unrecognized cell type [" + cellValue.getCellTypeEnum() + "].");
				}
			}
		} catch (Exception e) {
			return defaultValue;
		}
	}

	public static void writeRow(Row row, Object... values) {
		writeRow(row, Arrays.asList(values));
	}

	public static void writeRow(Row row, List<?> values) {
		for (int i=0; i < values.size(); i++) {
			// Values fill columns from index 0, replacing any cells already at those positions.
			Cell 	cell  = row.createCell(i);
			Object  value = values.get(i);

			if (value == null) {
				cell.setCellType(CellType.BLANK);
			} else if (value instanceof Number) {
				cell.setCellType(CellType.NUMERIC);
				cell.setCellValue(((Number) value).doubleValue());
			} else if (value instanceof Boolean) {
				cell.setCellType(CellType.BOOLEAN);
				cell.setCellValue(((Boolean) value).booleanValue());
			} else {
				// Trimmed text made only of digits with at most one decimal point is stored as a
				// number. "42" becomes 42.0 and ".5" becomes 0.5, while "-3" and "1e3" stay text
				// because the pattern allows no sign or exponent.
				String strValue = String.valueOf(value).trim();

				// Each thread reuses its own matcher, which reset points at the new string.
				if (!strValue.isEmpty() && tlNumberMatcher.get().reset(strValue).matches()) {
					cell.setCellType(CellType.NUMERIC);
					cell.setCellValue(Double.parseDouble(strValue));
				} else {
					cell.setCellType(CellType.STRING);
					cell.setCellValue(strValue);
				}
			}
		}
	}

	public static List<String> readRowAsStrings(Row row, String defaultValue, int minSize) {
		List<String> rowValues = readRowAsStrings(row, defaultValue);

		// Short rows are padded with defaultValue up to minSize. Longer rows are kept whole.
		while (rowValues.size() < minSize) {
			rowValues.add(defaultValue);
		}

		return rowValues;
	}

	public static List<String> readRowAsStrings(Row row, String defaultValue) {
		List<String> rowValues = new ArrayList<String>();

		// getLastCellNum is one past the last cell index, and -1 for a row with no cells, which
		// yields an empty list. Gaps between cells are filled with defaultValue.
		for (int i=0; i<row.getLastCellNum(); i++) {
			rowValues.add(getCellValueAsString(row, i, defaultValue));
		}

		return rowValues;
	}

	public static void autoSizeColumns(Sheet sheet, Row row) {
		// Only the columns this row spans are resized.
		for (int i=row.getFirstCellNum(); i < row.getLastCellNum(); i++) {
			sheet.autoSizeColumn(i);
		}
	}

	public static void convertCsvToExcel(File csvFile, File excelFile, String fileEncoding, String sheetName) throws IOException {
		Workbook workbook 	= createWorkbook(excelFile.getName());
		Sheet    sheet 		= workbook.createSheet(sheetName);

		try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(csvFile), fileEncoding))) {
			String  line	=   null;
			// The counter starts at -1 so the first CSV line becomes row 0.
			int 	lineNr  = -1;

			while ((line = br.readLine()) != null) {
				++lineNr;

			    Row   excelRow        = sheet.createRow(lineNr);
			    // String.split drops trailing empty fields, so "a;b;;" gives two cells. Empty
			    // inner fields are written as empty text.
			    List<String> rowValues = Arrays.asList(line.trim().split(";"));

			    writeRow(excelRow, rowValues);
			}
		}

		// The parent folders are created for the same reason as in writeWorkbook.
		excelFile.getAbsoluteFile().getParentFile().mkdirs();

		try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(excelFile))) {
			workbook.write(bos);
			bos.flush();
		}
	}
}
