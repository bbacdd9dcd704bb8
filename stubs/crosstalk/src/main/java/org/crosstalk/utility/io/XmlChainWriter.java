/*
 * Stand-in for the crosstalk framework (stubs/crosstalk), written from its callers in this
 * project. Not the real framework.
 */
package org.crosstalk.utility.io;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * A fluent wrapper of an XMLStreamWriter.
 */
public class XmlChainWriter {

    private final XMLStreamWriter writer;

    public XmlChainWriter(XMLStreamWriter writer) {
        this.writer = writer;
    }

    public XmlChainWriter startDocument(String encoding, String version) throws XMLStreamException {
        writer.writeStartDocument(encoding, version);
        return this;
    }

    public XmlChainWriter endDocument() throws XMLStreamException {
        writer.writeEndDocument();
        return this;
    }

    public XmlChainWriter startElement(String localName) throws XMLStreamException {
        writer.writeStartElement(localName);
        return this;
    }

    public XmlChainWriter emptyElement(String localName) throws XMLStreamException {
        writer.writeEmptyElement(localName);
        return this;
    }

    public XmlChainWriter endElement() throws XMLStreamException {
        writer.writeEndElement();
        return this;
    }

    public XmlChainWriter attribute(String localName, Object value) throws XMLStreamException {
        return attribute(localName, String.valueOf(value));
    }

    public XmlChainWriter attribute(String localName, String value) throws XMLStreamException {
        writer.writeAttribute(localName, value);
        return this;
    }

    public XmlChainWriter characters(String text) throws XMLStreamException {
        writer.writeCharacters(text);
        return this;
    }

    public XmlChainWriter defaultNamespace(String namespaceUri) throws XMLStreamException {
        writer.writeDefaultNamespace(namespaceUri);
        return this;
    }

    public XmlChainWriter flush() throws XMLStreamException {
        writer.flush();
        return this;
    }

    public XmlChainWriter close() throws XMLStreamException {
        writer.close();
        return this;
    }
}
