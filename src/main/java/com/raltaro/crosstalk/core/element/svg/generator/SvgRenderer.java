/*
 * Draws one geometry entity to an SVG writer, returning true when it handled the entity.
 */
package com.raltaro.crosstalk.core.element.svg.generator;

import javax.xml.stream.XMLStreamException;

import org.crosstalk.core.context.entity.decorations.XTdeGeometry;

public interface SvgRenderer {
	boolean render(SvgWriter writer, XTdeGeometry geoEntity) throws XMLStreamException;

}
