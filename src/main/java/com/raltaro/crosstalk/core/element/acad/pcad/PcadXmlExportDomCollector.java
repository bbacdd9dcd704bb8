/*
 * Builds entities in the collector's context from an XML export file. It optionally validates the
 * file against a bundled schema, parses it into a DOM, and turns each Element node into a
 * Subelement entity that carries block metadata, geometry and conveyor values. A recognition pass
 * matches area text and block names against regular expressions: it drops unusable entities, folds
 * dummy blocks into Typical entities, classifies panels, bus distributors, scanners and emergency
 * stops, and completes conveyor geometry from numbers in block names. Recognized subelements are
 * renamed and attached to their typical, and an optional name filter removes entities. A final
 * pass sizes each typical to the bounding box of its children and negates every Y position. The
 * regex matchers are shared instance state: recognizeEntities leaves the area matcher on the
 * current entity and the recognize methods read its groups afterwards, so these calls must run in
 * that order and one at a time.
 */
package com.raltaro.crosstalk.core.element.acad.pcad;

import com.raltaro.crosstalk.core.context.entity.XTdeMFP;
import com.raltaro.crosstalk.core.element.scad.PcadXmlExportCollector;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.sax.SAXSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.crosstalk.core.context.XTContext;
import org.crosstalk.core.context.entity.XTEntity;
import org.crosstalk.core.context.entity.XTEntityImpl;
import org.crosstalk.core.context.entity.decorations.XTdeGeometry;
import org.crosstalk.core.context.entity.decorations.XTdeTreeNode;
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

public class PcadXmlExportDomCollector extends AbstractFileCollector {

  private static final long serialVersionUID = 1L;
  private static final Logger logger = LoggerFactory.getLogger(PcadXmlExportDomCollector.class);
  /**
   * Collector type passed to the superclass by both constructors.
   */
  public static final String TYPE = "Collector-PcadXmlExportDom";

  public static final String TAG_BLOCK_TYPE = "BlockType";
  public static final String TAG_NAME = "Name";
  public static final String TAG_AREA = "Area";
  public static final String TAG_ELEMENT_COLOR = "ElementColor";
  public static final String TAG_POSITION_X = "PositionX";
  public static final String TAG_POSITION_Y = "PositionY";
  public static final String TAG_POSITION_Z = "PositionZ";
  public static final String TAG_ADDITION_BLOCK_WITH_LINES = "AdditionalBlockWithLines"; // has some Tag_Addition_Block_With_Lines_ tags
  public static final String TAG_ADDITION_BLOCK_WITH_LINES_ADDITIONAL_POINT = "AdditionalPoint"; // this is a Tag_Addition_Block_With_Lines_ tag
  public static final String TAG_ROTATION = "Rotation";
  public static final String TAG_LENGTH = "Length";
  public static final String TAG_WIDTH = "Width";
  public static final String TAG_HEIGHT = "Height";
  public static final String TAG_LEADER = "Leader";
  public static final String TAG_SIMLAYER_NAME = "SimLayerName";
  public static final String TAG_SIMLAYER_NUMBER = "SimLayerNumber";
  public static final String TAG_PLACES = "Places";
  public static final String TAG_ATTRIBUTES = "Attributes"; // has some Tag_Attributes_ tags
  public static final String TAG_ATTRIBUTES_BMK_1 = "BMK_1"; // this is a Tag_Attributes_ tag
  public static final String TAG_ATTRIBUTES_BMK_LT1_1 = "BMK_LT1_1"; // this is a Tag_Attributes_ tag
  public static final String TAG_ATTRIBUTES_BMK_SC1_1 = "BMK_SC1_1"; // this is a Tag_Attributes_ tag
  public static final String TAG_ATTRIBUTES_BMK_NOTHALT_1 = "BMK_NOTHALT_1"; // this is a Tag_Attributes_ tag
  public static final String TAG_CURVE_ANGLE = "CurveAngle";
  public static final String TAG_SPEED = "Speed";
  public static final String TAG_TYPICAL = "Typical";

