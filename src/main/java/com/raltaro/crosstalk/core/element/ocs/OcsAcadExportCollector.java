/*
 * Reads an XML export of CAD block elements into entities of the shared context, then reshapes
 * them into conveyors, motors, subelements, switches, stations and MFS mappings. collect() can
 * first check the file against an XSD. It then parses the file and turns each <Element> node into
 * one entity with geometry and md:/mfp: properties. After that it runs recognizeEntities,
 * filterEntities, validateEntities and postProcessEntities in that order, all on the context
 * inherited from AbstractFileCollector. Recognition drops unusable entities and re-registers the
 * rest under derived ids, attaching them as children of conveyor entities it creates on demand.
 * The nested renderer classes draw such entities as SVG, choosing shapes by the stored block name.
 */
package com.raltaro.crosstalk.core.element.ocs;

import com.raltaro.crosstalk.core.context.entity.XTdeMFP;
import com.raltaro.crosstalk.core.element.scad.PcadXmlExportCollector;
import com.raltaro.crosstalk.core.element.svg.generator.SvgRenderConfig;
import com.raltaro.crosstalk.core.element.svg.generator.SvgRenderer;
import com.raltaro.crosstalk.core.element.svg.generator.SvgWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.transform.sax.SAXSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.crosstalk.core.context.XTContext;
import org.crosstalk.core.context.entity.XTEntity;
import org.crosstalk.core.context.entity.XTEntityImpl;
import org.crosstalk.core.context.entity.decorations.XTdeGeometry;
import org.crosstalk.core.context.entity.decorations.XTdeTreeNode;
import org.crosstalk.core.element.base.ProcessingProblem;
import org.crosstalk.core.element.collector.AbstractFileCollector;
import org.crosstalk.core.exception.XTProcessingException;
import org.crosstalk.utility.common.IdentifierUtility;
import org.crosstalk.utility.io.XmlNamespaceFilter;
import org.crosstalk.utility.java.StringUtility;
import org.crosstalk.utility.logging.LogUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

/**
 * Collector registered under TYPE; each instance fills the context of its base class and keeps
 * three reusable matchers plus its filter and validation settings.
 */
public class OcsAcadExportCollector extends AbstractFileCollector {

	private static final long serialVersionUID = 1L;
	private static final Logger logger = LoggerFactory.getLogger(OcsAcadExportCollector.class);

	/**
	 * Collector type passed to the base class and recorded as the processor on every warning
	 * raised by addWarn.
	 */
	public static final String TYPE = "Collector-OCS_ACAD";

	/**
	 * Child tag names of an <Element> node, compared by createEntityFromElement against
	 * getNodeName().
	 */
	public static final String TAG_BLOCK_TYPE = "BlockType";
	public static final String TAG_NAME = "Name";
	public static final String TAG_AREA = "Area";
	public static final String TAG_ELEMENT_COLOR = "ElementColor";

	public static final String TAG_POSITION_X = "PositionX";
	public static final String TAG_POSITION_Y = "PositionY";
	public static final String TAG_POSITION_Z = "PositionZ";
	public static final String TAG_BLOCK_TRANSFORM = "BlockTransform";
	public static final String TAG_SCALE_FACTORS = "ScaleFactors";
	public static final String TAG_NORMAL = "Normal";

	public static final String TAG_LEADER = "Leader";
	public static final String TAG_SIMLAYER_NAME = "SimLayerName";
	public static final String TAG_SIMLAYER_NUMBER = "SimLayerNumber"; // Level
	public static final String TAG_ROTATION = "Rotation";
	public static final String TAG_LENGTH = "Length";
	public static final String TAG_WIDTH = "Width";
	public static final String TAG_HEIGHT = "Height";
	public static final String TAG_PLACES = "Places";

	/**
	 * Tags nested inside the Attributes child; the four BMK variants all write the same md:BMK
	 * property, so a later one overwrites an earlier one.
	 */
	public static final String TAG_ATTRIBUTES = "Attributes";
	public static final String TAG_ATTRIBUTES_BMK_1 = "BMK_1";
	public static final String TAG_ATTRIBUTES_BMK_LT1_1 = "BMK_LT1_1";
	public static final String TAG_ATTRIBUTES_BMK_SC1_1 = "BMK_SC1_1";
	public static final String TAG_ATTRIBUTES_BMK_NOTHALT_1 = "BMK_NOTHALT_1";
	public static final String TAG_ATTRIBUTES_DIRECTION = "DIRECTION";
	public static final String TAG_ATTRIBUTES_TRANSLOG_DESC = "Translog_Desc";
	public static final String TAG_ATTRIBUTES_WINKEL = "Winkel1";
	public static final String TAG_ATTRIBUTES_STOPPER = "STOPPER";
	public static final String TAG_ATTRIBUTES_TYPE = "TYPE";

	public static final String TAG_CURVE_ANGLE = "CurveAngle";
	public static final String TAG_SPEED = "Speed";
	public static final String TAG_TYPICAL = "Typical";

	// Temporary Properties

	private static final String PK_TMP_WINKEL = "tmp:winkel1";
	/**
	 * Keys with the tmp: prefix, together with PK_TMP_WINKEL, carry parsed values from
	 * createEntityFromElement to recognizeEntities; postProcessEntities deletes every key with
	 * that prefix.
	 */
	private static final String PK_TMP_X = "tmp:x";
	private static final String PK_TMP_Y = "tmp:y";
	private static final String PK_TMP_Z = "tmp:z";

	/**
	 * Matchers keep state, so each is reset with its input before every use; they are built once
	 * per instance in the initializer below.
	 */
	private final Matcher areaMatcher;
	private final Matcher scannerBMKMatcher;
	private final Matcher leaderMatcher;

