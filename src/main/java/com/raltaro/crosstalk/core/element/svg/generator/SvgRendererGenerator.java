/*
 * Writes every geometry entity of the context to one SVG file. generate scans all entities for
 * their position range and pads it. It builds an SvgRenderConfig whose offset is the padded
 * minimum, so drawn coordinates start near zero. It then writes the root element, an arrow marker,
 * a border and each entity via render. render offers the entity to the added renderers in order
 * and falls back to a labelled circle when none of them accepts it.
 */
package com.raltaro.crosstalk.core.element.svg.generator;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.crosstalk.core.context.entity.XTEntity;
import org.crosstalk.core.context.entity.decorations.XTdeGeometry;
import org.crosstalk.core.element.generator.AbstractFileGenerator;
import org.crosstalk.core.exception.XTProcessingException;
import org.crosstalk.utility.common.IdentifierUtility;
import org.crosstalk.utility.io.XmlPrettyPrintHandler;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SvgRendererGenerator extends AbstractFileGenerator implements SvgRenderer {

	private static final Logger logger = LoggerFactory.getLogger(SvgRendererGenerator.class);

	private static final long serialVersionUID = 1L;

	/**
	 * The type of this generator.
	 */
	public static final String TYPE = "Generator-SVG";

	private double scale = 1D;

	/**
	 * Consulted in insertion order by render; the first one returning true ends the search.
	 */
	private List<SvgRenderer> renderers = new ArrayList<>();

	/**
	 * This is the constructor for the generator. This will assign a random ID
	 * to the new generator.
	 */
	public SvgRendererGenerator() {
		this(IdentifierUtility.generateRandomIdentifier());
	}

	/**
	 * This is the constructor for the generator with an assigned ID to the new
	 * generator.
	 *
	 * @param id	The ID of the new generator.
	 */
	public SvgRendererGenerator(String id) {
		super(id, TYPE);
	}

	public SvgRendererGenerator setScale(double scale) {
		this.scale = scale;
		return this;
	}

	public double getScale() {
		return scale;
	}

	public SvgRendererGenerator addRenderer(SvgRenderer renderer) {
		renderers.add(renderer);
		return this;
	}

	@Override
	public void generate() throws XTProcessingException {
		File svgFile = getDataSinkAs(File.class);

		logger.info("Drawing SVG with scale [{}] to [{}]...", scale, svgFile);
		File parentDir = svgFile.getParentFile();
		if(parentDir != null) {
			parentDir.mkdirs();
		}

		int minX = Integer.MAX_VALUE;
		int minY = Integer.MAX_VALUE;
		int maxX = Integer.MIN_VALUE;
		int maxY = Integer.MIN_VALUE;
		// Bounds come from the raw geo:posX and geo:posY of all entities, before any scaling.
		for(XTEntity entity : context.getAll()) {
			minX = Math.min(minX, entity.getInteger("geo:posX"));
			minY = Math.min(minY, entity.getInteger("geo:posY"));
			maxX = Math.max(maxX, entity.getInteger("geo:posX"));
			maxY = Math.max(maxY, entity.getInteger("geo:posY"));
		}

		// Pads 1000 units on each side; with positions 2000 to 7000 the range becomes 1000 to
		// 8000.
		minX -= 1000;
		minY -= 1000;
		maxX += 1000;
		maxY += 1000;

		logger.info("...min x,y [{},{}] and max x,y [{},{}]...", minX, minY, maxX, maxY);

		try(BufferedOutputStream outputStream = new BufferedOutputStream(new FileOutputStream(svgFile))) {
			XMLStreamWriter xmlBaseWriter = XMLOutputFactory.newInstance().createXMLStreamWriter(outputStream, "UTF-8");
			// The padded minimum becomes the offset, so at scale 0.1 a position of 2000 lands at
			// (2000 - 1000) * 0.1 = 100.
			SvgRenderConfig config = new SvgRenderConfig(scale, minX, minY);
			SvgWriter writer = new SvgWriter(XmlPrettyPrintHandler.createProxy(xmlBaseWriter), config);

			writer.startDocument("UTF-8", "1.0");
			// Size adds another 1000 to the padded span; a span of 1000 to 8000 at scale 0.1 gives
			// (7000 + 1000) * 0.1 = 800.
			writer.startElement("svg").attribute("width", config.scale(maxX - minX + 1000)).attribute("height", config.scale(maxY - minY + 1000)).defaultNamespace("http://www.w3.org/2000/svg");

			// Arrow marker
			writer.startElement("defs");
			// Defines the marker that SvgWriter.line attaches via url(#arrow); orient auto turns
			// it along each line.
			writer.startElement("marker").attribute("id", "arrow").attribute("markerWidth", "20").attribute("markerHeight", "20").attribute("refX", "0").attribute("refY", "6").attribute("orient", "auto").attribute("markerUnits", "strokeWidth").attribute("viewBox", "0 0 40 40");
			writer.emptyElement("path").attribute("d", "M0, 0 L0,12 L18, 6 z").attribute("fill", "#f00");
			writer.endElement();
			writer.endElement();

			// Draw a thin border around the entire image
			writer.rect(2, 2, config.scale(maxY - minY + 1000) - 3, config.scale(maxX - minX + 1000) - 3, "stroke-width:4;stroke:black;fill:none");

			// Draw each element
			for(XTdeGeometry geoEntity : context.getAllAs(XTdeGeometry.class)) {
				render(writer, geoEntity);
			}

			writer.endElement();
			writer.endDocument();
		} catch (Throwable t) {
			logger.error("Failed to generate SVG.", t);
			throw new XTProcessingException("Failed to generate SVG.", t);
		}
	}

	@Override
	public boolean render(SvgWriter writer, XTdeGeometry geoEntity) throws XMLStreamException {
		for(SvgRenderer renderer : renderers) {
			if(renderer.render(writer, geoEntity)) {
				return true;
			}
		}

		// Fallback drawing: a radius 5 circle at the scaled position, grouped with optional
		// labels.
		SvgRenderConfig config = writer.getConfig();
		int posX = config.getPosX(geoEntity);
		int posY = config.getPosY(geoEntity);

		writer.startElement("g")
			.circle(posX, posY, 5, "stroke:black;fill:lightblue");

			if(geoEntity.has("md:area")) {
				// Removes each H followed by digits and appends the id, so area "AreaH12" with id
				// E7 reads "Area[E7]"; dy -1.0em lifts it one line above the point.
				String name = geoEntity.getString("md:area").replaceAll("H\\d+", "") + "[" + geoEntity.getId() + "]";
				writer.text(name, posX + 10, posY, null, "-1.0em", "stroke:none;fill:lightblue");
			}

			if(geoEntity.has("md:blockName")) {
				// Drops "_HFT3-" and sits at -2.0em, one line above the area label.
				String blockName = geoEntity.getString("md:blockName").replace("_HFT3-", "");
				writer.text(blockName, posX + 10, posY, null, "-2.0em", "stroke:none;fill:lightblue");
			}

		writer.endElement();

		// Always true, so the generator counts every entity as drawn.
		return true;
	}
}