  /**
   * Matches the whole area text, with an optional GRZ_ prefix and an optional underscore suffix.
   * For "GRZ_AB12300045_X", group 2 (typical) is "AB12300045", group 3 (system) is "AB123" and
   * group 4 (functional point number) is "045". Being an instance field, its groups stay valid
   * only until the next reset, which recognizeEntities performs for each entity.
   */
  private final Matcher areaMatcher = Pattern.compile("(GRZ_)?(([A-Z]+\\d{2,3})\\d{2}.*(\\d{3}))(_.*)?").matcher("");
  private static final int AREA_GROUP_TYPICAL = 2;
  private static final int AREA_GROUP_SYSTEM = 3;
  private static final int AREA_GROUP_FPNR = 4;
  /**
   * Block names of MOT_ or STAT_ dummy typicals; such entities are merged into their typical
   * instead of becoming subelements.
   */
  private final Matcher dtBlockNameMatcher = Pattern.compile("(MOT|STAT)_DUMMY_TYPICAL_.*").matcher("");
  /**
   * Group 1 is the number after L, used as length; group 2 is the number after N, used as width.
   */
  private final Matcher fbtBlockNameMatcher = Pattern.compile("FBT_L(\\d+)_N(\\d+)_.*").matcher("");
  private final Matcher fknBlockNameMatcher = Pattern.compile("FKN-N(\\d+)-FT+").matcher("");
  private final Matcher fumBlockNameMatcher = Pattern.compile("FUM[_-]Z[_-].*").matcher("");
  /**
   * Group 2 is the digit run after the last T that is followed by digits, and it selects one of
   * the fixed lengths and position shifts in recognizeConveyorEntity.
   */
  private final Matcher raBlockNameMatcher = Pattern.compile("_RA-N(\\d+)-.*T(\\d+).*").matcher("");
  /**
   * Group 1 holds the digits after LW, which become the conveyor length.
   */
  private final Matcher rbkBlockNameMatcher = Pattern.compile("_RBK[_-].*LW(\\d+).*").matcher("");
  /**
   * Group 1 is the number after the RT number and its separator, read as the curve angle in
   * degrees.
   */
  private final Matcher rkuBlockNameMatcher = Pattern.compile("_?RKU[_-].*RT\\d+[_-](\\d+).*").matcher("");
  /**
   * Group 1 is the number after L, used as length when none is set.
   */
  private final Matcher trbBlockNameMatcher = Pattern.compile("TRB_L(\\d+)_N\\d+_RT\\d+_T\\d+_FT_.*").matcher("");

  /**
   * When true, collect checks the file against the schema before parsing; off by default.
   */
  private boolean validate = false;
  /**
   * Regular expression that an entity name must match in full to survive filterEntities; null or
   * empty disables filtering.
   */
  private String nameFilter = null;

  /**
   * Gives the collector a random identifier.
   */
  public PcadXmlExportDomCollector() {
    this(IdentifierUtility.generateRandomIdentifier());
  }

  public PcadXmlExportDomCollector(String id) {
    super(id, TYPE);
  }

  public void setValidate(boolean validate) {
    this.validate = validate;
  }

  public boolean isValidate() {
    return validate;
  }

  public void setNameFilter(String nameFilter) {
    this.nameFilter = nameFilter;
  }

  public String getNameFilter() {
    return nameFilter;
  }

  /**
   * Null and empty filters both count as absent.
   */
  public boolean hasNameFilter() {
    return !StringUtility.isNullOrEmpty(nameFilter);
  }

  @Override
  public void collect() throws XTProcessingException {
    // The steps run in a fixed order: validate, parse, create, recognize, filter, clean. Filtering
    // therefore sees the names given during recognition, and typical sizes are computed before the
    // Y axis is flipped.
    long startTime = System.currentTimeMillis();
    logger.info("...collecting from [{}]...", getDataSource());
    try {
      File sourceFile = getDataSourceAs(File.class);

      if (isValidate()) {
        // Runs before parsing, so a schema violation stops collection before any entity is
        // created.
        validate(sourceFile);
      }

      // The factory is not namespace-aware by default, so the tag names below are compared as they
      // appear in the file.
      Document document = DocumentBuilderFactory.newInstance()
          .newDocumentBuilder()
          .parse(sourceFile);

      // Returns every Element descendant in document order, not only direct children of the root.
      NodeList elementNodeList = document.getElementsByTagName("Element");
      int numElementNodes = elementNodeList.getLength();
      logger.info("...found [{}] element nodes...", numElementNodes);
      for (int i = 0; i < numElementNodes; ++i) {
        // The node index becomes a temporary id, such as "0" or "1"; recognition replaces it for
        // kept entities.
        createEntityFromElement((Element)elementNodeList.item(i), String.valueOf(i));
      }
      recognizeEntities();
      filterEntities();
      cleanEntities();
    } catch (Throwable t) {
      // Any failure, including errors and schema or number-format exceptions, is logged and
      // rethrown as the error built from the source name.
      throw LogUtil.logAndCreateError(logger, "Failed to collect entities from [" + getDataSource() + "].", t);
    }
    long duration = System.currentTimeMillis() - startTime;
    logger.info("...finished sucessfully with [{}] entities in [{}] ms.", getContext().size(), duration);
  }