	{
		// An area is accepted only if the whole string matches: optional GRZ_ prefix, letters with
		// 2 or 3 digits, two more digits, anything, three digits, then an optional underscore
		// suffix; H0601CCC51501 matches.
		this.areaMatcher = Pattern.compile("(GRZ_)?(([A-Z]+\\d{2,3})\\d{2}.*(\\d{3}))(_.*)?").matcher("");
		// A BMK such as 12D345 (optional minus, digits, D, three digits) marks a scanner block
		// that recognizeEntities discards.
		this.scannerBMKMatcher = Pattern.compile("-?[0-9]+D(\\d{3})").matcher("");
		// Captures three comma-separated numbers in parentheses, each optionally signed,
		// fractional and in E notation, for example (1234.56,-7.8,0).
		this.leaderMatcher = Pattern
				.compile("\\((-?\\d+\\.?\\d*(?:E-?\\d+)?),(-?\\d+\\.?\\d*(?:E-?\\d+)?),(-?\\d+\\.?\\d*(?:E-?\\d+)?)\\)").matcher("");
	}

	/**
	 * Regex that must match the entire id of every kept entity; null or empty disables filtering.
	 */
	private String filter = null;
	/**
	 * When true, collect() checks the file against the XSD before parsing it.
	 */
	private boolean validate = false;

	/**
	 * Uses a random identifier as the collector id.
	 */
	public OcsAcadExportCollector() {
		this(IdentifierUtility.generateRandomIdentifier());
	}

	public OcsAcadExportCollector(final String id) {
		super(id, TYPE);
	}

	public void setValidate(final boolean validate) {
		this.validate = validate;
	}

	public boolean isValidate() {
		return this.validate;
	}

	public void setFilter(final String filter) {
		this.filter = filter;
	}

	/**
	 * True only for a non-null, non-empty filter string.
	 */
	public boolean hasFilter() {
		return !StringUtility.isNullOrEmpty(this.filter);
	}

	/**
	 * Runs the whole pipeline. The four steps after parsing must keep this order: filtering and
	 * validation expect the ids and types assigned during recognition, and the Y negation must
	 * happen once at the end. Any Throwable, including schema, parse and number-format failures,
	 * is rethrown as the error built by LogUtil.logAndCreateError.
	 */
	@Override
	public void collect() throws XTProcessingException {
		final long startTime = System.currentTimeMillis();

		logger.info("...collecting from [{}]...", getDataSource());

		try {
			final File sourceFile = getDataSourceAs(File.class);

			// Validate the schema
			if (isValidate()) {
				validate(sourceFile);
			}

			// Parse the XML document without resolving external entities
			final DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
			// These features turn off external general and parameter entities and external DTD
			// loading, and setExpandEntityReferences(false) leaves entity references unexpanded,
			// so the file alone supplies the content.
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			documentBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			documentBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			documentBuilderFactory.setExpandEntityReferences(false);
			final Document document = documentBuilderFactory.newDocumentBuilder().parse(sourceFile);
			// getElementsByTagName returns every Element node in document order at any depth.
			final NodeList elementNodeList = document.getElementsByTagName("Element");
			final int numElementNodes = elementNodeList.getLength();

			logger.info("...found [{}] element nodes...", numElementNodes);

			// Convert every element-node into an entity.
			for (int i = 0; i < numElementNodes; i++) {
				// Ids are 0, 1, 2 and so on in document order; recognition later replaces them
				// with names derived from area and block name.
				createEntityFromElement((Element) elementNodeList.item(i), String.valueOf(i));
			}

			recognizeEntities();
			filterEntities();
			validateEntities();
			postProcessEntities();
		} catch (final Throwable t) {
			throw LogUtil.logAndCreateError(logger, "Failed to collect entities from [" + getDataSource() + "].", t);
		}

		final long duration = System.currentTimeMillis() - startTime;
		logger.info("...finished sucessfully with [{}] entities in [{}] ms.", getContext().size(), duration);
	}

