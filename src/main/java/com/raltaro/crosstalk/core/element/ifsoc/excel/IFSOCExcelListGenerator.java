/*
 * Builds an Excel workbook that lists every entity whose ctx:type is "Conveyor", one row per
 * conveyor, and writes it to the generator's file sink. generate() first calls initialize(), which
 * picks the workbook format, fills the three-row header label map and creates the cell styles;
 * createSheet() depends on all three. It then adds a sheet with all conveyors, one sheet per
 * system name from getMFPSystemNames() if separateSystems is set, and one sheet per MFS-name
 * prefix from getMFPPrefixes(). Finally it writes the workbook and can open the file on the
 * desktop. Each sheet has header rows 1–3 and data from row 4; row 0 and column 0 stay empty.
 */
package com.raltaro.crosstalk.core.element.ifsoc.excel;

import com.raltaro.crosstalk.core.context.entity.XTdeMFP;

import java.awt.Desktop;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.apache.poi.ss.usermodel.BorderStyle;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.HorizontalAlignment;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.VerticalAlignment;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.crosstalk.core.context.entity.XTEntity;
import org.crosstalk.core.element.base.config.CTXConfig;
import org.crosstalk.core.element.base.config.CTXConfigType;
import org.crosstalk.core.element.filter.FilterCriteria;
import org.crosstalk.core.element.filter.FilterOperation;
import org.crosstalk.core.element.filter.SimpleFilterCriterion;
import org.crosstalk.core.element.generator.AbstractFileGenerator;
import org.crosstalk.core.exception.XTProcessingException;
import org.crosstalk.utility.common.IdentifierUtility;
import org.crosstalk.utility.crosstalk.XTContextUtility;
import org.crosstalk.utility.java.io.FileUtility;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * Generates an IFSOC Excel Interface Config List document based on the current
 * context data.
 * </p>
 * 
 */
public class IFSOCExcelListGenerator extends AbstractFileGenerator {
	private static final long serialVersionUID = 1L;
	private static final Logger logger = LoggerFactory.getLogger(IFSOCExcelListGenerator.class);
	/**
	 * Passed to the superclass constructor as this generator's type identifier.
	 */
	public static final String TYPE = "Generator-IFSOCList";
	/**
	 * Default number of leading MFS-name characters that define one prefix sheet.
	 */
	public static final int DEFAULT_PREFIX_LENGTH = 4;
	// ======= ATTRIBUTES =======
	protected int MIN_INDEX = 1;
	/**
	 * Header columns 1 to 18 that createHeader() fills; they match the column keys in headerRowMap
	 * and the merged regions, which reach column 18.
	 */
	protected int MAX_INDEX = 18;
	/**
	 * Replaced on every initialize() call, so each generate() run starts from an empty workbook.
	 */
	protected Workbook workbook;
	/**
	 * Maps header row (1–3) to column index to label text; columns with no entry become styled
	 * empty cells.
	 */
	protected Map<Integer, Map<Integer, String>> headerRowMap;
	/**
	 * Both styles are created from the current workbook in initialize(), so they must be recreated
	 * whenever the workbook is replaced.
	 */
	protected CellStyle headerStyle;
	protected CellStyle bodyStyle;
	/**
	 * When true, generate() opens the written file with the desktop's default application.
	 */
	@CTXConfig(type = CTXConfigType.EXTENDED, group = "a-onCompletion", position = 1)
	private boolean openDocument = false;
	/**
	 * Number of leading characters of mfp:mfsNames that groups conveyors into one prefix sheet.
	 */
	@CTXConfig(type = CTXConfigType.EXTENDED, group = "b-specification", position = 1)
	private int prefixLength = DEFAULT_PREFIX_LENGTH;
	/**
	 * When true, generate() adds one sheet per system name taken from the mechanical names.
	 */
	@CTXConfig(type = CTXConfigType.EXTENDED, group = "b-specification", position = 2)
	private boolean separateSystems = false;
	/**
	 * When true, number order replaces name order in every sheet, including the prefix sheets.
	 */
	@CTXConfig(type = CTXConfigType.EXTENDED, group = "b-specification", position = 3)
	private boolean sortByConveyorNumbers = false;