  /**
   * Reads only the direct children of one Element node into a new Subelement entity and adds that
   * entity to the context unconditionally. Unknown tags are ignored, and a repeated tag overwrites
   * the earlier value.
   */
  private void createEntityFromElement(Element element, String id) {
    XTEntity entity = new XTEntityImpl(id, "Subelement")
        .set("tu:types", "BIN");
    // Level 0 is the default until a SimLayerNumber child replaces it.
    XTdeGeometry geoEntity = entity.asGeometry().setLevel(0);
    XTdeMFP mfpEntity = entity.as(XTdeMFP.class);

    NodeList childNodes = element.getChildNodes();
    int numChildNodes = childNodes.getLength();
    for (int i = 0; i < numChildNodes; ++i) {
      Node childNode = childNodes.item(i);
      // For container tags this is the concatenated text of all descendants, so whitespace-only
      // text nodes between elements trim to empty and are skipped.
      String elementText = childNode.getTextContent().trim();
      if (!elementText.isEmpty()) {
        switch (childNode.getNodeName()) {
          case TAG_BLOCK_TYPE: {
            entity.set("md:blockType", elementText);
            break;
          }
          case TAG_NAME: {
            entity.set("md:blockName", elementText);
            break;
          }
          case TAG_AREA: {
            entity.set("md:area", elementText);
            break;
          }
          case TAG_ELEMENT_COLOR:{
            // Kept only as three comma-separated integers, such as "255,0,128"; any other form is
            // dropped without a warning.
            if(elementText.matches("\\d+,\\d+,\\d+")){
              entity.set("md:color", elementText);
            }
            break;
          }
          case TAG_POSITION_X: {
            geoEntity.setPosX(toDouble(elementText));
            break;
          }
          case TAG_POSITION_Y: {
            geoEntity.setPosY(toDouble(elementText));
            break;
          }
          case TAG_POSITION_Z: {
            geoEntity.setPosZ(toDouble(elementText));
            break;
          }
          case TAG_ADDITION_BLOCK_WITH_LINES: {
            NodeList additionalPointNodeList = childNode.getChildNodes();
            int numAdditionalPointNodes = additionalPointNodeList.getLength();
            for (int j = 0; j < numAdditionalPointNodes; ++j) {
              Node additionalPointNode = additionalPointNodeList.item(j);
              String attributeText = additionalPointNode.getTextContent().trim();
              if (!attributeText.isEmpty()) {
                if (TAG_ADDITION_BLOCK_WITH_LINES_ADDITIONAL_POINT.equals(additionalPointNode.getNodeName())) {
                  // drop the enclosing brackets and cut each coordinate at its decimal point
                  String point = Stream.of(
                          attributeText.substring(1, attributeText.length() - 1).split(","))
                      .map(pointSplit -> {
                        // Drops the fraction without rounding: "1200.75,340.2" inside the brackets
                        // becomes "1200/340", and "-3.9" becomes "-3". A dot at index 0 leaves the
                        // part unchanged.
                        int index = pointSplit.indexOf('.');
                        return index > 0 ? pointSplit.substring(0, index) : pointSplit;
                      })
                      .collect(Collectors.joining("/"));

                  // Points are appended in document order and separated by "#", for example
                  // "1200/340#1500/600". The RKU branch of recognizeConveyorEntity reads the first
                  // two.
                  if (geoEntity.has("geo:path")) {
                    String path = new StringBuilder(geoEntity.getString("geo:path")).append("#").append(point).toString();
                    geoEntity.set("geo:path", path);
                  } else {
                    geoEntity.set("geo:path", point);
                  }
                }
              }
            }
            break;
          }
          case TAG_SIMLAYER_NUMBER: {
            // The layer number must be integer text, because toInt parses it with
            // Integer.parseInt.
            geoEntity.setLevel(toInt(elementText));
            break;
          }
          case TAG_ROTATION: {
            geoEntity.setRotation(toDouble(elementText));
            break;
          }
          case TAG_LENGTH: {
            geoEntity.setLength(toDouble(elementText));
            break;
          }
          case TAG_WIDTH: {
            geoEntity.setWidth(toDouble(elementText));
            break;
          }
          case TAG_HEIGHT: {
            geoEntity.setHeight(toDouble(elementText));
            break;
          }
          case TAG_PLACES: {
            // Adding 0.25 before truncating rounds up only from .75: 2.75 becomes 3, while 2.7
            // becomes 2.
            mfpEntity.setConveyorPlaces((int)(toDouble(elementText) + 0.25));
            break;
          }
          case TAG_ATTRIBUTES: {
            NodeList attributesNodeList = childNode.getChildNodes();
            int numAttributesNode = attributesNodeList.getLength();
            for (int j = 0; j < numAttributesNode; ++j) {
              Node attributesNode = attributesNodeList.item(j);
              String attributeText = attributesNode.getTextContent().trim();
              if (!attributeText.isEmpty()) {
                switch (attributesNode.getNodeName()) {
                  case TAG_ATTRIBUTES_BMK_1:
                  case TAG_ATTRIBUTES_BMK_LT1_1:
                  case TAG_ATTRIBUTES_BMK_SC1_1:
                  case TAG_ATTRIBUTES_BMK_NOTHALT_1: {
                    // All four marker tags feed the same key, so the last non-empty one in
                    // document order wins.
                    entity.set("md:BMK", attributeText);
                    break;
                  }
                }
              }
            }
            break;
          }
          case TAG_CURVE_ANGLE: {
            // Stored as text here; for RKU blocks recognizeConveyorEntity replaces it with a
            // signed integer.
            mfpEntity.set("geo:curveAngle", elementText);
            break;
          }
          case TAG_SPEED: {
            entity.set("mfp:conveyorSpeed", toDouble(elementText));
            break;
          }
          case TAG_TYPICAL: {
            entity.set("mfp:typicalName", elementText);
            break;
          }
          default:
            break;
        }
      }
    }

    // Added even when key tags are missing, because recognizeEntities removes entities without
    // area or block name.
    getContext().add(entity);
  }