	/**
	 * Builds one entity from an <Element>. It starts as a Subelement tagged BIN at level 0, and
	 * each non-empty child tag is copied into geometry or properties. The entity is added to the
	 * context even if no tag was recognized, so recognizeEntities must drop incomplete ones.
	 */
	private void createEntityFromElement(final Element element, final String identifier) {
		// Create a new entity and set the binary flag
		final XTEntity entity = new XTEntityImpl(identifier, "Subelement").set("tu:types", "BIN");

		// Set the geometry defaults
		final XTdeGeometry geoEntity = entity.asGeometry().setLevel(0);
		final XTdeMFP mfpEntity = entity.as(XTdeMFP.class);

		final NodeList childNodes = element.getChildNodes();
		final int numChildNodes = childNodes.getLength();

		for (int i = 0; i < numChildNodes; i++) {
			final Node childNode = childNodes.item(i);
			// Text of whitespace-only nodes between child elements trims to empty and is skipped
			// by the check below.
			final String elementText = childNode.getTextContent().trim();

			// Skip empty elements
			if (!elementText.isEmpty()) {
				switch (childNode.getNodeName()) {
				case TAG_BLOCK_TYPE:
					entity.set("md:blockType", elementText);
					break;
				case TAG_NAME:
					entity.set("md:blockName", elementText);
					break;
				// The area becomes both md:area and the initial mechanical name; recognition may
				// later overwrite mfp:mechanicalName.
				case TAG_AREA:
					entity.set("md:area", elementText);
					entity.set("mfp:mechanicalName", elementText);
					break;
				case TAG_ELEMENT_COLOR:
					// Only colors in the form "r,g,b" are taken over
					if (elementText.matches("\\d+,\\d+,\\d+")) {
						entity.set("md:color", elementText);
					}
					break;
				case TAG_POSITION_X:
					geoEntity.setPosX(toDouble(elementText));
					break;
				case TAG_POSITION_Y:
					geoEntity.setPosY(toDouble(elementText));
					break;
				case TAG_POSITION_Z:
					geoEntity.setPosZ(toDouble(elementText));
					break;
				// Overrides the level 0 default set above.
				case TAG_SIMLAYER_NUMBER:
					geoEntity.setLevel(toInt(elementText));
					break;
				case TAG_ROTATION:
					geoEntity.setRotation(toDouble(elementText));
					break;
				case TAG_LENGTH:
					geoEntity.setLength(toDouble(elementText));
					break;
				case TAG_WIDTH:
					geoEntity.setWidth(toDouble(elementText));
					break;
				case TAG_HEIGHT:
					geoEntity.setHeight(toDouble(elementText));
					break;
				case TAG_PLACES:
					// Adding 0.25 before truncating rounds up only fractions of 0.75 or more: 4.75
					// gives 5, while 4.7 gives 4.
					mfpEntity.setConveyorPlaces((int) (toDouble(elementText) + 0.25));
					break;
				case TAG_ATTRIBUTES:
					final NodeList attributesNodeList = childNode.getChildNodes();
					final int numAttributesNode = attributesNodeList.getLength();

					for (int j = 0; j < numAttributesNode; j++) {
						final Node attributesNode = attributesNodeList.item(j);
						final String attributeText = attributesNode.getTextContent().trim();

						// Same empty-text skip as for the outer children.
						if (!attributeText.isEmpty()) {
							switch (attributesNode.getNodeName()) {
							case TAG_ATTRIBUTES_BMK_1:
							case TAG_ATTRIBUTES_BMK_LT1_1:
							case TAG_ATTRIBUTES_BMK_SC1_1:
							case TAG_ATTRIBUTES_BMK_NOTHALT_1:
								entity.set("md:BMK", attributeText);
								break;
							case TAG_ATTRIBUTES_WINKEL:
								// Winkel1 is the rotation in radians, stored in degrees
								double winkel = Double.parseDouble(attributeText);
								// Radians are converted and rounded to whole degrees, so 1.5708
								// becomes 90; handleWinkel1 later adds this to the rotation.
								winkel = Math.round(winkel * 180.0 / Math.PI);
								entity.set(PK_TMP_WINKEL, winkel);
								break;
							case TAG_ATTRIBUTES_STOPPER:
								// STOPPER -> simple stopper position
								if ("ON".equalsIgnoreCase(attributeText)) {
									entity.set("ocs:stopper", true);
								}
								break;
							// substring(3) drops the first three characters; a value shorter than
							// three characters throws and aborts collect().
							case TAG_ATTRIBUTES_TYPE:
								// TYPE of a curve, simple type name
								entity.set("geo:curveAngle", attributeText.substring(3));
								break;
							case TAG_ATTRIBUTES_DIRECTION:
								// DIRECTION of a curve
								entity.set("geo:curveDirection", attributeText);
								break;
							case TAG_ATTRIBUTES_TRANSLOG_DESC:
								// Translog_Desc = MFS names
								entity.set("mfp:mfsNames", attributeText);
								break;
							}
						}
					}
					break;
				case TAG_SPEED:
					entity.set("mfp:conveyorSpeed", toDouble(elementText));
					break;
				case TAG_LEADER:
					// find() takes the first (x,y,z) triple anywhere in the text. Each number is
					// rounded to one decimal, so -7.86 becomes -7.9, and is parked under tmp: keys
					// until handleLeaderPosition copies it into the position.
					if (this.leaderMatcher.reset(elementText).find()) {
						// the geoEntity.setPosX() is used for the real ACAD
						// PositionX.
						double x = Math.round(Double.parseDouble(this.leaderMatcher.group(1)) * 10.0) / 10.0;
						double y = Math.round(Double.parseDouble(this.leaderMatcher.group(2)) * 10.0) / 10.0;
						double z = Math.round(Double.parseDouble(this.leaderMatcher.group(3)) * 10.0) / 10.0;
						entity.set(PK_TMP_X, x);
						entity.set(PK_TMP_Y, y);
						entity.set(PK_TMP_Z, z);
					} else {
						logger.warn("Leader has unknown format: [{}]", elementText);
					}
					break;
				case TAG_SIMLAYER_NAME:
				case TAG_NORMAL:
				case TAG_BLOCK_TRANSFORM:
				case TAG_SCALE_FACTORS:
					// Nothing happens here ...
					break;
				default:
					// Any other non-empty tag is only echoed to standard output; the entity keeps
					// no value from it.
					System.out.println(">>" + childNode.getNodeName() + "::" + elementText);
					break;
				}
			}
		}

		// Added in every case; whether it survives is decided in recognizeEntities.
		getContext().add(entity);
	}

	/**
	 * Applies the same comma replacement, but Integer.parseInt then needs a plain integer, so "3"
	 * parses and "3,0" throws.
	 */
	private int toInt(final String text) {
		final String sanitizedText = text.replace(',', '.');
		return Integer.parseInt(sanitizedText);
	}

	/**
	 * Accepts a comma as decimal separator, so "12,5" becomes 12.5; other malformed text throws
	 * NumberFormatException.
	 */
	private double toDouble(final String text) {
		final String sanitizedText = text.replace(',', '.');
		return Double.parseDouble(sanitizedText);
	}