	/**
	 * Uses a randomly generated identifier.
	 */
	public IFSOCExcelListGenerator() {
		this(IdentifierUtility.generateRandomIdentifier());
	}

	public IFSOCExcelListGenerator(String id) {
		super(id, TYPE);
	}

	public void setOpenDocument(boolean openDocument) {
		this.openDocument = openDocument;
	}

	public boolean isOpenDocument() {
		return this.openDocument;
	}

	/**
	 * Exposed under the grouping name, but sets prefixLength.
	 */
	public void setGroupingPrefixLength(int prefixLength) {
		this.prefixLength = prefixLength;
	}

	public int getGroupingPrefixLength() {
		return this.prefixLength;
	}

	public boolean isSeparateSystems() {
		return this.separateSystems;
	}

	public void setSeparateSystems(boolean separateSystems) {
		this.separateSystems = separateSystems;
	}

	public boolean isSortByConveyorNumbers() {
		return this.sortByConveyorNumbers;
	}

	public void setSortByConveyorNumbers(boolean sortByConveyorNumbers) {
		this.sortByConveyorNumbers = sortByConveyorNumbers;
	}

	protected Workbook getWorkbook() {
		return this.workbook;
	}

	protected CellStyle getHeaderStyle() {
		return this.headerStyle;
	}

	protected CellStyle getBodyCellStyle() {
		return this.bodyStyle;
	}

	@Override
	public void generate() throws XTProcessingException {
		// Must run first: createSheet() needs the workbook, the header map and the styles that it
		// sets up.
		this.initialize();
		BufferedOutputStream bos = null;
		try {
			// Create an all MFPs tab.
			List<XTEntity> allEntities = this.getContext().filter(
					new SimpleFilterCriterion("ctx:type", FilterOperation.EQUALS, "Conveyor"));
			// false means mechanical-name order unless sortByConveyorNumbers is set.
			this.createSheet("All MFPs", allEntities, false);
			// Create system tabs.
			if (this.isSeparateSystems()) {
				Set<String> systemNames = this.getMFPSystemNames();
				for (String systemName : systemNames) {
					// Selects conveyors whose mechanical name begins with the system name, e.g.
					// "XY07" selects "XY07F03".
					FilterCriteria systemCriteria = new SimpleFilterCriterion("mfp:mechanicalName",
							FilterOperation.MATCHES, systemName + ".*");
					List<XTEntity> systemEntities = this.getContext().filter(systemCriteria);
					this.createSheet(systemName, systemEntities, false);
				}
			}
			// Create prefix tabs.
			List<String> mfpPrefixes = this.getMFPPrefixes(this.getGroupingPrefixLength());
			for (String mfpPrefix : mfpPrefixes) {
				// Pattern.quote makes regex characters in the prefix match literally.
				List<XTEntity> logicalAreaEntities = this.getContext().filter(
						new SimpleFilterCriterion("mfp:mfsNames", FilterOperation.MATCHES,
								Pattern.quote(mfpPrefix) + ".*"));
				// true orders prefix sheets by MFS name unless number sorting is enabled.
				this.createSheet(mfpPrefix, logicalAreaEntities, true);
			}
			// The sink file is only opened for writing after every sheet is built, so a failure
			// while building sheets never touches it.
			bos = new BufferedOutputStream(new FileOutputStream(this.getDataSinkAs(File.class)));
			this.workbook.write(bos);
			bos.flush();
			// Open the document.
			if (this.isOpenDocument()) {
				// Runs after flush, so the opened file already holds the full workbook.
				Desktop.getDesktop().open(this.getDataSinkAs(File.class));
			}
		} catch (Exception e) {
			// Any failure, including one from opening the document, is logged and rethrown as
			// XTProcessingException naming the sink file.
			String message = "Unable to generate Excel file [" + this.getDataSinkAs(File.class) + "] "
					+ e.getLocalizedMessage();
			logger.error(message, e);
			throw new XTProcessingException(message, e);
		} finally {
			// Closes the output stream on both the success and the failure path.
			FileUtility.closeClosables(bos);
		}
	}

