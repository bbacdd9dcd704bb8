/*
 * Extends the chained XML writer with SVG shape helpers that each write one element and return
 * this writer. The overrides only narrow the return type to SvgWriter, so chains can mix base
 * calls and shape calls. The held SvgRenderConfig turns entity positions into scaled coordinates.
 */
package com.raltaro.crosstalk.core.element.svg.generator;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.crosstalk.core.context.entity.decorations.XTdeGeometry;
import org.crosstalk.utility.io.XmlChainWriter;
import org.crosstalk.utility.java.StringUtility;

public class SvgWriter extends XmlChainWriter {

	/**
	 * Holds the render configuration for this writer.
	 */
	private final SvgRenderConfig config;

	public SvgWriter(XMLStreamWriter writer, SvgRenderConfig config) {
		super(writer);
		this.config = config;
	}

	public SvgRenderConfig getConfig() {
		return config;
	}

	/**
	 * Runs from the entity's scaled start to the point its length away along its rotation; at
	 * rotation 90 the end lies above the start, since SVG y grows downward.
	 */
	public SvgWriter line(XTdeGeometry geoEntity, String style) throws XMLStreamException {
		return line(config.getPosX(geoEntity), config.getPosY(geoEntity), config.getPosXEnd(geoEntity), config.getPosYEnd(geoEntity), style);
	}

	public SvgWriter line(double x1, double y1, double x2, double y2, String style) throws XMLStreamException {
		// Every line carries the arrow marker, which needs the arrow to be defined in the
		// document's defs.
		return emptyElement("line")
						.attribute("x1", x1)
						.attribute("y1", y1)
						.attribute("x2", x2)
						.attribute("y2", y2)
						.attribute("style", style)
						.attribute("marker-end", "url(#arrow)")
					;
	}

	public SvgWriter circle(int cx, int cy, int r, String style) throws XMLStreamException {
		return emptyElement("circle")
						.attribute("cx", cx)
						.attribute("cy", cy)
						.attribute("r", r)
						.attribute("style", style)
					;
	}

	/**
	 * Takes height before width; callers must pass them in that order.
	 */
	public SvgWriter rect(int x, int y, int height, int width, String style) throws XMLStreamException {
		return emptyElement("rect")
					.attribute("x", x)
					.attribute("y", y)
					.attribute("height", height)
					.attribute("width", width)
					.attribute("style", style)
				;
	}

	public SvgWriter text(String text, int x, int y, String style) throws XMLStreamException {
		return text(text, x, y, null, null, style);
	}

	/**
	 * dx and dy are optional relative shifts such as "-1.0em" and are omitted when null or empty.
	 */
	public SvgWriter text(String text, int x, int y, String dx, String dy, String style) throws XMLStreamException {
		startElement("text")
			.attribute("x", x)
			.attribute("y", y)
			.attribute("style", style)
		;

		// Attributes have to be written before characters, because StAX accepts them only right
		// after the start tag.
		if(!StringUtility.isNullOrEmpty(dx)) {
			attribute("dx", dx);
		}
		if(!StringUtility.isNullOrEmpty(dy)) {
			attribute("dy", dy);
		}

		// Closes the text element, so callers never call endElement for it.
		return characters(text).endElement();
	}

	@Override
	public SvgWriter emptyElement(String localName) throws XMLStreamException {
		return (SvgWriter) super.emptyElement(localName);
	}

	@Override
	public SvgWriter startElement(String localName) throws XMLStreamException {
		return (SvgWriter) super.startElement(localName);
	}

	@Override
	public SvgWriter endElement() throws XMLStreamException {
		return (SvgWriter) super.endElement();
	}

	@Override
	public SvgWriter attribute(String localName, Object value) throws XMLStreamException {
		return (SvgWriter) super.attribute(localName, value);
	}

	@Override
	public SvgWriter attribute(String localName, String value) throws XMLStreamException {
		return (SvgWriter) super.attribute(localName, value);
	}

	@Override
	public SvgWriter characters(String text) throws XMLStreamException {
		return (SvgWriter) super.characters(text);
	}

}