	/**
	 * Sorts every parsed entity. It removes those that lack an area or block name, have a
	 * non-matching area, have an attachment or PENSI block, or carry a scanner BMK. Each remaining
	 * entity is offered to four handlers and removed if none claims it.
	 */
	private void recognizeEntities() {
		logger.info("...recognizing entities...");

		final XTContext context = getContext();

		for (final XTEntity entity : context.getAllAsArray()) {
			if (!entity.hasAll("md:area", "md:blockName")) {
				logger.warn("...removing entity without area or block name [{}]...", entity);
				context.remove(entity);
			} else {
				// Rotation and Leader position are applied before the removal checks below, so
				// they also run on entities discarded there.
				this.handleWinkel1(entity);
				this.handleLeaderPosition(entity);

				final String mdArea = entity.getString("md:area");
				final String mdBlockName = entity.getString("md:blockName");

				if (!this.areaMatcher.reset(mdArea).matches()) {
					logger.trace("...removing entity without matching area [{}]...", entity);
					context.remove(entity);
				} else if (mdBlockName.startsWith("_HFT3-BFS-")) {
					logger.trace("...removing attachment entity [{}]...", entity);
					context.remove(entity);
				} else if (mdBlockName.startsWith("_HFT3-UF-PENSI-")) {
					logger.trace("...removing PENSI entity [{}]...", entity);
					context.remove(entity);
				} else if (entity.has("md:BMK") && this.scannerBMKMatcher.reset(entity.getString("md:BMK")).matches()) {
					logger.trace("...removing Scanner entity [{}]...", entity);
					context.remove(entity);
				} else {
					// Short-circuit || stops at the first handler that returns true. Order
					// matters: the accumulation handler owns _HFT3-UF-ABG-SF- blocks, which the
					// circulation handler's general _HFT3-UF- prefix would otherwise take.
					boolean handled = false;
					handled = handled || handleStatDummyTypical(entity, mdBlockName, mdArea);
					handled = handled || handleAccumulationConveyorEntities(entity, mdBlockName, mdArea);
					handled = handled || handleCirculationConveyorEntities(entity, mdBlockName, mdArea);
					handled = handled || handleStationEntities(entity, mdBlockName, mdArea);

					// Unclaimed block types are dropped without a warning.
					if (!handled) {
						context.remove(entity);
					}
				}
			}
		}

		logger.info("...recognized [{}] entities...", getContext().size());
	}

	/**
	 * Adds the Winkel1 degrees to the Rotation tag value, or to 0 if it is absent: Winkel1 90 on
	 * rotation 10 gives 100. The temporary key is then removed, so a second call adds nothing.
	 */
	private void handleWinkel1(final XTEntity entity) {
		if (!entity.has(PK_TMP_WINKEL)) {
			return;
		}

		final XTdeGeometry geoEntity = entity.asGeometry();
		final double winkel = entity.getDouble(PK_TMP_WINKEL);
		final double rotation = geoEntity.getRotation(0.0);

		geoEntity.setRotation(winkel + rotation);
		geoEntity.clear(PK_TMP_WINKEL);
	}

	/**
	 * Leader coordinates replace the PositionX/Y/Z values only when all three were parsed; the tmp
	 * keys stay until postProcessEntities.
	 */
	private void handleLeaderPosition(final XTEntity entity) {
		if (!entity.hasAll(PK_TMP_X, PK_TMP_Y, PK_TMP_Z)) {
			return;
		}

		entity.asGeometry().setPosX(entity.getDouble(PK_TMP_X)).setPosY(entity.getDouble(PK_TMP_Y))
				.setPosZ(entity.getDouble(PK_TMP_Z));
	}

	/**
	 * Merges motor dummy blocks into one MfsMapping per translog name; the entity is removed first
	 * and re-added only when it becomes the first mapping of its name.
	 */
	private boolean handleStatDummyTypical(XTEntity entity, final String mdBlockName, final String mdArea) {
		// MOT_DUMMY_TYPICAL blocks are turned into MfsMapping entities.
		if (mdBlockName.matches(".*MOT_DUMMY_TYPICAL_.*")) {
			this.context.remove(entity);

			// Create a new Entity for an MD-side station
			// id = name = mfp:mfsNames = H06+L50+L51+L52...
			// type = MfsMapping
			// mfp:mechanicalName =
			// H0601CCC51501,H0601CCC51502,H0601CCC51503...
			final String mechanicalName = mdArea;
			// Without MFS names the entity stays removed and only a warning remains; returning
			// true keeps the other handlers from claiming it.
			if (!entity.has("mfp:mfsNames")) {
				addWarn("MFS Mapping [" + mechanicalName + "] is missing MFS Name");
				return true;
			}
			// The translog name is the first three characters of the area, a '+', then the MFS
			// names with dashes turned into '+': area H0601CCC51501 with L50-L51 gives
			// H06+L50+L51.
			final String translogName = mechanicalName.substring(0, 3) + '+'
					+ entity.getString("mfp:mfsNames").replace('-', '+');

			// On the first occurrence the entity itself becomes the mapping, re-added under the
			// new id so later has() and get() calls by that name find it.
			if (!this.context.has(translogName)) {
				entity.setId(translogName).setName(translogName).setType("MfsMapping")
						.set("mfp:mechanicalName", mechanicalName).set("mfp:mfsNames", translogName);
				this.context.add(entity);
			} else {
				// Append the mechanical name of this motor
				entity = this.context.get(translogName);

				// Later occurrences only append their area to the comma-separated list, such as
				// H0601CCC51501,H0601CCC51502; their own entity is not re-added.
				final String mechanicalNames = entity.getString("mfp:mechanicalName") + "," + mechanicalName;
				entity.set("mfp:mechanicalName", mechanicalNames);
			}

			return true;
		}

		return false;
	}