  /**
   * Iterates over a snapshot array, so the recognize methods can remove, rename and re-add
   * entities during the loop. Typicals created on the way are not in the snapshot and are not
   * recognized themselves.
   */
  private void recognizeEntities() {
    logger.info("...recognizing entities...");
    XTContext context = getContext();
    for (XTEntity entity : context.getAllAsArray()) {
      if (!entity.hasAll("md:area", "md:blockName")) {
        logger.warn("...removing entity without area or block name [{}]...", entity);
        context.remove(entity);
      } else if (!areaMatcher.reset(entity.getString("md:area")).matches()) {
        logger.info("...removing entity without matching area [{}]...", entity);
        context.remove(entity);
      } else {
        String mdBlockName = entity.getString("md:blockName");
        if (dtBlockNameMatcher.reset(mdBlockName).matches()) {
          recognizeTypical(entity);
        } else if (mdBlockName.startsWith("EL_")||mdBlockName.startsWith("_EL_")) {
          recognizeNonConveyorEntity(entity);
        } else {
          recognizeConveyorEntity(entity);
        }
      }
    }
    logger.info("...recognized [{}] entities...", getContext().size());
  }

  /**
   * Creates or fetches the typical named by area group 2 and copies this block's type and name
   * onto it, overwriting values from an earlier dummy of the same typical. The dummy entity itself
   * is removed.
   */
  private void recognizeTypical(XTEntity entity) {
    logger.debug("...recognized typical [{}]...", entity);
    getTypical(entity, areaMatcher.group(AREA_GROUP_TYPICAL), areaMatcher.group(AREA_GROUP_FPNR))
        .set("md:blockType", entity.get("md:blockType"))
        .set("md:blockName", entity.get("md:blockName"));
    context.remove(entity);
  }