	/**
	 * The TreeSet both removes duplicates and returns the system names in sorted order.
	 */
	protected Set<String> getMFPSystemNames() {
		Set<String> mfpSystems = new TreeSet<String>();
		List<XTEntity> filteredEntities = this.getContext().filter(
				new SimpleFilterCriterion("ctx:type", FilterOperation.EQUALS, "Conveyor"));
		// The pattern needs one or more non-digits followed by exactly two digits, e.g. "XY07F03"
		// gives "XY07"; names that start with a digit yield no system. One matcher is reset for
		// each entity instead of creating a new one.
		Matcher systemNameMatcher = Pattern.compile("^(\\D+\\d{2}).*$").matcher("");
		for (XTdeMFP mfpEntity : XTContextUtility.decorateEntities(XTdeMFP.class, filteredEntities)) {
			systemNameMatcher.reset(mfpEntity.getMechanicalName());
			if (systemNameMatcher.matches()) {
				String systemName = systemNameMatcher.group(1);
				mfpSystems.add(systemName);
			}
		}
		logger.info("Returning [{}] systems.", mfpSystems.size());
		return mfpSystems;
	}

	/**
	 * Collects the distinct leading substrings of mfp:mfsNames in first-seen order. For example,
	 * length 4 and the names "ABCD12", "ABCD34", "AB" give ["ABCD"]. Names shorter than the length
	 * are skipped, and so is a missing attribute, which reads as "" when the length is positive.
	 */
	protected List<String> getMFPPrefixes(int groupingPrefixLength) {
		List<String> mfpPrefixes = new ArrayList<String>();
		for (XTEntity entity : this.getContext().filter(
				new SimpleFilterCriterion("ctx:type", FilterOperation.EQUALS, "Conveyor"))) {
			String mfpLogicalName = entity.getString("mfp:mfsNames", "");
			if (mfpLogicalName.length() >= groupingPrefixLength
					&& !mfpPrefixes.contains(mfpLogicalName.substring(0, groupingPrefixLength))) {
				String mfpPrefix = mfpLogicalName.substring(0, groupingPrefixLength);
				logger.debug("Adding mfp prefix [{}].", mfpPrefix);
				mfpPrefixes.add(mfpPrefix);
			}
		}
		logger.info("Returning [{}] prefixes of length [{}].", mfpPrefixes.size(), groupingPrefixLength);
		return mfpPrefixes;
	}