	/**
	 * Circulation blocks (_HFT3-UF-) become motors or numbered subelements under a Circulation
	 * conveyor named after the area prefix.
	 */
	private boolean handleCirculationConveyorEntities(XTEntity entity, final String mdBlockName, final String mdArea) {
		// Keeps letters, digits, letters and three digits: H0201CCC00201 gives H0201CCC002, and an
		// area not of this shape passes unchanged.
		final String ccName = mdArea.replaceFirst("([A-Z]+\\d+[A-Z]+\\d{3}).*", "$1");
		// The specific prefixes are tested before the general _HFT3-UF- branch, which would
		// otherwise match them too.
		if (mdBlockName.startsWith("_HFT3-UF-A-")) {
			this.context.remove(entity);

			// The motor name adds +M and the area's last two characters: with ccName H0201CCC002
			// and an area ending in 01, the name is H0201CCC002+M01 and the short name 002+M01.
			final String bmk = "+M" + mdArea.substring(mdArea.length() - 2);
			final String name = ccName + bmk;
			final String shortName = ccName.substring(ccName.length() - 3) + bmk;

			entity.setId(name).setName(name).setShortName(shortName).setType("Motor").setSubtype("OCS")
					.set("mfp:mechanicalName", name);
			// This fixed length replaces any Length read from the file for this block type.
			entity.asGeometry().setLength(800.0);

			// The parent conveyor is created on first use, and addChild links the entity into it.
			getCirculationConveyor(ccName).addChild(entity);

			// Each branch removes the entity before renaming it and adds it afterwards, so the
			// context holds it under its new id.
			this.context.add(entity);

			return true;
		} else if (mdBlockName.startsWith("_HFT3-UF-TL-UST")) {
			this.context.remove(entity);

			final String entityName = findNextSubelementName(ccName);

			entity.setId(entityName).setName(entityName).setType("Subelement");
			entity.asGeometry().setLength(800.0);
			getCirculationConveyor(ccName).addChild(entity);

			this.context.add(entity);

			return true;
		} else if (mdBlockName.startsWith("_HFT3-UF-")) {
			this.context.remove(entity);

			final String entityName = findNextSubelementName(ccName);

			entity.setId(entityName).setName(entityName).setType("Subelement");
			getCirculationConveyor(ccName).addChild(entity);

			this.context.add(entity);

			return true;
		}

		return false;
	}

	/**
	 * Accumulation blocks are keyed by the full area. They become motors, numbered subelements
	 * with block-specific lengths, or one of four switch kinds named by suffix, all children of an
	 * Accumulation conveyor whose id is the area.
	 */
	private boolean handleAccumulationConveyorEntities(XTEntity entity, final String mdBlockName, final String mdArea) {
		final String acName = mdArea;
		if (mdBlockName.startsWith("_HFT3-SF-A-")) {
			this.context.remove(entity);

			// Area H0601CCC51501 yields short name +501M01 and motor name H0601CCC51501+501M01.
			final String bmk = "+" + acName.substring(acName.length() - 3) + "M01";
			final String name = acName + bmk;

			entity.setId(name).setName(name).setShortName(bmk).setType("Motor") //
					.setSubtype("OCS") //
					.set("mfp:mechanicalName", name);
			entity.asGeometry().setLength(800.0);

			getAccumulationConveyor(acName).addChild(entity);

			this.context.add(entity);

			return true;
		} else if (mdBlockName.startsWith("_HFT3-SF-VZG-")) {
			this.context.remove(entity);

			final String entityName = findNextSubelementName(acName);

			entity.setId(entityName).setName(entityName).setType("Subelement");
			entity.asGeometry().setLength(525.0);
			getAccumulationConveyor(acName).addChild(entity);

			this.context.add(entity);

			return true;
		} else if (mdBlockName.startsWith("_HFT3-VF-")) {
			this.context.remove(entity);

			final String entityName = findNextSubelementName(acName);

			entity.setId(entityName).setName(entityName).setType("Subelement");
			entity.asGeometry().setLength(2950.0);
			getAccumulationConveyor(acName).addChild(entity);

			this.context.add(entity);

			return true;
		} else if (mdBlockName.startsWith("_HFT3-SF-UG-")) {
			this.context.remove(entity);

			final String entityName = findNextSubelementName(acName);

			entity.setId(entityName).setName(entityName).setType("Subelement");
			entity.asGeometry().setLength(800.0);
			getAccumulationConveyor(acName).addChild(entity);

			this.context.add(entity);

			return true;
		} else if (mdBlockName.startsWith("_HFT3-GF-UG-")) {
			this.context.remove(entity);

			final String entityName = findNextSubelementName(acName);

			entity.setId(entityName).setName(entityName).setType("Subelement");
			final XTdeGeometry geoEntity = entity.asGeometry();
			// Moves the start point 1000 back along the rotation before setting length 1000:
			// rotation 0 shifts X by -1000, and rotation 90 shifts Y by +1000. Y is still
			// unflipped here; postProcessEntities negates it afterwards.
			final double radians = Math.toRadians(geoEntity.getRotation(0.0));
			geoEntity.setPosX(geoEntity.getPosX() - Math.cos(radians) * 1000.0)
					.setPosY(geoEntity.getPosY() + Math.sin(radians) * 1000.0).setLength(1000.0);
			getAccumulationConveyor(acName).addChild(entity);

			this.context.add(entity);

			return true;
		} else if (mdBlockName.startsWith("_HFT3-UF-ABG-SF-")) {
			// Switch ids are the area plus a fixed suffix (+SWOUT, +SWIN, +SWBOUT, +SWBIN), so
			// each area gets one id per switch kind.
			this.context.remove(entity);

			final String entityName = acName + "+SWOUT";

			entity.setId(entityName).setName(entityName).setType("Switch").setSubtype("OCS") //
					.set("ocs:switchType", "EXIT");

			getAccumulationConveyor(acName).addChild(entity);

			this.context.add(entity);

			return true;

		} else if (mdBlockName.startsWith("_HFT3-SF-AUG-UF-")) {
			this.context.remove(entity);

			final String entityName = acName + "+SWIN";

			entity.setId(entityName).setName(entityName).setType("Switch").setSubtype("OCS") //
					.set("ocs:switchType", "ENTRANCE");

			getAccumulationConveyor(acName).addChild(entity);

			this.context.add(entity);

			return true;
		} else if (mdBlockName.startsWith("_HFT3-SF-ABG-SF-")) {
			this.context.remove(entity);

			final String entityName = acName + "+SWBOUT";

			entity.setId(entityName).setName(entityName).setType("Switch").setSubtype("OCS") //
					.set("ocs:switchType", "BUFFER_EXIT");
			getAccumulationConveyor(acName).addChild(entity);

			this.context.add(entity);

			return true;

		} else if (mdBlockName.startsWith("_HFT3-SF-AUG-SF-")) {
			this.context.remove(entity);

			final String entityName = acName + "+SWBIN";

			entity.setId(entityName).setName(entityName).setType("Switch").setSubtype("OCS") //
					.set("ocs:switchType", "BUFFER_ENTRANCE");
			getAccumulationConveyor(acName).addChild(entity);

			this.context.add(entity);

			return true;

		} else if (mdBlockName.startsWith("_HFT3-SF-")) {
			this.context.remove(entity);

			final String entityName = findNextSubelementName(acName);

			entity.setId(entityName).setName(entityName).setType("Subelement");
			getAccumulationConveyor(acName).addChild(entity);

			this.context.add(entity);

			return true;
		}

		return false;
	}