  /**
   * Derives missing dimensions from the block name, but only when length or width is absent; the
   * first matching name pattern wins. It then drops the entity if its geometry is still
   * incomplete, and otherwise numbers it and attaches it to its typical.
   */
  private void recognizeConveyorEntity(XTEntity entity) {
    logger.debug("...recognized conveyor [{}]...", entity);
    XTdeGeometry geoEntity = entity.asGeometry();
    if (!geoEntity.hasAll("geo:length", "geo:width")) {
      String blockName = entity.getString("md:blockName");
      if (fbtBlockNameMatcher.reset(blockName).matches()) {
        if (!geoEntity.has("geo:length")) {
          geoEntity.setLength(toDouble(fbtBlockNameMatcher.group(1)));
        }
        if (!geoEntity.has("geo:width")) {
          geoEntity.setWidth(toDouble(fbtBlockNameMatcher.group(2)));
        }
      } else if (fknBlockNameMatcher.reset(blockName).matches()) {
        // The FKN and FUM lengths are fixed and replace any length already present.
        geoEntity.setLength(319.0);
      } else if (fumBlockNameMatcher.reset(blockName).matches()) {
        geoEntity.setLength(270.0);
      } else if (raBlockNameMatcher.reset(blockName).matches()) {
        String tStr = raBlockNameMatcher.group(2);
        // For "00" the position moves by 350 in magnitude: X always decreases by |cos|·350 and Y
        // always increases by |sin|·350. At rotation 90, X stays and Y gains 350. At rotation 180,
        // X loses 350 and the rotation is then reset to 0.
        if ("00".equals(tStr)) {
          geoEntity.setLength(600.0);
          double radians = Math.toRadians(geoEntity.getRotation());
          geoEntity.setPosX(geoEntity.getPosX() - Math.abs(Math.cos(radians) * 350.0));
          geoEntity.setPosY(geoEntity.getPosY() + Math.abs(Math.sin(radians) * 350.0));
          if (geoEntity.isRotation(135.0, 225.0)) {
            geoEntity.setRotation(0.0);
          }
        } else if ("11".equals(tStr) || "21".equals(tStr)) {
          // Same adjustment as the "00" case, with length 925 and a shift magnitude of 465.
          geoEntity.setLength(925.0);
          double radians = Math.toRadians(geoEntity.getRotation());
          geoEntity.setPosX(geoEntity.getPosX() - Math.abs(Math.cos(radians) * 465.0));
          geoEntity.setPosY(geoEntity.getPosY() + Math.abs(Math.sin(radians) * 465.0));
          if (geoEntity.isRotation(135.0, 225.0)) {
            geoEntity.setRotation(0.0);
          }
        } else {
          // Any other T value gets length 465 and keeps its position and rotation.
          geoEntity.setLength(465.0);
        }
      } else if (rbkBlockNameMatcher.reset(blockName).matches()) {
        geoEntity.setLength(toDouble(rbkBlockNameMatcher.group(1)));
        // Moves the position 225 along the axis of the rotation's quarter: +X, +Y, −X or −Y. A
        // rotation outside the four tested ranges also moves +X.
        if (geoEntity.isRotation(0.0, 45.0)) {
          geoEntity.setPosX(geoEntity.getPosX() + 225.0);
        } else if (geoEntity.isRotation(45.0, 135.0)) {
          geoEntity.setPosY(geoEntity.getPosY() + 225.0);
        } else if (geoEntity.isRotation(135.0, 225.0)) {
          geoEntity.setPosX(geoEntity.getPosX() - 225.0);
        } else if (geoEntity.isRotation(225.0, 315.0)) {
          geoEntity.setPosY(geoEntity.getPosY() - 225.0);
        } else {
          geoEntity.setPosX(geoEntity.getPosX() + 225.0);
        }
      } else if (rkuBlockNameMatcher.reset(blockName).matches()) {

        // Every RKU curve gets one conveyor place and an angle taken from its name, which is
        // unsigned until the path below gives it a sign.
        int curveAngle = toInt(rkuBlockNameMatcher.group(1));
        geoEntity.set("geo:curveAngle", curveAngle);
        entity.as(XTdeMFP.class).setConveyorPlaces(1);

        // With only one path point, the angle keeps the positive value from the name; without any
        // path, it also stays positive and no warning is logged.
        if (geoEntity.has("geo:path") && !geoEntity.getString("geo:path").contains("#")) {
          logger.warn("geo:path only has one additional point (expected two) in [{}].", geoEntity);
        } else if (geoEntity.has("geo:path")) {
          double x0 = geoEntity.getPosX();
          String[] pathSplit = geoEntity.getString("geo:path").split("#");
          String[] pathSplitOne = pathSplit[0].split("/");
          double x1 = Double.parseDouble(pathSplitOne[0]);
          double y1 = Double.parseDouble(pathSplitOne[1]);
          String[] pathSplitTwo = pathSplit[1].split("/");
          double x2 = Double.parseDouble(pathSplitTwo[0]);
          double y2 = Double.parseDouble(pathSplitTwo[1]);
          // Treats the path point whose X is nearer the position's X as the start, using X
          // distance only. The sign then comes from the direction between the points along the
          // axis chosen by the rotation. Example, with a rotation outside the three tested ranges:
          // x0=1000, points (1010,500) and (1400,900). The first point is nearer, y1−y2 = −400 <
          // 0, so 30 becomes −30.
          if (Math.abs(x0 - x1) < Math.abs(x0 - x2)) {
            if (geoEntity.isRotation(45.0, 135.0)) {
              curveAngle *= x1 - x2 < 0.0 ? 1 : -1;
            } else if (geoEntity.isRotation(135.0, 225.0)) {
              curveAngle *= y1 - y2 < 0.0 ? 1 : -1;
            } else if (geoEntity.isRotation(225.0, 315.0)) {
              curveAngle *= x1 - x2 < 0.0 ? -1 : 1;
            } else {
              curveAngle *= y1 - y2 < 0.0 ? -1 : 1;
            }
          } else {
            if (geoEntity.isRotation(45.0, 135.0)) {
              curveAngle *= x2 - x1 < 0.0 ? 1 : -1;
            } else if (geoEntity.isRotation(135.0, 225.0)) {
              curveAngle *= y2 - y1 < 0.0 ? 1 : -1;
            } else if (geoEntity.isRotation(225.0, 315.0)) {
              curveAngle *= x2 - x1 < 0.0 ? -1 : 1;
            } else {
              curveAngle *= y2 - y1 < 0.0 ? -1 : 1;
            }
          }
          geoEntity.set("geo:curveAngle", curveAngle);
        }
        // Size depends only on the angle's magnitude: 30 gives 425×425, 60 gives length 600, and
        // every other angle gives length 1075, all with width 425.
        if (Math.abs(curveAngle) == 30) {
          geoEntity.setWidth(425.0).setLength(425.0);
        } else if (Math.abs(curveAngle) == 60) {
          geoEntity.setWidth(425.0).setLength(600.0);
        } else {
          geoEntity.setWidth(425.0).setLength(1075.0);
        }
      } else if (trbBlockNameMatcher.reset(blockName).matches()) {
        // Only the length is filled in; a TRB block without a width stays incomplete unless the
        // file supplied one.
        if (!geoEntity.has("geo:length")) {
          geoEntity.setLength(toDouble(trbBlockNameMatcher.group(1)));
        }
      }
    }

    // Conveyors whose name matched no pattern and whose file data lacked dimensions end here and
    // are removed.
    if (!geoEntity.hasCompleteGeometry()) {
      logger.debug("...removing entity without complete geometry [{}]...", entity);
      context.remove(entity);
      return;
    }

    // addToTypical sets the same functional point number again, so both places must stay
    // consistent.
    entity.set("mfp:functionalPointNumber", areaMatcher.group(AREA_GROUP_FPNR));
    addToTypical(entity, areaMatcher.group(AREA_GROUP_TYPICAL), areaMatcher.group(AREA_GROUP_FPNR));
  }

  /**
   * Optional sign, P and two digits, with an optional numeric suffix; group 1 keeps the sign and P
   * number and drops the suffix.
   */
  private final Matcher panelBmkMatcher = Pattern.compile("([+-]?P\\d{2})(_\\d+)?").matcher("");