	/**
	 * Sorts the given list in place, then writes one row per entity below the three header rows.
	 */
	protected Sheet createSheet(String sheetName, List<XTEntity> entities, boolean sortByLogicalNames) {
		logger.info("Creating workbook sheet [{}].", sheetName);
		Sheet sheet = this.getWorkbook().createSheet(sheetName);
		sheet.setDefaultColumnWidth(5);
		// 2560 is in 1/256 character units, so these two columns are 10 characters wide; all other
		// columns default to 5.
		sheet.setColumnWidth(IFSOCExcelListConstants.IDX_NAME_MFS, 2560);
		sheet.setColumnWidth(IFSOCExcelListConstants.IDX_REMARKS, 2560);
		this.createHeader(sheet);
		logger.info("Inserting [{}] entities into sheet [{}].", entities.size(), sheetName);
		// Number order, when enabled, overrides the sortByLogicalNames argument.
		if (this.isSortByConveyorNumbers()) {
			Collections.sort(entities, this.createConveyorNumberComparator());
		} else {
			Collections.sort(entities, this.createConveyorNameComparator(sortByLogicalNames));
		}
		for (int i = 0; i < entities.size(); i++) {
			// Offset 4 puts the first entity directly below header rows 1–3.
			Row entityRow = sheet.createRow(i + 4);
			XTdeMFP mfpEntity = entities.get(i).as(XTdeMFP.class);
			this.createBodyCell(entityRow, IFSOCExcelListConstants.IDX_NAME_MFS, mfpEntity.getMfsNames());
			// Zero-padded codes, e.g. system 7 gives "F07", panel 3 gives "03", and unit 5 gives
			// "005".
			this.createBodyCell(entityRow, IFSOCExcelListConstants.IDX_MECH_NAME_CONVEYOR_SYSTEM, String.format("F%02d", mfpEntity.getSystemNumber()));
			this.createBodyCell(entityRow, IFSOCExcelListConstants.IDX_MECH_NAME_CONVEYOR_PANEL, String.format("%02d", mfpEntity.getPanelNumber()));
			this.createBodyCell(entityRow, IFSOCExcelListConstants.IDX_MECH_NAME_CONVEYOR_TYPE, mfpEntity.getConveyorType());
			this.createBodyCell(entityRow, IFSOCExcelListConstants.IDX_MECH_NAME_CONVEYOR_UNIT, String.format("%03d", mfpEntity.getUnitNumber()));
			// The plain numbers also go through the Integer overload, so they are stored as text.
			this.createBodyCell(entityRow, IFSOCExcelListConstants.IDX_NUMBER_SYSTEM, mfpEntity.getSystemNumber());
			this.createBodyCell(entityRow, IFSOCExcelListConstants.IDX_NUMBER_UNIT, mfpEntity.getUnitNumber());
			this.createBodyCell(entityRow, IFSOCExcelListConstants.IDX_NUMBER_PLACE, mfpEntity.getPlaceNumber(0));
			this.createBodyCell(entityRow, IFSOCExcelListConstants.IDX_TEL_SOURCE, mfpEntity.getSourceTelegramType());
			this.createBodyCell(entityRow, IFSOCExcelListConstants.IDX_TEL_ANNOUNCEMENT, mfpEntity.getAnnouncementTelegramType());
			// The timing values are read straight from entity attributes; a missing one becomes an
			// empty cell.
			this.createBodyCell(entityRow, IFSOCExcelListConstants.IDX_TEL_ANNOUNCEMENT_TIMING, entities.get(i).getString("mfp:telegramAnnouncementTiming", ""));
			this.createBodyCell(entityRow, IFSOCExcelListConstants.IDX_TEL_DESTINATION, mfpEntity.getDestinationTelegramType());
			this.createBodyCell(entityRow, IFSOCExcelListConstants.IDX_TEL_DESTINATION_TIMING, entities.get(i).getString("mfp:telegramDestinationTiming", ""));
			this.createBodyCell(entityRow, IFSOCExcelListConstants.IDX_TEL_INFORMATION, mfpEntity.getInformationTelegramType());
			this.createBodyCell(entityRow, IFSOCExcelListConstants.IDX_TEL_INFORMATION_TIMING, entities.get(i).getString("mfp:telegramInformationTiming", ""));
			this.createBodyCell(entityRow, IFSOCExcelListConstants.IDX_TEL_EXCEPTION, mfpEntity.getExceptionTelegramType());
			this.createBodyCell(entityRow, IFSOCExcelListConstants.IDX_TEL_EXCEPTION_TIMING, entities.get(i).getString("mfp:telegramExceptionTiming", ""));
			this.createBodyCell(entityRow, IFSOCExcelListConstants.IDX_REMARKS, mfpEntity.getIFSOCRemarks());
		}
		return sheet;
	}

	protected Cell createHeaderCell(Row row, int index, String value) {
		Cell cell = row.createCell(index);
		cell.setCellStyle(this.getHeaderStyle());
		// A null label leaves the cell blank but still styled, so the grey fill and borders cover
		// the whole header block.
		if (value != null) {
			cell.setCellValue(value);
		}
		return cell;
	}

	protected Cell createBodyCell(Row row, int index, Integer value) {
		// Turns null into "", so the row still gets a bordered, empty cell.
		return this.createBodyCell(row, index, (value != null ? String.valueOf(value) : ""));
	}