	/**
	 * Station blocks keep their entity but take the area as id and name, with the type chosen by
	 * prefix.
	 */
	private boolean handleStationEntities(final XTEntity entity, final String mdBlockName, final String mdArea) {
		if (mdBlockName.startsWith("_HFT3-EST-")) {
			this.context.remove(entity);

			entity.setId(mdArea).setName(mdArea).setType("PouchUnloadingStation");
			this.context.add(entity);

			return true;
		} else if (mdBlockName.startsWith("_HFT3-APL-BST-")) {
			this.context.remove(entity);

			entity.setId(mdArea).setName(mdArea).setType("PouchLoadingStation");
			this.context.add(entity);

			return true;
		}

		return false;
	}

	/**
	 * Returns the first unused baseName_n, starting at 1: with X_1 and X_2 taken it returns X_3,
	 * so numbering follows processing order.
	 */
	private String findNextSubelementName(final String baseName) {
		int counter = 0;
		while (this.context.has(baseName + '_' + (++counter))) {
			// NOP
		}
		return baseName + '_' + counter;
	}

	/**
	 * Lazily creates the Circulation conveyor at the origin with md:area set, which lets it pass
	 * filterEntities; returns the context's tree-node view for attaching children.
	 */
	private XTdeTreeNode getCirculationConveyor(final String name) {
		if (!this.context.has(name)) {
			final XTEntity entity = new XTEntityImpl(name, "Conveyor").setName(name).set("md:area", name)
					.setSubtype("Circulation").set("mfp:mechanicalName", name).asGeometry().setPosition(0.0, 0.0,
							0.0);
			this.context.add(entity);
		}

		return this.context.getAs(name, XTdeTreeNode.class);
	}

	/**
	 * Same as getCirculationConveyor, but with subtype Accumulation and no mechanical name.
	 */
	private XTdeTreeNode getAccumulationConveyor(final String name) {
		if (!this.context.has(name)) {
			final XTEntity entity = new XTEntityImpl(name, "Conveyor").setName(name).set("md:area", name)
					.setSubtype("Accumulation").asGeometry().setPosition(0.0, 0.0, 0.0);
			this.context.add(entity);
		}

		return this.context.getAs(name, XTdeTreeNode.class);
	}

	/**
	 * Keeps only entities that have md:area and whose whole id matches the filter regex. Motor,
	 * switch and subelement ids carry suffixes such as +M01 or _1, so the pattern must allow those
	 * for such entities to stay.
	 */
	private void filterEntities() {
		if (!hasFilter()) {
			logger.info("...no filter for entities...");
			return;
		}

		logger.info("...filtering entities...");

		final Matcher matcher = Pattern.compile(this.filter).matcher("");
		for (final XTEntity entity : this.context.getAll()) {
			if (!entity.has("md:area") || !matcher.reset(entity.getId()).matches()) {
				this.context.remove(entity);
			}
		}
	}

	/**
	 * Only warns and never removes. Each MfsMapping needs mfp:mfsNames, and after a trailing +Mnn
	 * is dropped the name may have at most 18 characters: H06+L50+L51+L52+L53 has 19 and is
	 * reported.
	 */
	private void validateEntities() {
		logger.info("...validating entities...");

		for (final XTEntity entity : getContext().getAll()) {
			if (!entity.isType("MfsMapping")) {
				continue;
			}

			if (!entity.has("mfp:mfsNames")) {
				addWarn("MFS Mapping [" + entity.getName() + "] is missing MFS Name");
			} else {
				if (entity.getString("mfp:mfsNames").replaceFirst("\\+M\\d{2}$", "").length() > 18) {
					addWarn("MFS Mapping [" + entity.getName() + "] is longer than allowed.");
				}
			}
		}
	}

	/**
	 * Warnings are collected as processing problems, not thrown.
	 */
	private void addWarn(final String message) {
		addProblem(ProcessingProblem.warn(message).setProcessor(TYPE));
	}

	/**
	 * Runs once at the end: removes all tmp: properties and negates the Y position of every
	 * entity, conveyors included; a second run would flip Y back.
	 */
	private void postProcessEntities() {
		logger.info("...post-processing entities...");

		this.context.streamAll().map(entity -> entity.asGeometry()).forEach(geoEntity -> {
			geoEntity.getPropertyKeys().stream().filter(key -> key.startsWith("tmp:")).forEach(key -> {
				geoEntity.clear(key);
			});

			geoEntity.setPosY(-geoEntity.getPosY());
		});
	}

	/**
	 * Checks a file against the XSD resource loaded from the classpath, passing the input through
	 * XmlNamespaceFilter with the given namespace URI. On failure the parser location is logged
	 * and the same Throwable is rethrown.
	 */
	public static void validate(final File sourceFile) throws Exception {
		logger.info("...validating [{}]...", sourceFile);

		logger.info("...loading schema...");
		final Schema schema = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema")
				.newSchema(PcadXmlExportCollector.class.getResource("/ssn-crosstalk/acad/scad-schema.xsd"));

		logger.info("...validating file...");
		try (InputStream is = new FileInputStream(sourceFile)) {
			final XmlNamespaceFilter nsFilter = new XmlNamespaceFilter(
					"http://www.ssi.xtalk.com/Scad");
			schema.newValidator().validate(new SAXSource(nsFilter, new InputSource(is)));
			logger.info("...validation successful.");
		} catch (final Throwable t) {
			logErrorLocation(t);
			throw t;
		}
	}

