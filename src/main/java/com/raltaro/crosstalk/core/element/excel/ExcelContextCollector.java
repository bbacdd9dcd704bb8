/*
 * Loads a context from an Excel workbook laid out as one table per sheet. The first row of a sheet
 * names the properties, and every later row becomes one entity whose ID is taken from the column
 * headed "ctx:id". collect runs inside the framework: it reads the configured data source file
 * into the element's context and wraps any failure in an XTProcessingException. The static
 * readFromFile overloads let the same parsing be called directly. All sheets feed the same
 * context, in sheet order.
 */
package com.raltaro.crosstalk.core.element.excel;

import com.raltaro.crosstalk.utility.ExcelUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;

import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.crosstalk.core.context.XTContext;
import org.crosstalk.core.context.XTContextImpl;
import org.crosstalk.core.context.entity.XTEntity;
import org.crosstalk.core.context.entity.XTEntityImpl;
import org.crosstalk.core.element.collector.AbstractFileCollector;
import org.crosstalk.core.exception.XTProcessingException;
import org.crosstalk.utility.common.IdentifierUtility;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExcelContextCollector extends AbstractFileCollector {

	private static final long serialVersionUID = 1L;

	private final static Logger			logger	= LoggerFactory.getLogger(ExcelContextCollector.class);
	
	public static final String			TYPE			= "Collector-ExcelContext";
	
//------------------------
// CONSTRUCTOR
//------------------------	

	public ExcelContextCollector() {
		this(IdentifierUtility.generateRandomIdentifier());
	}

	public ExcelContextCollector(String id) {
		super(id, TYPE);
	}

//------------------------
// IMPLEMENTATION
//------------------------	

	@Override
	public void collect() throws XTProcessingException {
		getTaskMonitor().setTaskStatus("Reading Excel context...");
		getTaskMonitor().setIsIndefinite(true);

		// Read the Excel file
		try {
			// The data source must convert to a File. A failure in that conversion or in parsing
			// lands in the catch below, which logs it and rethrows it wrapped.
			ExcelContextCollector.readFromFile(getContext(), getDataSourceAs(File.class));
			getTaskMonitor().logDone();
			
		} catch (Exception e) {
			String message = "Failed to output processed content. "+e.getLocalizedMessage()+"["+e.getClass()+"]";
			logger.error(message, e);
			throw new XTProcessingException(message, e);
		}
	}
	
	/**
	 * Convenience form that fills a fresh XTContextImpl and returns it.
	 */
	public static XTContext readFromFile(File excelFile) throws IOException {
		XTContext		context = new XTContextImpl();
		readFromFile(context, excelFile);
		
		return context;
	}
	
	public static void readFromFile(XTContext context, File excelFile) throws IOException {
		// Parse Excelfile
		logger.info("Reading context from file [{}]...", excelFile);
		logger.info("...opening workbook...");
		// Both resources are closed when the loop ends, the workbook before the stream, in reverse
		// declaration order.
		try (
				BufferedInputStream bis = new BufferedInputStream(new FileInputStream(excelFile));
				Workbook		workbook = ExcelUtil.readWorkbook(excelFile.getName(), bis);
		) {
			for (int i = 0; i < workbook.getNumberOfSheets(); i++) {
				processSheet(context, workbook.getSheetAt(i));
			}
		}
		logger.info("...done.");
	}

	private static void processSheet(XTContext context, Sheet sheet) {
		// Check if data exists
		if (sheet.getLastRowNum() <= 0) {
			logger.info("...ignoring sheet [{}]...", sheet.getSheetName());
			return;
		}
		
		logger.info("...processing sheet [{}]...", sheet.getSheetName());
		
		// Read property keys
		List<String>	keyList = ExcelUtil.readRowAsStrings(sheet.getRow(0), null);
		
		// Get entity ID Index
		int					idIndex = keyList.indexOf("ctx:id");
		
		// Read all entities
		for (int i = 1; i <= sheet.getLastRowNum(); i++) {
			// Data rows start at index 1 and run up to and including the last row index.
			List<String>		propertyValues = ExcelUtil.readRowAsStrings(sheet.getRow(i), null);
			
			// Create entity
			XTEntity			entity = new XTEntityImpl(propertyValues.get(idIndex));
			for (int j = 0; j < propertyValues.size(); j++) {
				entity.set(keyList.get(j), propertyValues.get(j));
			}
			
			// Add to context
			context.add(entity);
		}
		
	}

	
	/**
	 * Reads a fixed sample workbook, then prints the entity count followed by the entities in
	 * their natural order.
	 */
	public static void main(String[] args) throws IOException  {
		
		File		testFile = new File("D:\\temp\\test.xlsx");
		
		XTContext	context = new XTContextImpl();
		readFromFile(context, testFile);
		System.out.println("Number: "+context.size());
		context.getAll().stream().sorted().forEach(System.out::println);
		
	}

}
