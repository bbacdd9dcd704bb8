package com.raltaro.crosstalk.core.element.scad.handlers;

import com.raltaro.crosstalk.core.context.entity.XTdeMFP;
import com.raltaro.crosstalk.core.element.scad.PcadXmlExportCollector.NetProtocol;
import com.raltaro.crosstalk.utility.MechNameUtil;

import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.crosstalk.core.context.XTContext;
import org.crosstalk.core.context.entity.XTEntity;
import org.crosstalk.core.context.entity.XTEntityImpl;
import org.crosstalk.core.context.entity.decorations.XTdeGeometry;
import org.crosstalk.utility.crosstalk.XTContextUtility;
import org.crosstalk.utility.java.StringUtility;
import org.crosstalk.utility.logging.LogUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX XML parser which converts PCAD XML Plant model files into a XTcontext object.
 */
public class PcadXmlHandler extends DefaultHandler {

    /**
     * SLF4J Logger
     */
    private static final Logger logger = LoggerFactory.getLogger(PcadXmlHandler.class);

    //Element text value
    public static final String TAG_LAYOUT = "Layout";
    public static final String TAG_ELEMENTS = "Elements";
    public static final String TAG_ELEMENT = "Element";
    public static final String TAG_BLOCK_TYPE = "BlockType";
    public static final String TAG_NAME = "Name";
    public static final String TAG_AREA = "Area";
    public static final String TAG_ELEMENT_COLOR = "ElementColor";

    public static final String TAG_POSITION_X = "PositionX";
    public static final String TAG_POSITION_Y = "PositionY";
    public static final String TAG_POSITION_Z = "PositionZ";
    public static final String TAG_ROTATION = "Rotation";

    public static final String TAG_LENGTH = "Length";
    public static final String TAG_WIDTH = "Width";
    public static final String TAG_HEIGHT = "Height";

    public static final String TAG_LEADER = "Leader";

    public static final String TAG_SIMLAYER_NAME = "SimLayerName";
    public static final String TAG_SIMLAYER_NUMBER = "SimLayerNumber";

    public static final String TAG_PLACES = "Places";
    public static final String TAG_SPEED = "Speed";
    public static final String TAG_TYPICAL = "Typical";

    public static final String TAG_BMK_SC1_1 = "BMK_SC1_1";
    public static final String TAG_BMK_TASTER_1 = "BMK_TASTER_1";
    public static final String TAG_BMK_NOTHALT_1 = "BMK_NOTHALT_1";
    public static final String TAG_BMK_1 = "BMK_1";
    public static final String TAG_BMK_LT1_1 = "BMK_LT1_1";

    public static final String TAG_BMK_M1_1 = "BMK_M1_1";
    public static final String TAG_BMK_SMR_1 = "BMK_SMR_1";

    public static final String TAG_DUMMY_STATBEZPEEM = "DUMMY_STATBEZPEEM";
    public static final String TAG_DUMMY_TGT1BEZPEEM = "DUMMY_TGT1BEZPEEM";
    public static final String TAG_DUMMY_TGT2BEZPEEM = "DUMMY_TGT2BEZPEEM";
    public static final String TAG_DUMMY_TGT3BEZPEEM = "DUMMY_TGT3BEZPEEM";
    public static final String TAG_DUMMY_TGT4BEZPEEM = "DUMMY_TGT4BEZPEEM";
    public static final String TAG_DUMMY_TGT5BEZPEEM = "DUMMY_TGT5BEZPEEM";

    public static final String TAG_DUMMY_STATBEZSSI = "DUMMY_STATBEZSSI";
    public static final String TAG_DUMMY_TGT1BEZSSI = "DUMMY_TGT1BEZSSI";
    public static final String TAG_DUMMY_TGT2BEZSSI = "DUMMY_TGT2BEZSSI";
    public static final String TAG_DUMMY_TGT3BEZSSI = "DUMMY_TGT3BEZSSI";
    public static final String TAG_DUMMY_TGT4BEZSSI = "DUMMY_TGT4BEZSSI";
    public static final String TAG_DUMMY_TGT5BEZSSI = "DUMMY_TGT5BEZSSI";

    public static final String TAG_ADDITIONAL_POINT = "AdditionalPoint";
    public static final String TAG_CURVE_ANGLE = "CurveAngle";

    public static final String TAG_ERROR = "Error";
    public static final String TAG_MSG = "Msg";

    //Element Attribute value
    public static final String BLOCKNAME_ROLLENKURVE = "_RKU[_-]";
    public static final String BLOCKTYPE_LAYOUTTEILE = "Layoutteile";

    /**
     * Block types are compared with equals, so every character must match the file exactly. This
     * includes the © sign and the two spaces in the Schrägrollenbahn type.
     */
    public static final String BLOCKTYPE_ROLLENKURVE = "Rollenkurve (RKU)";
    public static final String BLOCKTYPE_RUTCHE = "Fördertechnikzubehör FT35+";
    public static final String BLOCKTYPE_RIEMENAUSSCHIEBER = "Riemenausschieber (RA)";
    public static final String BLOCKTYPE_FOERDERBANDUMLENKUNG = "Förderbandumlenkung (FUM)";
    public static final String BLOCKTYPE_FOERDERBANDUMLENKUNG_2 = "Förderbandumlenkung © (FUM)";
    public static final String BLOCKTYPE_FOERDERBANDKNICK = "Förderbandknick © (FKN)";

    public static final String BLOCKNAME_SCHALTKASTEN_PULTSTEHER = "_EL_Schaltkasten_Pultsteher_1_+_Bedienpult-+";

    public static final String BLOCKTYPE_SCHRAEGROLLENBAHN = "Schrägrollenbahn  (RBS)";
    /**
     * Matchers are reused through reset, so one handler instance must not be shared between
     * threads.
     */
    private final Matcher mechNameMatcher = MechNameUtil.PATTERN_MECHNAME.matcher("");
    private final Matcher grzNameMatcher = Pattern.compile("(GRZ_)?([^_]+)(_.*)?").matcher("");

    // blockName regex
    public static final String REGEX_RIEMENAUSSCHIEBER = "_RA[_-].*";
    public static final String REGEX_ROLLENBAHNKLAPPSTUECK = "_RBK[_-].*LW(\\d+).*";
    private final Matcher curveBlockNameMatcher = Pattern.compile("(_)?RKU[_-].*RT\\d+[_-](\\d+).*").matcher("");

