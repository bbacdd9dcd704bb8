/*
 * Writes a context to a single sheet named "XTContext": a header row of property keys, then one
 * row per entity, in the table layout that ExcelContextCollector reads back. generate runs inside
 * the framework against the configured data sink file, and the static exportToFile can be called
 * directly. Entities named in the ordered ID list come first, in that order, and the rest follow
 * in their natural order. exportToFile removes the ordered entities from the context it is given,
 * so callers see a smaller context afterwards. Optionally the finished file is opened with the
 * desktop's default application.
 */
package com.raltaro.crosstalk.core.element.excel;

import com.raltaro.crosstalk.utility.ExcelUtil;

import java.awt.Desktop;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.crosstalk.core.context.XTContext;
import org.crosstalk.core.context.XTContextImpl;
import org.crosstalk.core.context.entity.XTEntity;
import org.crosstalk.core.context.entity.XTEntityImpl;
import org.crosstalk.core.element.generator.AbstractFileGenerator;
import org.crosstalk.core.exception.XTProcessingException;
import org.crosstalk.utility.common.IdentifierUtility;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExcelContextGenerator extends AbstractFileGenerator {

	private static final long serialVersionUID = 1L;

	private final static Logger			logger	= LoggerFactory.getLogger(ExcelContextGenerator.class);
	
	public static final String			TYPE			= "Generator-ExcelContext";
	
//------------------------
// INSTANCE VARIABLES
//------------------------	
	
	private boolean						openFile		= false;
	/**
	 * IDs of entities to write first, in list order; null means no fixed order.
	 */
	private List<String>				orderedIdList;

//------------------------
// CONSTRUCTOR
//------------------------	

	public ExcelContextGenerator() {
		this(IdentifierUtility.generateRandomIdentifier());
	}

	public ExcelContextGenerator(String id) {
		super(id, TYPE);
	}
	
	public boolean isOpenFile() {
		return openFile;
	}

	public ExcelContextGenerator setOpenFile(boolean openFile) {
		this.openFile = openFile;
		return this;
	}

	public ExcelContextGenerator setOrderedIdList(List<String> orderedIdList) {
		this.orderedIdList = orderedIdList;
		return this;
	}

	public List<String> getOrderedIdList() {
		// Null maps to an empty list, so generate never passes null on.
		return orderedIdList!=null ? orderedIdList : Collections.emptyList();
	}

//------------------------
// IMPLEMENTATION
//------------------------	

	@Override
	public void generate() throws XTProcessingException {
		logger.info("Writing Excel context to ["+getDataSink()+"].");
		getTaskMonitor().setTaskStatus("Generating Excel context...");
		getTaskMonitor().setIsIndefinite(true);

		// Write the Excel file
		try {
			exportToFile(getContext(), getOrderedIdList(), getDataSinkAs(File.class), openFile);
			getTaskMonitor().logDone();
			
		} catch (Exception e) {
			String message = "Failed to output processed content. "+e.getLocalizedMessage()+"["+e.getClass()+"]";
			logger.error(message, e);
			throw new XTProcessingException(message, e);
		}
	}
	
	public static void exportToFile(XTContext context, List<String> orderedIdList, File excelFile, boolean openFile) throws IOException {
		logger.info("Exporting context to file [{}]...", excelFile);
		// A null list is treated as no ordering at all.
		if (orderedIdList == null)
			orderedIdList = Collections.emptyList();
		// Ids that are not in the context, and repeated ones, are left out of the order.
		orderedIdList = orderedIdList.stream().distinct().filter(context::has).collect(Collectors.toList());
		
		// Create a Sheet
		logger.info("...building context workbook...");
		Workbook			workbook = ExcelUtil.createWorkbook(excelFile.getName());
		Sheet					sheet = workbook.createSheet("XTContext");

		// Build property list
		List<String>		keyList =
				context.streamAll()
				.flatMap(entity -> entity.getPropertyKeys().stream())
				.distinct()
				.sorted((k1,k2)->{
					// The header is the union of keys over all entities, sorted with "ctx:id"
					// first, then other "ctx:" keys alphabetically, then the rest alphabetically.
					// For example, {abc, ctx:type, ctx:id, zz} becomes ctx:id, ctx:type, abc, zz.
					if (k1.equals("ctx:id"))
						return -1;
					if (k2.equals("ctx:id"))
						return 1;
					
					boolean		isK1Ctx = k1.startsWith("ctx:");
					boolean		isK2Ctx = k2.startsWith("ctx:");
					if (isK1Ctx && !isK2Ctx)
						return -1;
					if (!isK1Ctx && isK2Ctx)
						return 1;
					
					return k1.compareTo(k2);
				})
				.collect(Collectors.toList()); 
		
		// Write property keys as first row
		ExcelUtil.writeRow(sheet.createRow(0), keyList);
		
		// Write ordered entities
		for (int i = 0; i < orderedIdList.size(); i++) {
			String			orderedId = orderedIdList.get(i);
			XTEntity			orderedEntity = context.get(orderedId);
			// Removing the entity keeps the remaining-entities pass below from writing it a second
			// time; this changes the caller's context.
			context.remove(orderedId);
			
			// Values follow the header's key order, so each value lines up under its key's column.
			List<Object>		valueList = keyList.stream().map(key -> orderedEntity.get(key)).collect(Collectors.toList());
			// Row 0 holds the header, so the i-th ordered entity goes to row i+1.
			ExcelUtil.writeRow(sheet.createRow(i+1), valueList);
		}
		
		// Write unordered entities
		List<XTEntity>		remainingEntities = context.streamAll().sorted().collect(Collectors.toList());
		for (int i = 0; i < remainingEntities.size(); i++) {
			XTEntity					remainingEntity = remainingEntities.get(i);
			
			List<Object>		valueList = keyList.stream().map(key -> remainingEntity.get(key)).collect(Collectors.toList());
			// Unordered rows continue after the ordered block; with 2 ordered IDs, the first
			// remaining entity lands in row 3.
			ExcelUtil.writeRow(sheet.createRow(orderedIdList.size()+i+1), valueList);
		}
		
		// Write workbook
		logger.info("...writing workbook to file...");
		// Missing parent directories and the file are created first. FileOutputStream then
		// overwrites any existing content.
		if (!excelFile.exists()) {
			if (excelFile.getParentFile() != null)
				excelFile.getParentFile().mkdirs();
			excelFile.createNewFile();
		}
		try (
				BufferedOutputStream bis = new BufferedOutputStream(new FileOutputStream(excelFile));
		) {
			workbook.write(bis);
			
		}
		logger.info("...done.");
		
		// Open file
		if (openFile) Desktop.getDesktop().open(excelFile);
	}
	
	public static void main(String[] args) throws IOException  {
		
		File			testFile = new File("D:\\temp\\test.xlsx");
		
		XTContext	xtc = new XTContextImpl()
								.addAll(
										new XTEntity[] {
												new XTEntityImpl("test1", "type-1")
														.set("abc", "123.01")
														.set("ctx:child", "xxx"),
												new XTEntityImpl("test2", "type-2")
										}
								);
		
		// Writes two sample entities with no ordering and opens the result.
		exportToFile(xtc, null, testFile, true);
	}

}