	/**
	 * Walks the cause chain and logs the line and column of the first SAXParseException only;
	 * nothing is logged if there is none.
	 */
	private static void logErrorLocation(final Throwable t) {
		Throwable current = t;
		while (current != null) {
			if (current instanceof SAXParseException) {
				final SAXParseException spe = (SAXParseException) current;
				logger.error("Parser Location: Line: [{}], Column [{}], Message [{}]", spe.getLineNumber(),
						spe.getColumnNumber(), spe.getMessage());
				return;
			}
			current = current.getCause();
		}
	}

	/**
	 * Prints whether the sample area matches the circulation-name regex and what it reduces to
	 * (true, then H0201CCC002).
	 */
	public static void main(final String[] args) throws Exception {
		final String name = "H0201CCC00201";
		final String regex = "([A-Z]+\\d+[A-Z]+\\d{3}).*";

		System.out.println(name.matches(regex));
		System.out.println(name.replaceFirst(regex, "$1"));
	}

	/**
	 * Draws station and motor-dummy entities and returns false for anything else, including
	 * entities without md:blockName such as the conveyors the collector creates.
	 */
	public static class StationRenderer implements SvgRenderer {
		@Override
		public boolean render(final SvgWriter writer, final XTdeGeometry geoEntity) throws XMLStreamException {
			if (!geoEntity.has("md:blockName")) {
				return false;
			}

			final SvgRenderConfig config = writer.getConfig();
			final int posX = config.getPosX(geoEntity);
			final int posY = config.getPosY(geoEntity);
			// Labels drop the H-and-digits part of the area, so H0601CCC51501 shows as CCC51501,
			// and drop the _HFT3- prefix of the block name.
			final String name = geoEntity.getString("md:area").replaceAll("H\\d+", "");
			final String blockName = geoEntity.getString("md:blockName").replace("_HFT3-", "");

			if (blockName.startsWith("EST-")) {
				// Unloading stations get a 500 by 1700 box turned by rotation plus 90 about the
				// anchor; the translate(0,-250) listed after rotate shifts the box along its own Y
				// axis before the rotation applies.
				final double rotation = geoEntity.getRotation(0.0) + 90.0;
				writer.rect(posX, posY, config.scale(500.0), config.scale(1700.0), "stroke:black;fill:darkgray") //
						.attribute("transform", "rotate(" + rotation + "," + posX + "," + posY + ") translate(0,"
								+ config.scale(-250.0) + ")");
				writer.circle(posX, posY, 5, "stroke:black;fill:darkgray");
				writer.text(name, posX + 10, posY, null, "+0.75em", "stroke:none;fill:black");
				writer.text(blockName, posX + 10, posY, null, "-0.25em",
						"stroke:none;fill:black;font-size:0.75em;");
			} else if (blockName.startsWith("APL-BST-")) {
				final double rotation = geoEntity.getRotation(0.0);
				// Loading stations: the box is offset by -1800 unless mfp:movementDirection is
				// RIGHT, so a missing direction counts as not RIGHT here.
				final int transY = geoEntity.is("mfp:movementDirection", "RIGHT") ? config.scale(0.0)
						: config.scale(-1800.0);
				writer.rect(posX, posY, config.scale(1800.0), config.scale(1250.0), "stroke:black;fill:darkgray") //
						.attribute("transform",
								"rotate(" + rotation + "," + posX + "," + posY + ") translate(0," + transY + ")");
				writer.circle(posX, posY, 5, "stroke:black;fill:darkgray");
				writer.text(name, posX + 10, posY, null, "+0.75em", "stroke:none;fill:black");
				writer.text(blockName, posX + 10, posY, null, "-0.25em",
						"stroke:none;fill:black;font-size:0.75em;");
			} else if (blockName.contains("MOT_DUMMY_TYPICAL")) {
				// Dummies are only outlined, 400 by 900 with the top 400 above the anchor, in
				// light blue.
				writer.rect(posX, posY - config.scale(400.0), config.scale(400.0), config.scale(900.0),
						"stroke:lightblue;fill:none");
				writer.text(name, posX + 10, posY, null, "-2.0em", "stroke:none;fill:lightblue");
				writer.text("MD_TYPICAL", posX + 10, posY, null, "-1.0em",
						"stroke:none;fill:lightblue;font-size:0.75em;");
			} else {
				return false;
			}
			return true;
		}
	}

