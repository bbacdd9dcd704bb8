/*
 * Writes the OCS system trees from the context into an XML file. Every entity of full type
 * "System"/"OCS" is taken as a root, in its natural sort order, and written depth-first as nested
 * "node" elements under one "ocs-model" element. Each node carries five attributes, with an empty
 * string where a value is missing. Any failure while writing is rethrown as XTProcessingException
 * naming the destination.
 */
package com.raltaro.crosstalk.core.element.ocs;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.stream.Collectors;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.crosstalk.core.context.entity.decorations.XTdeTreeNode;
import org.crosstalk.core.element.generator.AbstractFileGenerator;
import org.crosstalk.core.exception.XTProcessingException;
import org.crosstalk.utility.common.IdentifierUtility;
import org.crosstalk.utility.io.XmlChainWriter;
import org.crosstalk.utility.io.XmlPrettyPrintHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tree model file generator for OCS entities.
 */
public class OcsTreeModelGenerator extends AbstractFileGenerator {

	private static final long serialVersionUID = 1L;
	
	private static final Logger logger = LoggerFactory.getLogger(OcsTreeModelGenerator.class);
	
	/** Type of the OCS tree model generator element. */
	public static final String TYPE = "Generator-OCS_ModelTree";
	
	
	/**
	 * Constructs an OCS tree model generator with random generated id.
	 */
	public OcsTreeModelGenerator() {
		this(IdentifierUtility.generateRandomIdentifier());
	}
	
	/**
	 * Constructs an OCS tree model generator with the specified id.
	 * 
	 * @param id
	 *            ID for this element
	 */
	public OcsTreeModelGenerator(String id) {
		super(id, TYPE);
	}
	
	
	@Override
	public void generate() throws XTProcessingException {
		File destFile = getDataSinkAs(File.class);
		logger.info("Generating OCS tree model in [{}]...", destFile);
		
		// sorted() uses the natural ordering of the context entities, which fixes the order of the
		// systems in the file.
		List<XTdeTreeNode> rootNodes = context.streamAll()
				.filter(t -> t.isFullType("System", "OCS"))
				.sorted()
				.map(t -> t.as(XTdeTreeNode.class))
				.collect(Collectors.toList());
		
		// Try-with-resources closes the file stream on success and on failure.
		try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(destFile))) {
			XMLStreamWriter xmlBaseWriter = XMLOutputFactory.newInstance().createXMLStreamWriter(bos, "UTF-8");
			// The pretty-print proxy wraps the StAX writer so the output is indented.
			XmlChainWriter writer = new XmlChainWriter(XmlPrettyPrintHandler.createProxy(xmlBaseWriter));
			writer
				.startDocument("UTF-8", "1.0") 
				.startElement("ocs-model");
			
			for (XTdeTreeNode rootNode : rootNodes) {
				writeNode(writer, rootNode);
			}
			
			writer
				.endElement()
				.endDocument();
		} catch (Throwable ex) {
			// Throwable is caught, so errors as well as exceptions reach the caller wrapped with
			// the file name.
			throw new XTProcessingException("Failed to generate model to [" + destFile + "].", ex);
		}
	}
	
	private void writeNode(XmlChainWriter writer, XTdeTreeNode node) throws XMLStreamException {
		logger.info("...writing [{}]...", node);
		
		// A leaf is written as an empty element. Attributes must follow the element call directly,
		// before any child content, as StAX requires.
		if (!node.hasChildren()) {
			writer.emptyElement("node");
			writeAttributes(writer, node);
			return;
		}
		
		writer.startElement("node");
		writeAttributes(writer, node);
		
		for (XTdeTreeNode child : node.getChildren(context)) { 
			writeNode(writer, child);
		}
		
		writer.endElement();
	}
	
	private void writeAttributes(XmlChainWriter writer, XTdeTreeNode node) throws XMLStreamException {
		// The subtype is read from "ctx:subType". Defaults of "" keep every attribute present even
		// when the value is missing.
		writer.attribute("name", node.getName())
				.attribute("type", node.getType())
				.attribute("subtype", node.getString("ctx:subType", ""))
				.attribute("mfs-name", node.getString("mfp:mfsNames", ""))
				.attribute("mechanical-name", node.getString("mfp:mechanicalName", ""));
	}
	
}