    // mech name regex
    private final Matcher scannerBmkMatcher = Pattern.compile("[+-]?(\\d{3})DR?\\d{3}").matcher("");
    private final Matcher emStopBmkMatcher = Pattern.compile("[+-]?(\\d{3})SN\\d{2}").matcher("");
    private final Matcher pttAreaMatcher = Pattern.compile("C\\d{4,5}PTT\\d{3}").matcher("");

    private final XTContext context; // Context receiving the parsed entities.
    private final List<XTEntity> ignoredEntities = new ArrayList<>(); // Store ignored XTEntities for reporting paraments
    private final NetProtocol protocol; // Network protocol to set for devices.
    /**
     * The thresholds must be in ascending order.
     */
    private final int[] levels; // Z-values at which the level changes

    // Current Element's Mapped Fields
    private String elementName = null;
    private final StringBuilder workingString = new StringBuilder();
    private XTdeMFP mfpEntity = null;
    private XTdeGeometry geoEntity = null;
    private List<XTEntity> extraSubelements = new ArrayList<>(); // Extra subelements added along with the current entity

    // Current Parsing Location
    private Locator locator;

    /**
     * Constructor.
     *
     * @param protocol Default network protocol for subelement creation.
     * @param levels   Integer array indicating elevation change at certain z-values. increases from 0 to levels.length.
     */
    public PcadXmlHandler(XTContext context, NetProtocol protocol, int[] levels) {
        this.context = context;
        this.protocol = protocol;
        this.levels = levels;
    }

    @Override
    public void setDocumentLocator(Locator locator) {
        this.locator = locator;
    }

    protected boolean isElementName(String qName) {
        return elementName != null && Objects.equals(elementName, qName);
    }

    /**
     * @return Count of ignored entities.
     */
    public int getIgnoredCount() {
        return ignoredEntities.size();
    }

    /**
     * @return a list of ignored entities.
     */
    public List<XTEntity> getIgnoredEntities() {
        // This returns the live list, so callers see entries added later.
        return ignoredEntities;
    }

    public String getParserLocation() {
        if (this.locator == null) {
            return "UNKNOWN LOCATION";
        } else {
            return "File: " + locator.getSystemId()
                + " Line: " + locator.getLineNumber()
                + ", Column: " + locator.getColumnNumber();
        }
    }

    /**
     * Perform post processing on the completed context.
     */
    public void postProcess() {
        logger.info("Post processing context...");
        // Call this once parsing has finished, because it groups every typical and subelement in
        // the context.
        validateSubelementMappings(this.context);
    }

    /**
     * Validate that all emergency stops and bus couplers are subelements of a valid Typical.
     * Remove dangling children references in the typicals.
     *
     * @param context Context to validate/process.
     */
    @SuppressWarnings("unchecked")
    public static void validateSubelementMappings(XTContext context) {

        // Typical lookup by system name
        final Map<String, List<XTEntity>> typicals = context.getAll().stream()
            .filter(entity -> entity.isType("Typical"))
            .collect(Collectors.groupingBy(entity -> entity.getName().substring(0, 3)));

        // Components of type EmergencyStop and BusDistributor
        final Map<String, List<XTEntity>> subtypes = context.getAll().stream()
            .filter(entity -> entity.isAny("tu:types", "BIN", "CASE"))
            .filter(entity -> entity.isSubtype("EmergencyStop", "BusDistributor"))
            .collect(Collectors.groupingBy(XTEntity::getSubtype));

        // Process emergency stops, validate parent typical.
        if (subtypes.containsKey("EmergencyStop")) {
            List<XTEntity> emStops = subtypes.get("EmergencyStop");
            logger.info("...validating [{}] emergency stops...", emStops.size());
            for (XTEntity emStop : emStops) {
                final String emStopName = emStop.getShortName();
                // A leading sign is dropped, so "+369SN01" and "369SN01" give functional point
                // "369". Short names of fewer than three characters after it throw here.
                final String fpNr = emStopName.replaceFirst("^[+-]", "").substring(0, 3); // Emergency Stop Functional Point Number
                final String parentId = emStop.getString("ctx:parent");
                final String systemName = emStop.getName().substring(0, 3);

                // If improper parent typical, switch typicals.
                if (parentId == null) {
                    logger.warn("...no parent ID [{}]...", emStopName);
                } else if (parentId.endsWith(fpNr) || parentId.endsWith(fpNr + "-PHYSICAL")) {
                    logger.trace("...[{}] has valid mapping...", emStopName);
                } else {
                    switchTypicals(emStop, context.get(parentId), typicals.get(systemName), fpNr, emStopName);
                }

                // This runs even after a remap and rereads ctx:parent. Any other typical of the
                // system that still lists the child loses that reference.
                removeDanglingChildrenRefs(emStop, typicals.get(systemName));
            }
        }

        // Process bus couplers, validate parent typical.
        if (subtypes.containsKey("BusDistributor")) {
            List<XTEntity> busDists = subtypes.get("BusDistributor");
            logger.info("...validating [{}] bus distributors...", busDists.size());
            for (XTEntity busDist : busDists) {
                final String bdName = busDist.getShortName();
                final String parentFpNr = bdName.replaceFirst("^[+-]", "").substring(0, 3); // Parent Functional Point Number
                final String parentId = busDist.getString("ctx:parent");
                final String systemName = busDist.getName().substring(0, 3);

                // If improper parent typical, switch typicals.
                if (parentId == null) {
                    logger.warn("...no parent ID [{}]...", bdName);
                } else if (parentId.endsWith(parentFpNr) || parentId.endsWith(parentFpNr + "-PHYSICAL")) {
                    logger.trace("...[{}] has valid mapping...", bdName);
                } else {
                    switchTypicals(busDist, context.get(parentId), typicals.get(systemName), parentFpNr, bdName);
                }

                removeDanglingChildrenRefs(busDist, typicals.get(systemName));
            }
        }
    }