	protected Cell createBodyCell(Row row, int index, String value) {
		Cell cell = row.createCell(index);
		cell.setCellStyle(this.getBodyCellStyle());
		// Every body cell is text, numbers included.
		cell.setCellType(CellType.STRING);
		cell.setCellValue(value);
		return cell;
	}

	/**
	 * Merges follow the labels in headerRowMap: columns 1 and 18 span rows 1–3, and row-1 groups
	 * span columns 2–5, 6–8 and 10–17. Columns 2–8 merge rows 2–3, while row 2 pairs columns
	 * 10–11, 12–13, 14–15 and 16–17 above the AC/T labels of row 3. Column 9 is never merged, so
	 * its three labels stay separate.
	 */
	protected void createHeader(Sheet sheet) {
		logger.debug("Creating sheet header.");
		for (int i = 1; i <= 3; i++) {
			Row headerRow = sheet.createRow(i);
			for (int j = this.MIN_INDEX; j <= this.MAX_INDEX; j++) {
				this.createHeaderCell(headerRow, j, this.headerRowMap.get(i).get(j));
			}
		}
		sheet.addMergedRegion(new CellRangeAddress(1, 3, 1, 1));
		sheet.addMergedRegion(new CellRangeAddress(1, 1, 2, 5));
		sheet.addMergedRegion(new CellRangeAddress(2, 3, 2, 2));
		sheet.addMergedRegion(new CellRangeAddress(2, 3, 3, 3));
		sheet.addMergedRegion(new CellRangeAddress(2, 3, 4, 4));
		sheet.addMergedRegion(new CellRangeAddress(2, 3, 5, 5));
		sheet.addMergedRegion(new CellRangeAddress(1, 1, 6, 8));
		sheet.addMergedRegion(new CellRangeAddress(2, 3, 6, 6));
		sheet.addMergedRegion(new CellRangeAddress(2, 3, 7, 7));
		sheet.addMergedRegion(new CellRangeAddress(2, 3, 8, 8));
		sheet.addMergedRegion(new CellRangeAddress(1, 1, 10, 17));
		sheet.addMergedRegion(new CellRangeAddress(2, 2, 10, 11));
		sheet.addMergedRegion(new CellRangeAddress(2, 2, 12, 13));
		sheet.addMergedRegion(new CellRangeAddress(2, 2, 14, 15));
		sheet.addMergedRegion(new CellRangeAddress(2, 2, 16, 17));
		sheet.addMergedRegion(new CellRangeAddress(1, 3, 18, 18));
	}