  /**
   * Keeps only devices whose marker (md:BMK) identifies a panel, bus distributor, scanner or
   * emergency stop; every other entity, including those without a marker, is removed. Panels
   * become standalone entities; the other kinds become 40×40 subelements of their typical.
   */
  private void recognizeNonConveyorEntity(XTEntity entity) {
    logger.debug("...recognized non-conveyor [{}]...", entity);
    if (!entity.has("md:BMK")) {
      context.remove(entity);
      return;
    }

    String mdBmk = entity.getString("md:BMK");
    if (panelBmkMatcher.reset(mdBmk).matches()) {
      logger.debug("...recognized panel [{}]...", entity);
      // For marker "-P01_2" and area system group "AB123", the short name is "+P01" and the id and
      // name become "AB123+P01".
      String pShortName = panelBmkMatcher.group(1).replace("-", "+");
      // Removed before the id changes and re-added afterwards, so the context indexes the entity
      // under its new id.
      context.remove(entity);
      String pName = areaMatcher.group(AREA_GROUP_SYSTEM) + pShortName;
      entity.setId(pName)
          .setName(pName)
          .setType("Panel")
          .setSubtype(null)
          .setShortName(pShortName);
      context.add(entity);
    } else if (mdBmk.matches("[+-]?\\d{3}(BV|G)\\d{2}")) {
      logger.debug("...recognized bus distributor [{}]...", entity);
      String bdShortName = cleanShortName(mdBmk);
      entity.setSubtype("BusDistributor")
          .setShortName(bdShortName)
          .asGeometry()
          .setLength(40.0)
          .setWidth(40.0);
      // Bus distributors are attached without a functional point number; if one creates the
      // typical, the typical's number is null too.
      addToTypical(entity, areaMatcher.group(AREA_GROUP_TYPICAL), null);
    } else if (mdBmk.matches("[+-]?\\d{3}DR?\\d{3}")) {
      logger.debug("...recognized scanner [{}]...", entity);
      // Example: "-456D007" ends in odd 7, is raised to 8 and becomes "+456D008".
      String scannerShortName = cleanScannerShortName(mdBmk);
      entity.setSubtype("Scanner")
          .setShortName(scannerShortName)
          .asGeometry()
          .setLength(40.0)
          .setWidth(40.0);
      addToTypical(entity, areaMatcher.group(AREA_GROUP_TYPICAL), areaMatcher.group(AREA_GROUP_FPNR));
    } else if (mdBmk.matches("[+-]?\\d{3}SN\\d{2}")) {
      logger.debug("...recognized emergency stop [{}]...", entity);
      String esShortName = cleanShortName(mdBmk);
      entity.setSubtype("EmergencyStop")
          .setShortName(esShortName)
          .asGeometry()
          .setLength(40.0)
          .setWidth(40.0);
      addToTypical(entity, areaMatcher.group(AREA_GROUP_TYPICAL), areaMatcher.group(AREA_GROUP_FPNR));
    } else {
      context.remove(entity);
    }
  }

  /**
   * Gives the entity the first free name of the form typicalName_n and links it as a child of the
   * typical, creating the typical first if needed. With "X_1" and "X_2" present the entity becomes
   * "X_3"; with only "X_2" present it becomes "X_1". Numbers follow the snapshot order of
   * recognizeEntities.
   */
  private void addToTypical(XTEntity entity, String typicalName, String fpNr) {
    // Removed first because its id is about to change; it is re-added under the new id at the end.
    context.remove(entity);
    XTdeTreeNode typical = getTypical(entity, typicalName, fpNr);
    int subelementCount = 1;
    while (context.has(typicalName + "_" + subelementCount)) {
      ++subelementCount;
    }
    String subelementName = typicalName + "_" + subelementCount;
    entity.setId(subelementName).setName(subelementName)
        .set("mfp:mechanicalName", typicalName)
        .set("mfp:functionalPointNumber", fpNr);
    typical.addChild(entity.as(XTdeTreeNode.class));
    context.add(entity);
  }

  /**
   * Creates the typical only on first use, copying properties from the entity that triggers it.
   * Subtype and short name are cleared so that child-specific values do not carry over. Later
   * calls return the existing typical unchanged, keeping the first functional point number.
   */
  private XTdeTreeNode getTypical(XTEntity entity, String typicalName, String fpNr) {
    if (!context.has(typicalName)) {
      XTEntity typical = new XTEntityImpl(typicalName, "Typical")
          .setName(typicalName)
          .set("mfp:mechanicalName", typicalName)
          .set("mfp:functionalPointNumber", fpNr)
          .set("tu:types", "BIN")
          .copyProperties(entity, false)
          .clear("ctx:subType", "ctx:shortName");
      context.add(typical);
    }
    return context.getAs(typicalName, XTdeTreeNode.class);
  }

  /**
   * Treats the last three characters as the scanner number and raises an odd number to the next
   * even one, formatted to three digits. A number of 999 becomes "1000", giving four digits.
   */
  private String cleanScannerShortName(String text) {
    int nameLength = text.length();
    String scannerPrefix = text.substring(0, nameLength - 3);
    int scannerNr = Integer.parseInt(text.substring(nameLength - 3));
    if (scannerNr % 2 != 0) {
      ++scannerNr;
    }
    return cleanShortName(scannerPrefix + String.format("%03d", scannerNr));
  }

