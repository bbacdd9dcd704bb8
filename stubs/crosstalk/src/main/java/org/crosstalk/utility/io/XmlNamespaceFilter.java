/*
 * Stand-in for the crosstalk framework (stubs/crosstalk), written from its callers in this
 * project. Not the real framework.
 */
package org.crosstalk.utility.io;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * A SAX filter over a namespace-aware parser that puts every element into one namespace, so a
 * namespace-less file validates against a schema with that target namespace.
 */
public class XmlNamespaceFilter extends XMLFilterImpl {

    private final String namespaceUri;

    public XmlNamespaceFilter(String namespaceUri) throws Exception {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
        factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        setParent(factory.newSAXParser().getXMLReader());
        this.namespaceUri = namespaceUri;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
        super.startElement(namespaceUri, localName, qName, atts);
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        super.endElement(namespaceUri, localName, qName);
    }
}