	protected void initialize() {
		// The legacy binary format is used for .xls sinks, the OOXML format otherwise.
		if (this.getDataSinkAs(File.class).getName().toLowerCase().endsWith(".xls")) {
			this.workbook = new HSSFWorkbook();
		} else {
			this.workbook = new XSSFWorkbook();
		}
		// Create header map.
		this.headerRowMap = new HashMap<Integer, Map<Integer, String>>();
		this.headerRowMap.put(1, new HashMap<Integer, String>());
		this.headerRowMap.get(1).put(1, "MFS Name");
		this.headerRowMap.get(1).put(2, "Mechanical Name");
		this.headerRowMap.get(1).put(6, "TT1510 Values");
		this.headerRowMap.get(1).put(9, "Order");
		this.headerRowMap.get(1).put(10, "Acknowledgement");
		this.headerRowMap.get(1).put(18, "Remarks");
		this.headerRowMap.put(2, new HashMap<Integer, String>());
		this.headerRowMap.get(2).put(2, "CS");
		this.headerRowMap.get(2).put(3, "CD");
		this.headerRowMap.get(2).put(4, "CT");
		this.headerRowMap.get(2).put(5, "CU");
		this.headerRowMap.get(2).put(6, "CS");
		this.headerRowMap.get(2).put(7, "CU");
		this.headerRowMap.get(2).put(8, "CP");
		this.headerRowMap.get(2).put(9, "S");
		this.headerRowMap.get(2).put(10, "A");
		this.headerRowMap.get(2).put(12, "D");
		this.headerRowMap.get(2).put(14, "I");
		this.headerRowMap.get(2).put(16, "X");
		this.headerRowMap.put(3, new HashMap<Integer, String>());
		this.headerRowMap.get(3).put(9, "OC");
		this.headerRowMap.get(3).put(10, "AC");
		this.headerRowMap.get(3).put(11, "T");
		this.headerRowMap.get(3).put(12, "AC");
		this.headerRowMap.get(3).put(13, "T");
		this.headerRowMap.get(3).put(14, "AC");
		this.headerRowMap.get(3).put(15, "T");
		this.headerRowMap.get(3).put(16, "AC");
		this.headerRowMap.get(3).put(17, "T");
		// Create header styles.
		this.headerStyle = this.workbook.createCellStyle();
		this.headerStyle.setBorderRight(BorderStyle.THIN);
		this.headerStyle.setBorderLeft(BorderStyle.THIN);
		this.headerStyle.setBorderTop(BorderStyle.THIN);
		this.headerStyle.setBorderBottom(BorderStyle.THIN);
		this.headerStyle.setFillForegroundColor(IndexedColors.GREY_25_PERCENT.getIndex());
		this.headerStyle.setFillPattern(FillPatternType.SOLID_FOREGROUND);
		this.headerStyle.setAlignment(HorizontalAlignment.CENTER);
		this.headerStyle.setVerticalAlignment(VerticalAlignment.CENTER);
		Font headerFont = this.workbook.createFont();
		headerFont.setFontName("Arial");
		headerFont.setFontHeightInPoints((short) 10);
		headerFont.setBold(true);
		this.headerStyle.setFont(headerFont);
		// Create content styles.
		this.bodyStyle = this.workbook.createCellStyle();
		this.bodyStyle.setBorderRight(BorderStyle.THIN);
		this.bodyStyle.setBorderLeft(BorderStyle.THIN);
		this.bodyStyle.setBorderTop(BorderStyle.THIN);
		this.bodyStyle.setBorderBottom(BorderStyle.THIN);
	}

	/**
	 * Create a comparator for comparing conveyors by system and unit number.
	 * 
	 * @return The comparator (never {@code null}).
	 */
	private Comparator<XTEntity> createConveyorNumberComparator() {
		// Orders by system number and uses the unit number only to break ties.
		return new Comparator<XTEntity>() {
			@Override
			public int compare(XTEntity o1, XTEntity o2) {
				XTdeMFP m1 = o1.as(XTdeMFP.class);
				XTdeMFP m2 = o2.as(XTdeMFP.class);
				int result = this.compareValues(m1.getSystemNumber(), m2.getSystemNumber());
				if (result == 0) {
					result = this.compareValues(m1.getUnitNumber(), m2.getUnitNumber());
				}
				return result;
			}

			private int compareValues(Integer v1, Integer v2) {
				return v1.compareTo(v2);
			}
		};
	}

	/**
	 * Create a comparator for comparing conveyors by their MFS names or by their
	 * mechanical names.
	 * 
	 * @param sortByLogicalNames Whether to compare by MFS names instead of mechanical names.
	 * @return The comparator (never {@code null}).
	 */
	private Comparator<XTEntity> createConveyorNameComparator(boolean sortByLogicalNames) {
		// Plain String.compareTo order, which is case-sensitive and not numeric, so "A10" sorts
		// before "A9". A missing attribute compares as " ", which sorts before letters and digits.
		return new Comparator<XTEntity>() {
			@Override
			public int compare(XTEntity entity1, XTEntity entity2) {
				if (sortByLogicalNames) {
					return entity1.getString("mfp:mfsNames", " ")
							.compareTo(entity2.getString("mfp:mfsNames", " "));
				} else {
					return entity1.getString("mfp:mechanicalName", " ")
							.compareTo(entity2.getString("mfp:mechanicalName", " "));
				}
			}
		};
	}
}