  /**
   * Replaces a leading minus with a plus so both sign forms give one short name. Callers pass
   * regex-matched, non-empty text.
   */
  private String cleanShortName(String text) {
    if (text.charAt(0) == '-') {
      return '+' + text.substring(1);
    } else {
      return text;
    }
  }

  private int toInt(String text) {
    return Integer.parseInt(text.replace(',', '.'));
  }

  private double toDouble(String text) {
    return Double.parseDouble(text.replace(',', '.'));
  }

  /**
   * Runs after recognition, so the filter is matched against the final names, such as typical
   * names and their numbered children, rather than the index ids.
   */
  private void filterEntities() {
    if (hasNameFilter()) {
      logger.info("...filtering entities...");
      int filteredOutCount = 0;
      for (XTEntity entity : getContext().getAllAsArray()) {
        if (!entity.getName().matches(getNameFilter())) {
          logger.info("...filtering out [{}]...", entity);
          getContext().remove(entity);
          ++filteredOutCount;
        }
      }
      logger.info("...filtered out [{}] entities...", filteredOutCount);
    }
  }

  /**
   * Sizes each typical with children to the axis-aligned bounding box of all its children's
   * corners, then negates the Y position of every entity. Because negation flips the sign each
   * time, the method must run exactly once per collection.
   */
  private void cleanEntities() {
    logger.info("...cleaning entities...");
    logger.info("...calculating typical dimensions...");
    getContext().streamAll()
        .parallel()
        .filter(entity -> entity.isType("Typical") && entity.has("ctx:children"))
        .map(typical -> typical.as(XTdeTreeNode.class))
        .forEach(typical -> {
          List<XTdeTreeNode> childern = typical.getChildren(getContext());
          // The first child's position seeds the box, and its rotation later becomes the typical's
          // rotation. Missing positions and sizes count as 0.0.
          XTdeGeometry geoFirstChild = childern.get(0).asGeometry();
          double minX = geoFirstChild.getPosX(0.0);
          double maxX = minX;
          double minY = geoFirstChild.getPosY(0.0);
          double maxY = minY;
          for (XTdeTreeNode child : typical.getChildren(getContext())) {
            XTdeGeometry geoChild = child.asGeometry();
            double x0 = geoChild.getPosX(0.0);
            double y0 = geoChild.getPosY(0.0);
            double width = geoChild.getWidth(0.0);
            double length = geoChild.getLength(0.0);
            double rotation = geoChild.getRotation(0.0);
            double[][] corners = calculateCorners(x0, y0, width, length, rotation);
            for (int i = 0; i < 4; ++i) {
              minX = Math.min(minX, corners[i][0]);
              maxX = Math.max(maxX, corners[i][0]);
              minY = Math.min(minY, corners[i][1]);
              maxY = Math.max(maxY, corners[i][1]);
            }
          }
          XTdeGeometry geoTypical = typical.asGeometry();
          geoTypical.setRotation(geoFirstChild.getRotation());
          // Places the typical at the box edge its rotation points away from, centred on the other
          // axis, with length along the rotation's axis. Example with two unrotated 1000×400
          // children at (0,0) and (1000,0): the box spans X 0..2000 and Y −200..200, giving
          // position (0,0), length 2000 and width 400.
          if (geoTypical.isRotation(0.0, 45.0)) {
            geoTypical.setPosX(minX)
                .setPosY((maxY - minY) / 2.0 + minY)
                .setLength(Math.abs(maxX - minX))
                .setWidth(Math.abs(maxY - minY));
          } else if (geoTypical.isRotation(45.0, 135.0)) {
            geoTypical.setPosX((maxX - minX) / 2.0 + minX)
                .setPosY(minY)
                .setLength(Math.abs(maxY - minY))
                .setWidth(Math.abs(maxX - minX));
          } else if (geoTypical.isRotation(135.0, 225.0)) {
            geoTypical.setPosX(maxX)
                .setPosY((maxY - minY) / 2.0 + minY)
                .setLength(Math.abs(maxX - minX))
                .setWidth(Math.abs(maxY - minY));
          } else if (geoTypical.isRotation(225.0, 315.0)) {
            geoTypical.setPosX((maxX - minX) / 2.0 + minX)
                .setPosY(maxY)
                .setLength(Math.abs(maxY - minY))
                .setWidth(Math.abs(maxX - minX));
          } else {
            geoTypical.setPosX(minX)
                .setPosY((maxY - minY) / 2.0 + minY)
                .setLength(Math.abs(maxX - minX))
                .setWidth(Math.abs(maxY - minY));
          }
        });
    // Runs after the typical sizes so the bounding boxes are computed in the file's own
    // coordinates.
    logger.info("...inverting y-axis...");
    getContext()
        .getAll()
        .parallelStream()
        .map(entity -> entity.asGeometry())
        .forEach(geo -> geo.setPosY(-geo.getPosY()));
  }