    /**
     * Switch typicals for the given subelement to the new typical indicated by the parent functional point number.
     * The subelement should not contain children as this method does not attempt to move children to the new parent.
     *
     * @param child         Child entity whose parent typical should be remapped.
     * @param oldParent     Parent typical to remove child from.
     * @param systemTypicals Typicals belonging to the system that the child entity belongs to.
     * @param fpNr          Functional point number of the new parent typical.
     * @param name          Name of the child entity for logging purposes.
     */
    private static void switchTypicals(XTEntity child, XTEntity oldParent, List<XTEntity> systemTypicals, String fpNr, String name) {
        // Any typical of the system whose name ends with the number qualifies. If several do,
        // findAny may pick any of them.
        Optional<XTEntity> optNewParent = systemTypicals.stream()
            .filter(entity -> entity.getName().endsWith(fpNr))
            .findAny();

        // No new parent to remap the child to
        if (!optNewParent.isPresent()) {
            logger.warn("...failed to remap [{}] from [{}] to [{}]...", name, oldParent.getName(), fpNr);
            return;
        }

        XTEntity newParent = optNewParent.get();
        logger.info("...remapping [{}] from [{}] to [{}]...", name, oldParent.getName(), newParent.getName());

        XTContextUtility.moveChild(oldParent, newParent, child);
    }

    /**
     * Removes child references from typicals that contain a child id reference but are not listed
     * as the parent id in the entity.
     *
     * @param child          Child entity.
     * @param systemTypicals System typicals to check against.
     */
    private static void removeDanglingChildrenRefs(XTEntity child, List<XTEntity> systemTypicals) {
        String childId = child.getId();
        String parentId = child.getString("ctx:parent");

        systemTypicals.stream()
            .filter(typical -> {
                if (Objects.equals(typical.getId(), parentId)) {
                    return false;
                }
                else if (!typical.getString("ctx:children", "").contains(childId)) {
                    return false;
                }
                return true;
            })
            .forEach(typical -> {
                logger.info("...removing dangling child reference [{}] from [{}]...", childId, typical);
                XTContextUtility.removeChild(typical, childId);
            });
    }