	/**
	 * Accepts SF-, VF- and GF-UG- block names; draws the anchor and labels, then a line coloured
	 * by block kind.
	 */
	public static class AccumulationConveyorRenderer implements SvgRenderer {
		@Override
		public boolean render(final SvgWriter writer, final XTdeGeometry geoEntity) throws XMLStreamException {
			if (!geoEntity.has("md:blockName")) {
				return false;
			}

			final String blockName = geoEntity.getString("md:blockName").replace("_HFT3-", "");
			if (!blockName.startsWith("SF-") && !blockName.startsWith("VF-") && !blockName.startsWith("GF-UG-")) {
				return false;
			}

			final SvgRenderConfig config = writer.getConfig();

			final int posX = config.getPosX(geoEntity);
			final int posY = config.getPosY(geoEntity);
			final String name = geoEntity.getString("md:area").replaceAll("H\\d+", "");
			writer.circle(posX, posY, 5, "stroke:black;fill:blue");
			writer.text(name, posX + 10, posY, null, "+1.0em", "stroke:none;fill:blue");
			writer.text(blockName, posX + 10, posY, null, "+2.25em", "stroke:none;fill:blue;font-size:0.75em;");

			// SF-A- needs the dash after A, so SF-AUG- blocks fall through to the next branch.
			if (blockName.startsWith("SF-A-")) {
				writer.line(geoEntity, "stroke:orange;stroke-width:2");
			} else if (blockName.startsWith("SF-AUG-")) {
				// Here a missing direction defaults to RIGHT; the other direction mirrors the
				// offsets and dashes the lines.
				if ("RIGHT".equals(geoEntity.getString("mfp:movementDirection", "RIGHT"))) {
					writer.line(config.getPosX(geoEntity, 965.0), config.getPosY(geoEntity, 965.0),
							config.getPosX(geoEntity, -32.0, 1135.0), config.getPosY(geoEntity, -32.0, 1135.0),
							"stroke:brown;stroke-width:2");
					writer.line(posX, posY, config.getPosX(geoEntity, -32.0, 1135.0),
							config.getPosY(geoEntity, -32.0, 1135.0), "stroke:brown;stroke-width:2");
				} else {
					writer.line(config.getPosX(geoEntity, 965.0), config.getPosY(geoEntity, 965.0),
							config.getPosX(geoEntity, -148.0, -1135.0), config.getPosY(geoEntity, -148.0, -1135.0),
							"stroke:brown;stroke-width:2;stroke-dasharray:9 3");
					writer.line(posX, posY, config.getPosX(geoEntity, -148.0, -1135.0),
							config.getPosY(geoEntity, -148.0, -1135.0),
							"stroke:brown;stroke-width:2;stroke-dasharray:9 3");
				}

			} else if (blockName.startsWith("SF-VZG-")) {
				writer.line(geoEntity, "stroke:purple;stroke-width:2");
			} else if (blockName.startsWith("VF-")) {
				writer.line(geoEntity, "stroke:purple;stroke-width:2");
			} else if (blockName.startsWith("GF-UG-")) {
				writer.line(geoEntity, "stroke:purple;stroke-width:2");
			} else if (blockName.startsWith("SF-UG-")) {
				writer.line(geoEntity, "stroke:purple;stroke-width:2");
			} else {
				writer.line(geoEntity, "stroke:blue");
			}
			return true;
		}
	}

	/**
	 * Draws _HFT3-UF- blocks in green with kind-specific lines; like the other renderers it
	 * returns false for entities it does not draw.
	 */
	public static class CirculationConveyorRenderer implements SvgRenderer {
		@Override
		public boolean render(final SvgWriter writer, final XTdeGeometry geoEntity) throws XMLStreamException {
			if (!geoEntity.has("md:blockName")) {
				return false;
			}

			final String blockName = geoEntity.getString("md:blockName").replace("_HFT3-", "");
			if (!blockName.startsWith("UF-")) {
				return false;
			}

			final String name = geoEntity.getString("md:area").replaceAll("H\\d+", "");

			final SvgRenderConfig config = writer.getConfig();
			final int posX = config.getPosX(geoEntity);
			final int posY = config.getPosY(geoEntity);
			writer.circle(posX, posY, 5, "stroke:black;fill:green");
			writer.text(name, posX + 10, posY, null, "+1.0em", "stroke:none;fill:green");
			writer.text(blockName, posX + 10, posY, null, "+2.25em", "stroke:none;fill:green;font-size:0.75em;");

			if (blockName.startsWith("UF-TL-UST")) {
				writer.line(geoEntity, "stroke:orange;stroke-width:2");
			} else if (blockName.startsWith("UF-A-")) {
				writer.line(geoEntity, "stroke:orange;stroke-width:2");
			} else if (blockName.startsWith("UF-ABG-")) {
				// Exit curves get a 650 segment along the block plus a 1013 segment turned 55
				// degrees to the side given by the direction, dashed when the direction is not
				// RIGHT.
				if ("RIGHT".equals(geoEntity.getString("mfp:movementDirection", "RIGHT"))) {
					// Radius is 650
					writer.line(posX, posY, config.getPosX(geoEntity, 650.0), config.getPosY(geoEntity, 650.0),
							"stroke:brown;stroke-width:2");
					// Length is 1013
					writer.line(posX, posY,
							config.getPosX(geoEntity.getPosX(0.0), geoEntity.getRotation(0.0) - 55.0, 1013.0),
							config.getPosY(geoEntity.getPosY(0.0), geoEntity.getRotation(0.0) - 55.0, 1013.0),
							"stroke:brown;stroke-width:2");
				} else {
					// Radius is 650
					writer.line(posX, posY, config.getPosX(geoEntity, -650.0), config.getPosY(geoEntity, -650.0),
							"stroke:brown;stroke-width:2;stroke-dasharray:9 3");

					// Length is 1013
					writer.line(posX, posY,
							config.getPosX(geoEntity.getPosX(0.0), geoEntity.getRotation(0.0) + 55.0, -1013.0),
							config.getPosY(geoEntity.getPosY(0.0), geoEntity.getRotation(0.0) + 55.0, -1013.0),
							"stroke:brown;stroke-width:2;stroke-dasharray:9 3");
				}

			} else if (blockName.startsWith("UF-K-") && !blockName.contains("VSF")) {
				// Curves without VSF get a diagonal at rotation +45 (RIGHT or missing) or +135,
				// 100 shorter than the block: length 1100 at rotation 0 with RIGHT gives 1000 at
				// 45 degrees, about 707 in X and Y before scaling.
				double rotation = geoEntity.getRotation(0.0);
				if ("RIGHT".equals(geoEntity.getString("mfp:movementDirection", "RIGHT"))) {
					rotation += 45.0;
				} else {
					rotation += 135.0;
				}
				final double length = geoEntity.getLength() - 100.0;

				final double endX = posX + config.scale(Math.sin(Math.toRadians(rotation)) * length);
				final double endY = posY + config.scale(Math.cos(Math.toRadians(rotation)) * length);
				writer.line(posX, posY, endX, endY, "stroke:brown");
			} else {
				writer.line(geoEntity, "stroke:green");
			}
			return true;
		}
	}
}