  /**
   * Treats (x0, y0) as the midpoint of the rectangle's back edge: the rectangle extends length
   * along the rotation direction and half the width to either side. For (2,2), width 4, length 4
   * and rotation 0, the corners are (2,4), (6,4), (6,0) and (2,0). At rotation 90 they are (0,2),
   * (0,6), (4,6) and (4,2).
   */
  public static double[][] calculateCorners(double x0, double y0, double width, double length, double rotation) {
    double[][] corners = new double[4][2];
    double halfWidth = width / 2.0;
    // corner 1: left behind
    double radiansR = Math.toRadians(rotation);
    double sinR = Math.sin(radiansR);
    double cosR = Math.cos(radiansR);
    corners[0][0] = x0 - sinR * halfWidth;
    corners[0][1] = y0 + cosR * halfWidth;

    // corner 2: left ahead
    corners[1][0] = x0 + cosR * length - sinR * halfWidth;
    corners[1][1] = y0 + cosR * halfWidth + sinR * length;

    // corner 3: right ahead
    corners[2][0] = x0 + cosR * length + sinR * halfWidth;
    corners[2][1] = y0 - cosR * halfWidth + sinR * length;

    // corner 4: right behind
    corners[3][0] = x0 + sinR * halfWidth;
    corners[3][1] = y0 - cosR * halfWidth;
    return corners;
  }

  /**
   * Validates against the schema on the classpath; the namespace filter receives the parser's
   * events before the validator does. Only parse exceptions get their location logged before being
   * rethrown; other exceptions propagate as they are and collect wraps them.
   */
  public static void validate(File sourceFile) throws Exception {
    logger.info("...validating [{}]...", sourceFile);
    logger.info("...loading schema...");
    Schema schema = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema")
        .newSchema(PcadXmlExportCollector.class.getResource("/ssn-crosstalk/acad/pcad-schema.xsd"));

    logger.info("...validating file...");
    try (InputStream is = new FileInputStream(sourceFile)) {
      XmlNamespaceFilter nsFilter = new XmlNamespaceFilter("http://www.ssi.xtalk.com/Pcad");
      schema.newValidator().validate(new SAXSource(nsFilter, new InputSource(is)));
      logger.info("...validation successful.");
    } catch (SAXParseException e) {
      logErrorLocation(e);
      throw e;
    }
  }

  /**
   * Walks the cause chain and logs the location of the first SAXParseException found; when called
   * from validate, the exception itself matches on the first step.
   */
  private static void logErrorLocation(Throwable t) {
    for (Throwable current = t; current != null; current = current.getCause()) {
      if (current instanceof SAXParseException) {
        SAXParseException spe = (SAXParseException) current;
        logger.error("Parser Location: Line: [{}], Column [{}], Message [{}]",
            spe.getLineNumber(), spe.getColumnNumber(), spe.getMessage());
        break;
      }
    }
  }

  /**
   * Prints hand-computed corners next to the output of calculateCorners for one rectangle, so that
   * both lines of each pair can be compared. Locale.US keeps a dot as the decimal separator, and
   * the collector's state is not used.
   */
  public static void main(String[] args) throws Exception {
    double x0 = 2.0;
    double y0 = 2.0;
    double w = 4.0;
    double wH = w / 2.0;
    double l = 4.0;
    double r = 0.0;
    double rR = Math.toRadians(r);
    System.out.println(String.format(Locale.US, "Rotation: %.0f", r));

    double[][] corners = calculateCorners(x0, y0, w, l, r);

    double x1 = x0 - Math.sin(rR) * wH;
    double y1 = y0 + Math.cos(rR) * wH;
    System.out.println(String.format(Locale.US, "x1=%.2f, y1=%.2f", x1, y1));
    System.out.println(String.format(Locale.US, "x1=%.2f, y1=%.2f\n", corners[0][0], corners[0][1]));

    // corner 2: left ahead
    double x2 = x0 + Math.cos(rR) * l - Math.sin(rR) * wH;
    double y2 = y0 + Math.cos(rR) * wH + Math.sin(rR) * l;
    System.out.println(String.format(Locale.US, "x2=%.2f, y2=%.2f", x2, y2));
    System.out.println(String.format(Locale.US, "x2=%.2f, y2=%.2f\n", corners[1][0], corners[1][1]));

    // corner 3: right ahead
    double x3 = x0 + Math.cos(rR) * l + Math.sin(rR) * wH;
    double y3 = y0 - Math.cos(rR) * wH + Math.sin(rR) * l;
    System.out.println(String.format(Locale.US, "x3=%.2f, y3=%.2f", x3, y3));
    System.out.println(String.format(Locale.US, "x3=%.2f, y3=%.2f\n", corners[2][0], corners[2][1]));

    // corner 4: right behind
    double x4 = x0 + Math.sin(rR) * wH;
    double y4 = y0 - Math.cos(rR) * wH;
    System.out.println(String.format(Locale.US, "x4=%.2f, y4=%.2f", x4, y4));
    System.out.println(String.format(Locale.US, "x4=%.2f, y4=%.2f\n", corners[3][0], corners[3][1]));
  }

}