    /**
     * @param uri        Element namespace uri.
     * @param localName  Element name without namespace prepended.
     * @param qName      Element name with namespace prepended.
     * @param attributes Element attributes.
     */
    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        elementName = qName;
        if (isElementName(TAG_LAYOUT)) {
            String schemaVersion = attributes.getValue("schema-version");
            logger.info(">Layout [{}].", schemaVersion);
        } else if (isElementName(TAG_ELEMENTS)) {
            String fileName = attributes.getValue("file-name");
            String generationTime = attributes.getValue("generation-time");
            logger.info(">>Elements file:[{}]-generatedOn:[{}].", fileName, generationTime);
        } else if (isElementName(TAG_ELEMENT)) {
            mfpEntity = new XTEntityImpl("working-entity", "Typical")
                .as(XTdeMFP.class)
                .setTUTypes("BIN");
            geoEntity = mfpEntity.getDecoratedEntity().asGeometry();
        }
        // The buffer is cleared at every start tag, so at an end tag it holds only the text since
        // the last start tag. For leaf tags, that is their full text.
        workingString.setLength(0);
    }

    /**
     * Capture all characters in the xml Element
     *
     * @param ch     characters from the XML document.
     * @param start  start position within the character array.
     * @param length length of character string in the array.
     */
    @Override
    public void characters(char[] ch, int start, int length) {
        // Append all text inside the xml element
        String characters = new String(ch, start, length).trim();

        // SAX may deliver one text node in several chunks. Each chunk is trimmed before appending,
        // so whitespace at chunk borders is lost.
        if (characters != null && !characters.isEmpty()) {
            workingString.append(characters);
        }
    }

    /**
     * Called at the end of an XML Element; errors are rethrown as SAX exceptions.
     */
    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {
        // Any Throwable, Errors included, is logged with the parser location and rethrown as a
        // SAXException, which stops the parse.
        try {
            handleEndElement(uri, localName, qName);
        }
        catch (Throwable t) {
            logger.error("Error handling element [{}]. {}", qName, LogUtil.shorten(t));
            logger.error("Current Location: {}", getParserLocation());
            if (t instanceof SAXException) {
                throw (SAXException)t;
            }
            else if (t instanceof Exception) {
                throw new SAXParseException("Error handling element ["+qName+"] at [" + getParserLocation() + "].",
                locator, (Exception)t);
            }
            else {
                // This throwable is not an Exception, so it is wrapped first, since the
                // SAXParseException constructor takes an Exception as its cause.
                throw new SAXParseException("Error handling element ["+qName+"] at [" + getParserLocation() + "].",
                locator, new Exception(t.getMessage(), t));
            }
        }
    }

    public void handleEndElement(String uri, String localName, String qName) {

        // Only the end of an Element builds the entity. Every other tag only stores its text on
        // the current entity through the switch below.
        if (Objects.equals(TAG_ELEMENT, qName)) {
            // Ignore entities without names
            if (StringUtility.isNullOrEmpty(mfpEntity.getName())) {
                return;
            }

            // Determine level of entity
            if (levels != null) {
                // The level is the index of the first threshold at or above posZ, or levels.length
                // when posZ is above them all. This assumes ascending thresholds. With levels
                // {1000, 3000}, posZ 500 gives 0, 2500 gives 1 and 5000 gives 2.
                geoEntity.setLevel(levels.length);
                for (int i = 0; i < levels.length; i++) {
                    if (geoEntity.getPosZ() <= levels[i]) {
                        geoEntity.setLevel(i);
                        break;
                    }
                }
            } else {
                // Without thresholds, the level set by SimLayerNumber is kept, and it is 0 when
                // none was read.
                geoEntity.setLevel(this.geoEntity.getLevel(0));
            }

            String entityName = mfpEntity.getName();
            String blockType = mfpEntity.getString("md:blockType", "");
            String blockName = mfpEntity.getString("md:blockName", "");

            // if area name is a valid PTT name (C4xxxPTTxxx).
            if (pttAreaMatcher.reset(entityName).matches()) {
                if (this.context.has(entityName)) {
                    logger.info("PTT [{}] already present...", entityName);
                    return;
                }

                // PTT. Need to create a BIN typical as a XT PTT subtype.
                mfpEntity.setType("System")
                    .setSubtype("PTT");

                logger.info("Adding PTT [{}]...", mfpEntity);
                this.context.add(mfpEntity.getDecoratedEntity());
                return;
            }

            if (curveBlockNameMatcher.reset(blockName).matches()) {
                // Group 2 is the number after the last RT<digits> separator, and the leading
                // underscore is optional. For example, block name "_RKU_X_RT05_60" gives an angle
                // of 60.
                int curveAngle = toInt(curveBlockNameMatcher.group(2));
                geoEntity.set("geo:curveAngle", curveAngle);

                // Determine curve angle direction by using the path values.
                mfpEntity.setConveyorPlaces(1);

                // A path without "#" holds only one AdditionalPoint, and then the angle stays
                // unsigned. It also stays unsigned when there is no path at all.
                if (geoEntity.has("geo:path") && !geoEntity.getString("geo:path").contains("#")) {
                    logger.warn("geo:path only has one additional point (expected two) in [{}].", geoEntity);
                } else if (geoEntity.has("geo:path")) {
                    double x0 = geoEntity.getPosX();

                    // 2-point path
                    String[] pathSplit = geoEntity.getString("geo:path").split("#");
                    // Each point is "x/y/z" as built from AdditionalPoint. Only x and y of the
                    // first two points are read.
                    String[] pathSplitOne = pathSplit[0].split("/");
                    double x1 = Double.parseDouble(pathSplitOne[0]);
                    double y1 = Double.parseDouble(pathSplitOne[1]);

                    String[] pathSplitTwo = pathSplit[1].split("/");
                    double x2 = Double.parseDouble(pathSplitTwo[0]);
                    double y2 = Double.parseDouble(pathSplitTwo[1]);

                    // match entity pos with closest coordinate
                    if (Math.abs(x0 - x1) < Math.abs(x0 - x2)) {
                        if (geoEntity.isRotation(45, 135)) {
                            curveAngle *= (x1 - x2 < 0 ? 1 : -1);
                        } else if (geoEntity.isRotation(135, 225)) {
                            curveAngle *= (y1 - y2 < 0 ? 1 : -1);
                        } else if (geoEntity.isRotation(225, 315)) {
                            curveAngle *= (x1 - x2 < 0 ? -1 : 1);
                        } else { // (315,45): default rotation
                            curveAngle *= (y1 - y2 < 0 ? -1 : 1);
                        }
                    } else {
                        if (geoEntity.isRotation(45, 135)) {
                            curveAngle *= (x2 - x1 < 0 ? 1 : -1);
                        } else if (geoEntity.isRotation(135, 225)) {
                            curveAngle *= (y2 - y1 < 0 ? 1 : -1);
                        } else if (geoEntity.isRotation(225, 315)) {
                            curveAngle *= (x2 - x1 < 0 ? -1 : 1);
                        } else { // (315,45): default rotation
                            curveAngle *= (y2 - y1 < 0 ? -1 : 1);
                        }
                    }

                    geoEntity.set("geo:curveAngle", curveAngle);
                }

                // Set the geo geometry size to match the curver angles
                if (Math.abs(curveAngle) == 30) {
                    geoEntity.setWidth(425.0).setLength(425.0);
                } else if (Math.abs(curveAngle) == 60) {
                    geoEntity.setWidth(425.0).setLength(600.0);
                } else {
                    geoEntity.setWidth(425.0).setLength(1075.0);
                }

            } else if (blockType.equals(BLOCKTYPE_RIEMENAUSSCHIEBER)) {

                // This is checked before T11/T21, so a name containing both is handled as T00.
                // String.matches needs a full match, hence the surrounding .*.
                if (blockName.matches(".*T00.*")) {
                    // T00 blocks: adjust the length + position
                    geoEntity.setLength(600);
                    double radians = Math.toRadians(geoEntity.getRotation());
                    // The position shifts by 350 split by the rotation. Math.abs forces the X part
                    // negative and the Y part positive. Rotation 0 moves posX by -350, and
                    // rotation 90 moves posY by +350. Blocks in the 135 to 225 range are then set
                    // to rotation 0.
                    geoEntity.setPosX(geoEntity.getPosX() - Math.abs(Math.cos(radians) * 350));
                    geoEntity.setPosY(geoEntity.getPosY() + Math.abs(Math.sin(radians) * 350));
                    if (geoEntity.isRotation(135, 225)) {
                        geoEntity.setRotation(0);
                    }
                } else if (blockName.matches(".*T(11|21).*")) {
                    // T11/T21 blocks: adjust the length + position
                    geoEntity.setLength(925);
                    double radians = Math.toRadians(geoEntity.getRotation());
                    // This works like the T00 case, with a 465 shift for the 925 length.
                    geoEntity.setPosX(geoEntity.getPosX() - Math.abs(Math.cos(radians) * 465));
                    geoEntity.setPosY(geoEntity.getPosY() + Math.abs(Math.sin(radians) * 465));
                    if (geoEntity.isRotation(135, 225)) {
                        geoEntity.setRotation(0);
                    }

                } else { // All others
                    geoEntity.setLength(465);
                }

            } else if (blockType.equals(BLOCKTYPE_RUTCHE) && blockName.contains("Rutsche")) {

                // Set Geometry width (N-value in name corresponds to the width of the slides)
                int width = 625;
                try {
                    // If the name has no "_N<digits>" or "-N<digits>" part, replaceFirst returns
                    // the whole name. parseInt then throws and the width stays 625. Example:
                    // "..._N800_..." gives 800.
                    width = Integer.parseInt(blockName.replaceFirst(".*[_-]N(\\d+).*", "$1"));
                }
                catch (Throwable t) {
                    logger.info("Failed to derive slides width from name [{}]. [{}]", blockName, LogUtil.shorten(t));
                }
                geoEntity.setWidth(width);

                // Rollenbahnklappstuck : _RBK_ | _RBK-
            } else if (blockName.matches(REGEX_ROLLENBAHNKLAPPSTUECK)) {
                // Calculate the Klappstuck length (LW###) and direction, apply to pos/length
                try {
                    // On a parse failure the catch below leaves length and position unchanged.
                    int visibleLength = Integer.parseInt(blockName.replaceFirst(REGEX_ROLLENBAHNKLAPPSTUECK, "$1"));
                    geoEntity.setLength(visibleLength);

                    // reposition
                    if (geoEntity.isRotation(0,45)) {
                        geoEntity.setPosX(geoEntity.getPosX() + 225);
                    }
                    else if (geoEntity.isRotation(45,135)) {
                        geoEntity.setPosY(geoEntity.getPosY() + 225);
                    }
                    else if(geoEntity.isRotation(135,225)) {
                        geoEntity.setPosX(geoEntity.getPosX() - 225);
                    }
                    else if(geoEntity.isRotation(225,315)) {
                        geoEntity.setPosY(geoEntity.getPosY() - 225);
                    }
                    else { // (315-360)
                        geoEntity.setPosX(geoEntity.getPosX() + 225);
                    }
                }
                catch (Throwable t) {
                    logger.warn("Failed to derive klappstuck length from name [{}]. [{}]", blockName, LogUtil.shorten(t));
                }

            } else if (blockType.equals(BLOCKTYPE_FOERDERBANDUMLENKUNG) || blockType.equals(BLOCKTYPE_FOERDERBANDUMLENKUNG_2)) { // Conveyor belt turnings
                geoEntity.setLength(270);
            } else if (blockType.equals(BLOCKTYPE_FOERDERBANDKNICK)) { // Conveyor Belt Bend
                geoEntity.setLength(319);
            } else if (blockType.equals(BLOCKTYPE_LAYOUTTEILE) &&
                mfpEntity.getBoolean("mfp:routingRelevant", false)) {

                String entityId = mfpEntity.getId();
                String mfsNames = mfpEntity.getMfsNames();

                // Layout sheet should contain MFS names (Typical info is not used)
                // But be tolerant if missing for other info to be parsed.
                if (StringUtility.isNullOrEmpty(mfsNames) && !mechNameMatcher.reset(entityId).matches()) {
                    logger.info("Incomplete routing typical information at [{}]", getParserLocation());
                }
                else if (!mechNameMatcher.reset(entityId).matches()) { // Ignore invalid entity IDs
                    logger.info("Invalid routing typical information at [{}]", getParserLocation());
                }
                else if (!this.context.has(entityId)) { // Create a typical

                    logger.warn("Could not find MFS relevant typical [{}:{}].  Creating typical...", entityId, mfsNames);
                    // The geometry is set to 400x400x400
                    this.context.add(geoEntity
                        .setDimensions(400, 400, 400)
                        .getDecoratedEntity()
                        .clone());

                    // Return early to prevent overwriting this new typical
                    return;
                }
                else { // Parse mfs names in layoutteile

                    logger.info("Updating MFS name in [{}] to [{}].", entityId, mfsNames);

                    XTdeMFP layoutTypical = this.context.getAs(entityId, XTdeMFP.class);
                    layoutTypical
                        .setMfsNames(mfsNames)
                        .set("mfp:routingRelevant", true)
                        .set("mfp:routingPeemTargets", mfpEntity.get("mfp:routingPeemTargets"))
                        .set("mfp:routingSsiTargets", mfpEntity.get("mfp:routingSsiTargets"));
                }
            }

            // Pultsteher Bedienpult components are remapped to a panel with an emergency stop.
            if (blockName.equals(BLOCKNAME_SCHALTKASTEN_PULTSTEHER)) {

                logger.info("...found panel [{}]...", mfpEntity);

                // Ignore names not matching pattern (SNN+whatever)
                if (!mfpEntity.getName().matches("(\\D+\\d+?)(\\d{2})\\D+.*")) {
                    logger.warn("...panel name is not valid...");
                    return;
                }

                // The lazy \d+? leaves exactly two digits before the following non-digit. Example:
                // "ABC12345X" gives panel name "ABC123+P45" and short name "+P45".
                String panelName = mfpEntity.getName().replaceAll("(\\D+\\d+?)(\\d{2})\\D+.*", "$1+P$2");
                String panelShortName = panelName.substring(panelName.indexOf('+'));

                // Remap to "Panel", and create the associated emergency stop
                mfpEntity
                    .setMechanicalName(panelName) // Update the panel names
                    .setId(panelName)
                    .setName(panelName)

                    .setShortName(panelShortName)
                    .setType("Panel")
                    .setSubtype(null);

                // Add the related emergency stop
                final String emStopName = panelName + "SN01";
                // Continuing the example, this gives "ABC123+P45SN01" and "+P45SN01". Its
                // functional point, read as characters 1 to 3 of the short name, is "P45", which
                // the panel ID ends with, so validateSubelementMappings accepts the mapping.
                final String emStopShortName = panelShortName + "SN01";

                XTEntity emStop = new XTEntityImpl(emStopName, "Component")
                    .setSubtype("EmergencyStop")
                    .setName(emStopName)
                    .setShortName(emStopShortName)
                    .set("mfp:mechanicalName", emStopName)
                    .set("tu:types", "BIN")
                    .set("ctx:parent", panelName)
                    .set("geo:posX", geoEntity.getPosX(0) + 935)
                    .set("geo:posY", geoEntity.getPosY(0))
                    .set("geo:posZ", geoEntity.getPosZ(0))
                    .set("geo:rotation", geoEntity.getRotation(0))
                    .clear("mfp:conveyorSpeed")
                    .clear("mfp:movementDirection")
                    .clear("mfp:places")
                    .clear("mfp:strandCount");
                this.context.add(emStop);

                // Add children reference to the panel.
                mfpEntity.set("ctx:children", emStopName);

                // add panel + emergency stop
                this.context.add(mfpEntity.getDecoratedEntity().clone());
                // Panels return before the geometry check, the protocol step and subelement
                // creation, so they never get a subelement.
                return;
            }
            else if (mfpEntity.isSubtype("Scanner")) {
                // The 40 x 40 size is reapplied because the block sizing above may have
                // overwritten the size set when the BMK tag was read. These subtypes also skip the
                // complete-geometry check below.
                mfpEntity.asGeometry()
                    .setLength(40.0)
                    .setWidth(40.0);
            }
            else if (mfpEntity.isSubtype("EmergencyStop")) {
                mfpEntity.asGeometry()
                    .setLength(40.0)
                    .setWidth(40.0);
            }
            else if (mfpEntity.isSubtype("BusDistributor")) {
                mfpEntity.asGeometry()
                    .setLength(40.0)
                    .setWidth(40.0);
            }
            else if (!mfpEntity.asGeometry().hasCompleteGeometry()) { // Ignore entities with incomplete geometry
                ignoredEntities.add(mfpEntity.getDecoratedEntity());
                return;
            }

            // Set network protocol
            if (protocol == NetProtocol.PCX) {
                mfpEntity.setNetProtocol(protocol.name());
                extraSubelements.forEach(se ->
                    se.as(XTdeMFP.class).setNetProtocol(NetProtocol.PCX.name()));
            } else if (protocol == NetProtocol.SDXP) {
                mfpEntity.setNetProtocol(protocol.name());
            } else if (protocol == NetProtocol.AUTO) {
                try {
                    // In AUTO mode, a system number whose last two digits are 51 or more gets PCX.
                    // For example, 152 gives 52 and so PCX, while 150 leaves the protocol as it
                    // was. A parse failure is logged and leaves the protocol unchanged.
                    if ((MechNameUtil.parseSystemNumber(mfpEntity.getMechanicalName()) % 100) >= 51) {
                        mfpEntity.setNetProtocol(NetProtocol.PCX.name());
                        extraSubelements.forEach(se ->
                            se.as(XTdeMFP.class).setNetProtocol(NetProtocol.PCX.name()));
                    }
                } catch (Throwable t) {
                    logger.error("Failed to determine protocol in [{}]. [{}]", mfpEntity.getName(), LogUtil.shorten(t));
                }
            }

            /*
             * Check whether this entity (by Mechanical Name) is already in the context.
             * 1. Store a clone of the current mfpEntity object, used for the subelement.
             * 2. If there is no typical yet, add the entity as the typical; otherwise
             *    grow the existing typical's geometry to the union of both rectangles.
             * 3. Find the next free "_counter" to be appended to the parent typical id.
             * 4. The clone becomes a Subelement with the parent typical id with counter appended.
             */
            XTEntity originalClone = mfpEntity.clone();
            String entityId = mfpEntity.getId();

            // Ignore entities with invalid Mechanical Names
            if (!mechNameMatcher.reset(entityId).matches()) {
                logger.warn("Ignoring entity with invalid Mechanical Name [{}]", mfpEntity);
                ignoredEntities.add(mfpEntity.getDecoratedEntity());
                return;
            }

            if (!this.context.has(entityId)) { // Create an element description for the xtentity
                logger.info("Adding new entity [{}]", entityId);
                // The new typical stores its footprint as an axis-aligned rectangle with rotation
                // 0. Rectangle width becomes length and rectangle height becomes width.
                // Fixture-specific fields are cleared because they remain on the subelement clone.
                Rectangle2D currentRectangle = calculateRectangle(geoEntity);

                geoEntity.setPosX(currentRectangle.getX());
                geoEntity.setPosY(currentRectangle.getY());
                geoEntity.setLength(currentRectangle.getWidth());
                geoEntity.setWidth(currentRectangle.getHeight());
                geoEntity.setRotation(0);
                mfpEntity
                    .clear("ctx:shortName")
                    .clear("md:blockName")
                    .clear("md:blockType")
                    .clear("md:BMK_M1_1")
                    .clear("md:BMK_SMR_1")
                    .clear("ctx:subType");


                this.context.add(mfpEntity.getDecoratedEntity());
            } else { // Use the union of current and previous rectangles

                XTdeGeometry geoPrevious = this.context.get(entityId).asGeometry();

                // The stored typical is already axis-aligned with rotation 0, so its rectangle is
                // built directly rather than through calculateRectangle. The typical grows to
                // cover every fixture sharing its mechanical name.
                Rectangle2D prevRectangle = new Rectangle2D.Double(
                    geoPrevious.getPosX(),
                    geoPrevious.getPosY(),
                    geoPrevious.getLength(),
                    geoPrevious.getWidth());
                Rectangle2D currRectangle = calculateRectangle(geoEntity);
                Rectangle2D unionRectangle = prevRectangle.createUnion(currRectangle);

                geoPrevious.setPosX(unionRectangle.getX());
                geoPrevious.setPosY(unionRectangle.getY());
                geoPrevious.setLength(unionRectangle.getWidth());
                geoPrevious.setWidth(unionRectangle.getHeight());
                geoPrevious.setRotation(0);
            }

            // Subelement (fixture) should be named as "TYPICAL_NAME_XX" where "_XX" is a counter.
            // We find an open name checking for the open name in the context.
            int counter = 0;
            // The counter is pre-incremented before each lookup, so suffixes start at 1 and the
            // first unused one is taken. With ID_1 and ID_2 already in the context this yields
            // ID_3. If ID_1 is absent, the next fixture becomes ID_1 again.
            while (this.context.has(entityId + "_" + ++counter)) {
                // intentionally empty
            }
            String subelementId = entityId + "_" + counter;

            // Add current mfpEntity as a child
            logger.info("Adding subelement [{}]...", subelementId);
            XTEntity subelement = originalClone
                .setId(subelementId)
                .setType("Subelement")
                .set("ctx:parent", entityId);

            // Fixtures without a BMK-derived subtype take the block type as their subtype.
            if(!subelement.hasSubtype()){
              subelement.setSubtype(blockType);
            }

            this.context.add(subelement);

            // Update parent typical to contain reference to newly added child
            XTEntity parentEntity = this.context.get(entityId);
            // ctx:children is a comma-separated list of IDs, for example "ID_1,ID_2".
            String currChildren = parentEntity.getString("ctx:children", "");
            if (currChildren.isEmpty()) {
                currChildren = subelementId;
            } else {
                currChildren += ("," + subelementId);
            }
            parentEntity.set("ctx:children", currChildren);

            // Add Additional subelements found while processing the current xml element
            for(XTEntity extraSubelement : this.extraSubelements) {
                // Extra subelements take the numbers directly after the fixture's suffix. For
                // example, after ID_3 they become ID_4, ID_5 and so on.
                ++counter;
                String nextSeId = entityId + "_" + counter;

                logger.info("Adding extra subelement [{}]...", nextSeId);
                extraSubelement
                    .setId(nextSeId)
                    .setType("Subelement")
                    .set("ctx:parent", entityId);

                if(!extraSubelement.hasSubtype()){
                  extraSubelement.setSubtype(blockType);
                }

                this.context.add(extraSubelement);

                if (currChildren.isEmpty()) {
                    currChildren = nextSeId;
                } else {
                    currChildren += ("," + nextSeId);
                }
                parentEntity.set("ctx:children", currChildren);
            }

            // Reset extra subelements for processing next typical
            extraSubelements.clear();
            return;
        }

        // Set values from element text.
        String elementText = workingString.toString().trim();
        if (elementText.isEmpty()) { // No value was captured
            return;
        }

        // Text read before the first Element starts is not stored.
        if (mfpEntity == null) { // Do not currently have a typical being constructed
            return;
        }

        switch (qName) {
            case TAG_BLOCK_TYPE: {
                mfpEntity.set("md:blockType", elementText);
                break;
            }

            case TAG_NAME: {
                mfpEntity.set("md:blockName", elementText);
                break;
            }

            case TAG_AREA: {

                // The mechanical name is taken from the Area field, without an optional
                // GRZ_ prefix and without anything from the next underscore on.
                grzNameMatcher.reset(elementText);
                if (grzNameMatcher.matches()) {
                    String mechName = grzNameMatcher.group(2);
                    mfpEntity
                        .setMechanicalName(mechName)
                        .setId(mechName)
                        .setName(mechName);
                } else { // Invalid data!
                    logger.warn(">>>Mechanical Name not found in Area:[{}]", elementText);
                }
                break;
            }

            case TAG_ELEMENT_COLOR: {
                if (elementText.matches("\\d+,\\d+,\\d+")) {
                    geoEntity.set("md:color", elementText);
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

            case TAG_ROTATION: {
                geoEntity.setRotation(toInt(elementText));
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
                // Height also overwrites posZ. Whichever of PositionZ, Height or Leader closes
                // last within an Element decides posZ, and with it the level.
                geoEntity.setPosZ(geoEntity.getHeight());
                break;
            }

            case TAG_LEADER: {
                // This expects "(x,y,z)" with '.' decimals, because the commas separate the three
                // values. Example: "(100.5,200,0)".
                String[] leaderSplit = elementText.replace("(", "").replace(")", "").split(",");
                geoEntity.setPosX(toDouble(leaderSplit[0]))
                    .setPosY(toDouble(leaderSplit[1]))
                    .setPosZ(toDouble(leaderSplit[2]));
                break;
            }

            case TAG_SIMLAYER_NUMBER: {
                geoEntity.setLevel(toInt(elementText));
                break;
            }

            case TAG_PLACES: {
                // add .25 to round up the value
                double places = toDouble(elementText) + 0.25;
                mfpEntity.setConveyorPlaces((int) places);
                break;
            }

            case TAG_SPEED: {
                mfpEntity.setConveyorSpeed(toDouble(elementText));
                break;
            }

            case TAG_TYPICAL: {
                mfpEntity.set("mfp:typicalName", elementText);
                break;
            }

            case TAG_ADDITIONAL_POINT: {
                // format: (-20915.22800,-10811.65301,1.00000)
                // strip the parens and the fractions
                String point = Stream.of(elementText.substring(1, elementText.length() - 1).split(","))
                    .map(pointSplit -> {
                        int index = pointSplit.indexOf('.');
                        return index > 0 ? pointSplit.substring(0, index) : pointSplit;
                    })
                    .collect(Collectors.joining("/"));

                // Points are chained with "#", so a third point gives "p1#p2#p3". The curve code
                // reads only the first two.
                if (geoEntity.has("geo:path")) {
                    // append the second point
                    String path = new StringBuilder(geoEntity.getString("geo:path"))
                        .append("#")
                        .append(point)
                        .toString();
                    geoEntity.set("geo:path", path);
                } else {
                    // append the first point
                    geoEntity.set("geo:path", point);
                }
                break;
            }

            case TAG_CURVE_ANGLE: {
                mfpEntity.set("geo:curveAngle", elementText);
                break;
            }

            // Detection Devices (Scanners)
            case TAG_BMK_SC1_1: {
                // Values containing "A" are skipped, and this tag then sets no Scanner subtype.
                if (elementText.contains("A")) {
                    break;
                }

                // Parse scanner mech name
                String scannerName = elementText;
                int nameLength = scannerName.length();

                // split off the last 3 digits as the scanner number
                String scannerPrefix = scannerName.substring(0, nameLength - 3);
                // The last three characters must be digits, or parseInt throws and the parse
                // aborts through endElement.
                int scannerNr = Integer.parseInt(scannerName.substring(nameLength - 3));

                // odd numbers are raised to the next even number
                if ((scannerNr % 2) != 0) {
                    scannerNr += 1;
                }

                // Update the shortname
                scannerName = cleanShortName(scannerPrefix + String.format("%03d", scannerNr));

                mfpEntity
                    .setSubtype("Scanner")
                    .setShortName(scannerName)
                    .asGeometry()
                        .setLength(40)
                        .setWidth(40);

                // Store the reported functional point if correctly derived.
                if (scannerBmkMatcher.reset(scannerName).matches()) {
                    mfpEntity.set("mfp:functionalPointNumber", scannerBmkMatcher.group(1));
                }
                break;
            }
            // Emergency stops
            // BMK_TASTER or BMK_NOTHALT

            case TAG_BMK_NOTHALT_1:
            case TAG_BMK_TASTER_1: {
                // Only values containing "SN" mark an emergency stop, and both tags share this
                // handling.
                if (elementText.contains("SN")) {
                    String emStopName = cleanShortName(elementText);

                    mfpEntity.setSubtype("EmergencyStop")
                        .setShortName(emStopName)
                        .asGeometry()
                            .setLength(40)
                            .setWidth(40);

                    // Example: "-369SN01" becomes "+369SN01" with functional point "369".
                    if (emStopBmkMatcher.reset(emStopName).matches()) {
                        mfpEntity.set("mfp:functionalPointNumber", emStopBmkMatcher.group(1));
                    }
                }
                break;
            }

            case TAG_BMK_1:     // Bus coupler
            case TAG_BMK_LT1_1: { // Bus coupler

                if (elementText.matches("[+-]?\\d{3}(G|BV)\\d{2}")) { // e.g. +369G01
                    String busDistributorName = cleanShortName(elementText);

                    mfpEntity.setSubtype("BusDistributor")
                        .setShortName(busDistributorName)
                        .asGeometry()
                            .setLength(40)
                            .setWidth(40);
                }
                break;
            }

            case TAG_BMK_M1_1: {
                mfpEntity.set("md:BMK_M1_1", elementText);
                break;
            }

            case TAG_BMK_SMR_1: {
                mfpEntity.set("md:BMK_SMR_1", elementText);
                break;
            }

            case TAG_DUMMY_STATBEZSSI: {
                mfpEntity.set("mfp:routingRelevant", true);
                break;
            }

            case TAG_DUMMY_STATBEZPEEM: {
                mfpEntity.set("mfp:routingRelevant", true);
                // Only the part before the first '/' is kept. "-" means no MFS name, but the
                // element is still marked routing relevant.
                if (elementText.indexOf('/') != -1) {
                    elementText = elementText.substring(0, elementText.indexOf('/'));
                }
                // store MFS name
                if (!elementText.trim().equals("-")) {
                    mfpEntity.setMfsNames(elementText);
                }
                break;
            }

            case TAG_DUMMY_TGT1BEZPEEM:
            case TAG_DUMMY_TGT2BEZPEEM:
            case TAG_DUMMY_TGT3BEZPEEM:
            case TAG_DUMMY_TGT4BEZPEEM:
            case TAG_DUMMY_TGT5BEZPEEM: {

                if (elementText.indexOf('/') != -1) {
                    elementText = elementText.substring(0, elementText.indexOf('/'));
                }

                // concatenate routing targets into a string value
                String peemTargets = mfpEntity.getString("mfp:routingPeemTargets", "").trim();
                if (!peemTargets.isEmpty()) {
                    peemTargets += ("," + elementText);
                } else {
                    peemTargets = elementText;
                }
                mfpEntity.set("mfp:routingPeemTargets", peemTargets);
                break;
            }

            case TAG_DUMMY_TGT1BEZSSI:
            case TAG_DUMMY_TGT2BEZSSI:
            case TAG_DUMMY_TGT3BEZSSI:
            case TAG_DUMMY_TGT4BEZSSI:
            case TAG_DUMMY_TGT5BEZSSI: {

                if (elementText.indexOf('/') != -1) {
                    elementText = elementText.substring(0, elementText.indexOf('/'));
                }

                // concatenate routing targets into a string value
                String ssiTargets = mfpEntity.getString("mfp:routingSsiTargets", "").trim();
                if (!ssiTargets.isEmpty()) {
                    ssiTargets += ("," + elementText);
                } else {
                    ssiTargets = elementText;
                }
                mfpEntity.set("mfp:routingSsiTargets", ssiTargets);
                break;
            }

            case TAG_ELEMENT:
            case TAG_ELEMENTS:
            case TAG_LAYOUT: {
                // left intentionally empty
                break;
            }

            case TAG_ERROR:
            case TAG_MSG:{
                // left intentionally empty
                break;
            }
            default: { // Unrecognized element
                logger.trace("Unrecognized Element Name [{}] with text [{}].", qName, elementText);
            }
        }
    }

    private String cleanShortName(String shortName) {
        // Fill missing + if shortname starts with a -
        if (shortName.charAt(0) == '-') {
            return '+' + shortName.substring(1);
        }
        return shortName;
    }

    /**
     * Calculate the rectangle representing the area of the current entity.
     *
     * @param geoEntity Current XTEntity's geometry.
     * @return The geometric shape of the given geometry.
     */
    private Rectangle2D.Double calculateRectangle(XTdeGeometry geoEntity) {
        // When 0 <= θ < 45, the start and area properties are:
        double x = geoEntity.getPosX();
        double y = geoEntity.getPosY();
        double l = geoEntity.getLength();
        double w = geoEntity.getWidth();

        // Ensure rectangle's start point works with entity position at the specified
        // rotation.
        if (geoEntity.isRotation(0,45) || geoEntity.isRotation(315,360)) {
            // The rectangle is anchored according to the rotation range. Example at rotation 0:
            // position (100, 200), length 500 and width 300 give x 100, y 350, width 500, height
            // 300. From 45 to 135 and from 225 to 315 the rectangle's width is the entity's width
            // and its height the length; otherwise its width is the length and its height the width.
            return new Rectangle2D.Double(x, y + w/2, l, w);
        }

        else if (geoEntity.isRotation(45,135)) { // 45 <= θ < 135
            return new Rectangle2D.Double(x - w/2, y - l, w, l);
        }

        else if (geoEntity.isRotation(135,225)) { // 135 <= θ < 225
            return new Rectangle2D.Double(x - l, y + w/2, l, w);
        }

        else { // 225 <= θ < 315
            return new Rectangle2D.Double(x - w/2, y, w, l);
        }
    }

    /**
     * Convert the given text to a double value.
     *
     * @param text Text to parse.
     * @return Double value derived from the text.
     */
    private double toDouble(String text) {
        // A comma is accepted as decimal separator, so "1,5" gives 1.5.
        return Double.parseDouble(text.replace(',', '.'));
    }

    /**
     * Convert the given text to a rounded int value.
     *
     * @param text Text to parse.
     * @return Rounded int value derived from the text.
     */
    private int toInt(String text) {
        // A comma is accepted as decimal separator, and rounding is half up: "12,5" gives 13 and
        // "-12.5" gives -12.
        return (int)Math.round(Double.parseDouble(text.replace(',', '.')));
    }

    /**
     * Handle Warning event
     */
    @Override
    public void warning(SAXParseException e) {
        logger.warn("Encountered Parser Warning: {}.", LogUtil.shorten(e));
        logger.warn("Current Location: {}", getParserLocation());
    }

    /**
     * Handle Error
     */
    @Override
    public void error(SAXParseException e) {
        logger.error("Encountered Recoverable Parser Error: {}.", LogUtil.shorten(e));
        logger.error("Current Location: {}", getParserLocation());
    }

    /**
     * Handle Fatal Error
     */
    @Override
    public void fatalError(SAXParseException e) throws SAXException {
        logger.error("Encountered Fatal Parser Error: {}.", LogUtil.shorten(e));
        logger.error("Current Location: {}", getParserLocation());
        // Fatal errors are rethrown and end the parse. Warnings and recoverable errors only log,
        // and parsing continues.
        throw e;
    }
}
