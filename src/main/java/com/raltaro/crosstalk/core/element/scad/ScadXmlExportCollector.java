package com.raltaro.crosstalk.core.element.scad;

import com.raltaro.crosstalk.core.element.scad.handlers.AcadUtil;
import com.raltaro.crosstalk.core.element.scad.handlers.ScadXmlHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.crosstalk.core.context.XTContext;
import org.crosstalk.core.context.entity.XTEntityImpl;
import org.crosstalk.core.element.base.config.CTXConfig;
import org.crosstalk.core.element.base.config.CTXConfigType;
import org.crosstalk.core.element.collector.AbstractFileCollector;
import org.crosstalk.core.exception.XTProcessingException;
import org.crosstalk.utility.common.IdentifierUtility;
import org.crosstalk.utility.java.io.FileUtility;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Extends Abstract File Collector
 *
 */
public class ScadXmlExportCollector extends AbstractFileCollector {
	private static final long serialVersionUID = 1L;

	private static final Logger logger = LoggerFactory.getLogger(ScadXmlExportCollector.class);

	/**
	 * Type identifier for this collector. The one-argument constructor always passes it.
	 */
	public static final String TYPE = "Collector-ScadXmlExport";

	/**
	 * Default Place Number.
	 */
	private int defaultPlaceNumber = 0;

	/**
	 * Enable to assign default values.
	 */
	private boolean assignDefaultValues = false;

	/**
	 * Working context.
	 */
	protected XTContext workingContext;

	/**
	 * Current Element Name.
	 */
	protected String currentElementName = "";
	

	/**
	 * Previous Entity.
	 */
	protected XTEntityImpl previousEntity;
	
	/**
	 * Current Entity.
	 */
	protected XTEntityImpl currentEntity;

	

  /**
   * The rotation type flag.
   */
  @CTXConfig (
    type = CTXConfigType.EXTENDED,
    group = "a-Config",
    position = 1
  )
  private AcadUtil.RotationType rotationType = AcadUtil.RotationType.AUTO;



	/**
	 * Constructor.
	 */
	public ScadXmlExportCollector() {
		this(IdentifierUtility.generateRandomIdentifier());
	}

	/**
	 * Constructor.
	 * 
	 * @param id Id of the File Collector
	 */
	public ScadXmlExportCollector(String id) {
		super(id, TYPE);
	}

  /**
   * Assign Default Values for ScadXmlExportCollector.
   * 
   * @param assignDefaultValues <tt>true</tt> if it should set default place size,
   *                            <tt>false</tt> otherwise.
   * @return the current instance
   */
	public ScadXmlExportCollector assignDefaultValues(boolean assignDefaultValues) {
		this.assignDefaultValues = assignDefaultValues;
		return this;
	}

  /**
   * Check to see if it should set default values for place size.
   * 
   * @return <tt>true</tt> if it should set default values for place size,
   *         <tt>false</tt> otherwise.
   */
	public boolean assignDefaultValues() {
		return assignDefaultValues;
	}

	/**
	 * Sets Default Place Number.
	 * 
	 * @param defaultPlaceNumber ScadXmlExportCollector's defaultPlaceNumber
	 */
	public void setDefaultPlaceNumber(int defaultPlaceNumber) {
		this.defaultPlaceNumber = defaultPlaceNumber;
	}

	/**
	 * Gets Default Place Number.
	 * 
	 * @return The Default Place Number for ScadXmlExportCollector.
	 */
	public int getDefaultPlaceNumber() {
		return defaultPlaceNumber;
	}

	/**
	 * Gets Data Source As XML Files.
	 * 
	 * @return The Data Source As XML Files.
	 */
	protected List<File> getDataSourceAsXMLFiles() {
		List<File> xmlFiles = new ArrayList<>();

		// A plain data-source file is used whatever its suffix.
		if (getDataSourceAs(File.class).isFile()) {
			xmlFiles.add(getDataSourceAs(File.class));

		} else {
			// From a directory, only files whose names match the regex ".*\\.xml" are taken, and
			// subdirectories are not searched.
			for (File xmlFile : getDataSourceAs(File.class).listFiles(FileUtility.createFileNameFilter(".*\\.xml"))) {
				xmlFiles.add(xmlFile);
			}
		}

		return xmlFiles;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see org.crosstalk.core.element.collector.AbstractFileCollector#
	 *   collect()
	 */
	@Override
	public void collect() throws XTProcessingException {
		try {
			logger.info("Parsing SCADXML Data Source  [{}]...", getDataSource());

			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// One parser is reused for the files one after another. Each file gets a fresh
			// handler, but every handler writes into the same context with the configured rotation
			// type.
			SAXParser saxParser = factory.newSAXParser();

			for (File xmlFile : getDataSourceAsXMLFiles()) {
				logger.info("Parsing XML File  [{}].", xmlFile);
        // No state is shared between files through the handler, since it is rebuilt for each file.
        ScadXmlHandler layoutHandler = new ScadXmlHandler( getContext(), rotationType );
				saxParser.parse(xmlFile, layoutHandler);
			}
			logger.info("...done.");
		} catch (Exception e) {
			// The message names the data source rather than the failing file, which is given by
			// the last "Parsing XML File" log line. Entities from files parsed before the failure
			// are left in the context.
			String message = "Failed to parse SCADXML Data Source [" + getDataSource() + "].  " + e.getLocalizedMessage();
			logger.error(message, e);
			throw new XTProcessingException(message, e);
		}
	}
}
