/*
 * Parses a layout XML export with SAX and turns each Element into an entity in a shared context.
 * Text of each leaf tag is gathered by characters and applied in endElement to a single working
 * entity, which is created at every Element start and seen through geometry and MFP views. A valid
 * BMK on a matching signal-giver block type turns that entity into a component, sometimes with
 * cloned child components. At Element end, components are attached to a parent, which is created
 * as a placeholder if absent. Other entities become conveyors or panels and are merged into any
 * entry that already has the same id. Inside an Element, Name and BlockType must come before BMK
 * and StrandCount, because those branches read the stored name and block type.
 */
package com.raltaro.crosstalk.core.element.scad.handlers;

import com.raltaro.crosstalk.core.context.entity.XTdeMFP;
import com.raltaro.crosstalk.core.element.scad.ScadXmlExportCollector;
import com.raltaro.crosstalk.utility.MechNameUtil;

import java.io.File;
import java.util.regex.Matcher;

import org.crosstalk.core.context.XTContext;
import org.crosstalk.core.context.entity.XTEntity;
import org.crosstalk.core.context.entity.XTEntityImpl;
import org.crosstalk.core.context.entity.decorations.XTdeGeometry;
import org.crosstalk.utility.common.IdentifierUtility;
import org.crosstalk.utility.crosstalk.XTContextUtility;
import org.crosstalk.utility.java.StringUtility;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ScadXmlHandler extends DefaultHandler {

    private static final Logger logger = LoggerFactory.getLogger(ScadXmlHandler.class);
    public static final String TAG_LAYOUT = "Layout";
    public static final String TAG_ELEMENTS = "Elements";
    public static final String TAG_ELEMENT = "Element";
    public static final String TAG_BLOCK_TYPE = "BlockType";
    public static final String TAG_NAME = "Name";
    public static final String TAG_AREA = "Area";
    public static final String TAG_POSITION_X = "PositionX";
    public static final String TAG_POSITION_Y = "PositionY";
    public static final String TAG_POSITION_Z = "PositionZ";
    public static final String TAG_ROTATION = "Rotation";
    public static final String TAG_LENGTH = "Length";
    public static final String TAG_WIDTH = "Width";
    public static final String TAG_HEIGHT = "Height";
    public static final String TAG_PLACES = "Places";
    public static final String TAG_SPEED = "Speed";
    public static final String TAG_DIRECTION = "Direction";
    public static final String TAG_STRAND_COUNT = "StrandCount";
    public static final String TAG_BMK = "BMK";
    /**
     * Block-type patterns are used with String.matches and end in ".*", so they act as prefix
     * tests on the whole stored block type.
     */
    private static final String BLOCK_TYPE_SIGNALGEBER_FORMSTOFFGEHAUSE = "SCAD_Signalgeber_FormStoffGehause.*";
    /**
     * Three digits, "SN", two digits, for example "101SN01". Because matches() needs the whole
     * text to fit, a BMK that still carries a leading sign does not match.
     */
    private static final String REGEX_BMK_EMERGENCY_STOP = "\\d{3}SN\\d{2}";
    private static final String BLOCK_TYPE_SIGNALGEBER_TUERKONTACKTSCHALTER = "SCAD_Signalgeber_Tuerkontaktschalter.*";
    private static final String BLOCK_TYPE_SIGNALGEBER_ZUTRITTPULT = "SCAD_Signalgeber_Zutrittpult.*";
    private static final String BLOCK_TYPE_SIGNALBEBER_MUTING = "SCAD_Signalgeber_Muting.*";

    /**
     * Holds the text of the current tag only. It is cleared at every start tag, so text that a
     * parent element has before a child element is lost, and only leaf tags carry usable text.
     */
    private final StringBuilder workingString = new StringBuilder();
    /**
     * One entity per Element. It is replaced at each Element start and is null before the first
     * one.
     */
    private XTEntity workingEntity = null;

    /**
     * Passed to AcadUtil.convertToDegrees. With AUTO, a rotation containing a decimal point is
     * read as radians, so "1.5708" becomes 90, while "90" stays 90.
     */
    private final AcadUtil.RotationType rotationType;

    protected XTContext workingContext;
    protected String currentElementName = "";

    protected XTEntityImpl previousEntity;
    protected XTEntityImpl currentEntity;



    public ScadXmlHandler(XTContext workingContext, AcadUtil.RotationType rotationType) {
        this.workingContext = workingContext;
        this.rotationType = rotationType;
    }

    /**
     * Both views wrap the same working entity, so geometry and MFP setters write into one record.
     * Calling either before the first Element start fails on the null entity.
     */
    public XTdeGeometry asGeoEntity() {
        return workingEntity.as(XTdeGeometry.class);
    }

    public XTdeMFP asMfpEntity() {
        return workingEntity.as(XTdeMFP.class);
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) {
        if (TAG_LAYOUT.equals(qName)) {
	    	String schemaVersion = attributes.getValue("schema-version");
	    	logger.trace(">Layout [{}].", schemaVersion);
        }
        else if (TAG_ELEMENTS.equals(qName)) {
	        String fileName = attributes.getValue("file-name");
	        String generationTime = attributes.getValue("generation-time");
	        logger.trace(">>Elements [{}-{}].", fileName, generationTime);
        }
        else if (TAG_ELEMENT.equals(qName)) {
            // Every element starts as a Conveyor with a fixed id. The id is replaced only when a
            // Name tag is read, so an Element without a Name keeps this id and later has no
            // mechanical name.
            this.workingEntity = new XTEntityImpl("working-entity", "Conveyor");
            asMfpEntity().setTUTypes("PALLET");
        }
		// Reset on every start tag, including those not handled above, so the text always belongs
		// to the innermost open tag.
		this.workingString.setLength(0);
    }

    @Override
    public void characters(char[] ch, int start, int length) {
	    // SAX may deliver one text node in several chunks. Each chunk is trimmed and appended, and
	    // whitespace-only chunks are dropped.
	    String characters = (new String(ch, start, length)).trim();
	    if ((characters != null) && !characters.isEmpty()) {
		    this.workingString.append(characters);
	    }
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {

	    String elementText = this.workingString.toString().trim();

        if (TAG_BLOCK_TYPE.equals(qName)) {
            // The tests below are substring checks and the first match wins, so a block type
            // containing both "Scanner" and "Scale" sets only the scanner flag.
            workingEntity.set("md:blockType", elementText);
            if (elementText.contains("ContourControl")) {
                asMfpEntity().setAttributeContourControl(true);
            }
            else if (elementText.contains("Scanner")) {
                asMfpEntity().setAttributeScanner(true);
            }
            else if (elementText.contains("Scale")) {
                asMfpEntity().setAttributeScale(true);
            }
         }
        else if (TAG_NAME.equals(qName)) {
            //
            // We remove everything from the first '.' onwards...
            //
            if (elementText.indexOf('.') != -1) {
	        // For example, "A12.B" becomes "A12". The result is used as id, name and mechanical
	        // name, which is why the BMK checks read it back later.
	        elementText = elementText.substring(0, elementText.indexOf('.'));
            }
            workingEntity.setId(elementText).setName(elementText);
            asMfpEntity().setMechanicalName(elementText);
        }
        else if (TAG_AREA.equals(qName)) {
            // Do nothing...
        }
        else if (TAG_POSITION_X.equals(qName)) {
            // Decimal commas are turned into points before parsing, so "1250,5" is read as 1250.5.
            asGeoEntity().setPosX(Double.parseDouble(elementText.replace(',','.')));
        }
        else if (TAG_POSITION_Y.equals(qName)) {
	    // The sign of Y is inverted, so a source value of "300" is stored as -300.0.
	    asGeoEntity().setPosY(-Double.parseDouble(elementText.replace(',','.')));
        }
        else if (TAG_POSITION_Z.equals(qName)) {
            asGeoEntity().setPosZ(Double.parseDouble(elementText.replace(',','.')));
        }
        else if (TAG_ROTATION.equals(qName)) {
            // The rotation is stored as whole degrees from 0 to 359. It is truncated before the
            // wrap, so -90.7 becomes -90 and then 270.
            asGeoEntity().setRotation(AcadUtil.convertToDegrees(this.rotationType, elementText.replace(',','.')));
        }
        else if (TAG_LENGTH.equals(qName)) {
            asGeoEntity().setLength(Double.parseDouble(elementText.replace(',','.')));
        }
        else if (TAG_WIDTH.equals(qName)) {
            asGeoEntity().setWidth(Double.parseDouble(elementText.replace(',','.')));
        }
        else if (TAG_HEIGHT.equals(qName)) {
            asGeoEntity().setHeight(Double.parseDouble(elementText.replace(',','.')));
        }
        else if (TAG_PLACES.equals(qName)) {
            // Parsed as a plain integer with no comma replacement, so text such as "2,0" throws
            // NumberFormatException.
            asMfpEntity().setConveyorPlaces(Integer.parseInt(elementText));
        }
        else if (TAG_STRAND_COUNT.equals(qName) && workingEntity.getString("md:blockType", "").matches("SCAD_Kettenfoerderer.*")) {
            //
            // We are only interested in the number of strands for Kettenfoerderer conveyors...
            //
            workingEntity.set("mfp:strandCount", Integer.parseInt(elementText));
        }
        else if (TAG_SPEED.equals(qName)) {
            asMfpEntity().setConveyorSpeed(Double.parseDouble(elementText.replace(',', '.')));
        }
        else if (TAG_DIRECTION.equals(qName)) {
            asMfpEntity().set("mfp:movementDirection", elementText);
        }
        else if (TAG_BMK.equals(qName)) {
        	// Read before any conversion so the branches below use the raw BlockType text of this
        	// element.
        	String blockType = workingEntity.getString("md:blockType");


            //
            // Check whether the BMK is valid for the component type...
            //
            if (!this.isValidBmk(elementText)) {
                // Returning here leaves the entity as it is; it is still attached as a conveyor or
                // panel at Element end.
                logger.warn("BMK [{}] is invalid for [{}] of type [{}].", elementText, workingEntity.getName(), blockType);
                return;
            }

            // A housed signal giver becomes an emergency stop only when the BMK has exactly the
            // 3-digit, SN, 2-digit form; any other BMK leaves it a conveyor or panel.
            if (blockType.matches(BLOCK_TYPE_SIGNALGEBER_FORMSTOFFGEHAUSE)) {
                if (elementText.matches(REGEX_BMK_EMERGENCY_STOP)) {
                    //
                    // Promote the working entity to a child of the conveyor segment...
                    //
                    applyComponentDetails("EmergencyStop", elementText);
                }
             }
            else if (blockType.matches(BLOCK_TYPE_SIGNALGEBER_TUERKONTACKTSCHALTER)) {
                //
                // Promote the working entity to a child of the conveyor segment...
                //
                applyComponentDetails("AccessDoor", elementText);
            }
            else if (blockType.matches(BLOCK_TYPE_SIGNALGEBER_ZUTRITTPULT)) {
                // Must be read before applyComponentDetails, which replaces the entity name with
                // the component id.
                String systemName = MechNameUtil.parseSystemName(workingEntity.getName());

                applyComponentDetails("SecurityPanel", elementText);
                //
                // The working entity is an access panel...
                //

                //
                // Create a default emergency stop button...
                //
                XTEntity emStop = workingEntity.clone();
                // For a BMK of "+101A", the name is "+101ASN01". applyComponentDetails strips the
                // sign and gives functional point number 101.
                String emStopName = elementText + "SN01";
                // The clone was taken after the panel was renamed, so its ctx:parent becomes the
                // security panel's new id.
                applyComponentDetails(emStop, "EmergencyStop", systemName, emStopName);
                // Clones go into the context at once, while the panel itself is only added at its
                // Element end through attachComponent.
                workingContext.add(emStop);

                //
                // Create a default key switch...
                //
                XTEntity keySwitch = workingEntity.clone();
                // Built like the emergency stop name but with suffix "S02", for example
                // "+101AS02".
                String keySwitchName  = elementText + "S02";
                applyComponentDetails(keySwitch, "KeySwitch", systemName, keySwitchName);
                workingContext.add(keySwitch);

                //
                // Set the child IDs for the security panel...
                //
                workingEntity.set("ctx:children", emStop.getId() + "," + keySwitch.getId());
            }
            else if (blockType.matches(BLOCK_TYPE_SIGNALBEBER_MUTING)) {
                //
                // Promote the working entity to a child of the conveyor segment...
                //
                applyComponentDetails("LightGrid", elementText);
            }
        }
        else if (TAG_ELEMENT.equals(qName)) {

            // Only a valid BMK on one of the matching block types, handled by
            // applyComponentDetails, sets this type; every other element goes down the
            // conveyor-or-panel path.
            if (workingEntity.isType("Component")) {
                attachComponent();
            }
            else {
                attachConveyorOrPanel();
            }
        }

    }

    /**
     * Both Name and BMK must have been read. The BMK, with any leading '+' or '-' removed, must
     * start with the unit number group of the mechanical name match.
     */
    private boolean isValidBmk(String bmk) {
	    if (StringUtility.isNullOrEmpty(bmk)) {
            return false;
        }
        //
        // Extract the HUB/Station name...
        //
        Matcher matcher = MechNameUtil.matchMechanicalName(workingEntity.getName());
        if (!matcher.matches()) {
            return false;
        }

        //
        // Strip the leading control character if required...
        //
        if ((bmk.charAt(0) == '+') || (bmk.charAt(0) == '-')) {
            // Only the local copy is stripped. Callers pass the signed text on, and
            // applyComponentDetails strips it again.
            bmk = bmk.substring(1);
        }

        //
        // ...and compare the first n characters with the remaining part of the mechanical name...
        //
        return bmk.startsWith(matcher.group(MechNameUtil.REGEX_UNIT_NR_GROUP));
    }

    /**
     * Uses the working entity's current name, so it must run before the entity is renamed.
     */
    private void applyComponentDetails(String subtype, String shortName) {
	    String systemName = MechNameUtil.parseSystemName(workingEntity.getName());
	    this.applyComponentDetails(workingEntity, subtype, systemName, shortName);
    }

    private void applyComponentDetails(XTEntity component, String subtype, String systemName, String shortName) {
        //
        // If the shortName already starts with a + or -, then strip it...
        //
        if ((shortName.charAt(0) == '-') || (shortName.charAt(0) == '+')) {
            // The sign is removed so it can be added back once. Both "-123SN04" and "+123SN04"
            // give short name "+123SN04".
            shortName = shortName.substring(1);
        }

        //
        // Now build the full name...
        //
        String entityId = systemName + "+" + shortName;

        //
        // Store the current parent ID...
        //
        String parentId = component.getId();

        //
        // Update the entity name and type...
        //
        component
                .setId(entityId).setName(entityId).setShortName('+' + shortName)
                .setType("Component").setSubtype(subtype)
                .set("ctx:parent", parentId)
                .set("mfp:mechanicalName",  systemName +'+' + shortName)
                .set("mfp:functionalPointNumber", Integer.parseInt(shortName.substring(0, 3)))
                //
                // Clear properties that are not applicable to components...
                //
                .clear("mfp:conveyorSpeed")
                .clear("mfp:movementDirection")
                .clear("mfp:places")
                .clear("mfp:strandCount");
    }

    private void attachComponent() {
        // Set by applyComponentDetails at BMK time.
        String parentId = workingEntity.getString("ctx:parent");

        //
        // Get the parent of the component object...
        //
        if (!workingContext.has(parentId)) {
            // A component can come before its conveyor in the file. The placeholder has no
            // geometry, so when the conveyor arrives it is merged in and takes over the full
            // geometry.
            XTEntity parent =  new XTEntityImpl(parentId, "Conveyor")
                    .setName(parentId)
                    .set("mfp:mechanicalName", parentId)
                    .set("tu:types", "PALLET");
            workingContext.add(parent);
        }

        //
        // Add the child ID to the parent...
        //
        XTEntity parent = workingContext.get(parentId);
        // The parent is fetched from the context again, so the child is recorded whether the
        // parent was just created or already present.
        XTContextUtility.addChild(parent, workingEntity.getId());

        //
        // Add our component to the context...
        //
        workingContext.add(workingEntity);
    }

    private void attachConveyorOrPanel() {
        String mechName = asMfpEntity().getMechanicalName();
        // Elements without a usable mechanical name are logged and dropped, not added.
        if (StringUtility.isNullOrEmpty(mechName)) {
            logger.warn("No mechanical name [{}]...", workingEntity);
            return;
        }
        if (!MechNameUtil.isValidConveyorName(mechName) && !MechNameUtil.isValidPanelName(mechName)) {
            logger.warn("Invalid mechanical name [{}]...", workingEntity);
            return;
        }

        // Guard that keeps components, which endElement routes to attachComponent, out of this
        // path.
        if (workingEntity.isType("Component")) {
            //
            // Error condition!
            //
            throw new IllegalArgumentException("Component not expected [" + workingEntity + "].");
        }

        //
        // Since this is not a component, then treat as either a conveyor or a panel...
        //
        if (MechNameUtil.isValidConveyorName(mechName)) {
            workingEntity.setType("Conveyor");
        }
        else {
            //
            // This is a panel, so add an emergency stop button...
            //
            workingEntity
                    .setType("Panel")
                    .clear("mfp:conveyorSpeed")
                    .clear("mfp:movementDirection")
                    .clear("mfp:places")
                    .clear("mfp:strandCount");

            // The last two characters of the id are the panel number. "ABC07" becomes system "ABC"
            // and number "07", giving panel id "ABC+P07". An id shorter than two characters
            // throws.
            String parentId = workingEntity.getId();
            int splitIndex = parentId.length() - 2;
            String systemName = parentId.substring(0, splitIndex);
            String panelNumber = parentId.substring(splitIndex);

            parentId = systemName + '+' + "P" + panelNumber;
            workingEntity.setId(parentId).setName(parentId).setShortName('+' + "P" + panelNumber);

            String emStopShortName = "+" +"P" + panelNumber + "SN01";
            // For example "ABC+P07SN01", built from the same split as the panel id.
            String emStopName = systemName +  emStopShortName;

            XTdeGeometry geoEntity = asGeoEntity();

            XTEntity emStop = new XTEntityImpl(emStopName, "Component")
                    .setSubtype("EmergencyStop")
                    .setName(emStopName)
                    .setShortName(emStopShortName)
                    .set("mfp:mechanicalName", emStopName)
                    .set("ctx:parent", parentId)
                    .set("geo:posX", geoEntity.getPosX(0.0) + 935.0)
                    .set("geo:posY", geoEntity.getPosY(0.0))
                    .set("geo:posZ", geoEntity.getPosZ(0.0))
                    .set("geo:rotation", geoEntity.getRotation(0.0))
                    .clear("mfp:conveyorSpeed")
                    .clear("mfp:movementDirection")
                    .clear("mfp:places")
                    .clear("mfp:strandCount");

            workingContext.add(emStop);

            // Replaces any earlier children list with this single stop.
            workingEntity.set("ctx:children", emStopName);

            //
            // Reset the rotation of the panel...
            //
            geoEntity.setRotation(0.0);

        }

        String blockType = workingEntity.getString("md:blockType");
        // mechName still holds the mechanical name read from Name, not the renamed panel id. These
        // checks are substring tests in order, so a name containing both TCC and PS gets the
        // square rule.
        if (mechName.contains("TCC") || mechName.contains("TRC")) {
            //
            // Make the footprint square...
            //
            XTdeGeometry geoEntity = asGeoEntity();
            // For example, 1200 by 800 becomes 1200 by 1200.
            double dimension = Math.max(geoEntity.getLength(), geoEntity.getWidth());
            geoEntity.setLength(dimension).setWidth(dimension);
        }
        else if (mechName.contains("PS")) {
            //
            // Shift the location and use a fixed 1200 x 1200 footprint...
            //
            XTdeGeometry geoEntity = asGeoEntity();
            // The X position moves back by half of the fixed 1200 size.
            geoEntity.setPosX(geoEntity.getPosX(0.0) - 600.0).setLength(1200.0).setWidth(1200);
        }
        else if (mechName.contains("LRC") && !blockType.contains("SCAD_RC_LS") && blockType.contains("HubStation")) {
            //
            // For hub stations we ensure a minimum length/width of 900...
            //
            XTdeGeometry geoEntity = asGeoEntity();
            // Each side is raised to at least 900, so 700 by 1000 becomes 900 by 1000.
            geoEntity.setLength(Math.max(geoEntity.getLength(0.0), 900.0)).setWidth(Math.max(geoEntity.getWidth(0.0), 900));
        }

        // Entries with the same id, from repeated elements or component placeholders, are
        // combined, keeping the larger values and the first direction.
        if (workingContext.has(workingEntity.getId())) {
            //
            // Now update the matching entry with data from the working entity...
            //
            XTdeMFP mfpEntity = asMfpEntity();
            // The stored entry is updated in place and the working entity is not added, so the
            // first object stored under this id remains the one in the context.
            XTdeMFP matMfpEntity = workingContext.getAs(workingEntity.getId(), XTdeMFP.class);

            setMaxInteger(mfpEntity, matMfpEntity, "mfp:places");
            setMaxDouble(mfpEntity, matMfpEntity, "mfp:conveyorSpeed");
            // The first direction stored wins, and later elements fill it only when it is still
            // absent.
            matMfpEntity.setIfAbsent("mfp:movementDirection", mfpEntity.get("mfp:movementDirection"));
            setMaxInteger(mfpEntity, matMfpEntity, "mfp:strandCount");

    	    // Only one flag is copied per merge, and when any flag is set the geometry below is
    	    // not merged.
    	    if (mfpEntity.hasAttributeContourControl()) {
        		matMfpEntity.setAttributeContourControl(true);
            }
    	    else if (mfpEntity.hasAttributeScanner()) {
        		matMfpEntity.setAttributeScanner(true);
            }
    	    else if (mfpEntity.hasAttributeScale()) {
        		matMfpEntity.setAttributeScale(true);
            }
            else {
		        XTdeGeometry geoEntity = asGeoEntity();
		        XTdeGeometry matGeoEntity = matMfpEntity.as(XTdeGeometry.class);
		        // If the stored footprint is smaller on both sides, the whole geometry and the
		        // block type are replaced. For example, 800 by 600 against 1000 by 700 takes the
		        // new position too. Against 800 by 900, only the length grows to 1000, and the
		        // position is kept.
		        if ((matGeoEntity.getLength(0.0) < geoEntity.getLength(0.0)) && (matGeoEntity.getWidth(0.0) < geoEntity.getWidth(0.0))) {
                    matGeoEntity
                        .setWidth(geoEntity.getWidth(0.0)).setLength(geoEntity.getLength(0.0))
                        .setRotation(geoEntity.getRotation(0.0)).setPosX(geoEntity.getPosX(0.0))
                        .setPosY(geoEntity.getPosY(0.0)).setPosZ(geoEntity.getPosZ(0.0))
                        .set("md:blockType", blockType);
                }
		        else {
		            if (matGeoEntity.getLength(0.0) < geoEntity.getLength(0.0)) {
		                matGeoEntity.setLength(geoEntity.getLength());
                    }
		            if (matGeoEntity.getWidth(0.0) < geoEntity.getWidth(0.0)) {
			            matGeoEntity.setWidth(geoEntity.getWidth());
                    }
                }
		        // Height is raised independently, whichever branch ran above.
		        if (matGeoEntity.getHeight(0.0) < geoEntity.getHeight(0.0)) {
			        matGeoEntity.setHeight(geoEntity.getHeight());
                }

            }
        }
        else {
            //
            // We are processing the conveyor for the first time...
            //
            workingContext.add(workingEntity);
        }
    }

    /**
     * Copies the source value when the destination lacks it, otherwise keeps the larger value, so
     * places 2 and 3 give 3. A missing source value changes nothing.
     */
    private void setMaxInteger(XTEntity srcEntity, XTEntity destEntity, String propertyKey) {
        if (!srcEntity.has(propertyKey)) { 
            return;
        }
        if (!destEntity.has(propertyKey)) {
            destEntity.set(propertyKey, srcEntity.get(propertyKey));
        }
        else {
            destEntity.set(propertyKey, Math.max(srcEntity.getInteger(propertyKey), destEntity.getInteger(propertyKey)));
        }
    }

    /**
     * Same rule as setMaxInteger but compares as doubles, so speeds 0.5 and 0.8 give 0.8.
     */
    private void setMaxDouble(XTEntity srcEntity, XTEntity destEntity, String propertyKey) {
        if (!srcEntity.has(propertyKey)) { 
            return;
        }
        if (!destEntity.has(propertyKey)) {  
            destEntity.set(propertyKey, srcEntity.get(propertyKey));
        }
        else {
            destEntity.set(propertyKey, Math.max(srcEntity.getDouble(propertyKey), destEntity.getDouble(propertyKey)));
        }
    }
    
    /**
     * Stand-alone run that processes one export file through the collector and prints the context
     * size and whether one expected component id exists.
     */
    public static void main(String[] args) throws Exception {

        File projectDir = new File("D:\\Workspace\\Engineering\\Projects\\SampleLayout_0000000");
        File srcFile = new File(projectDir, "\\current\\sources\\acad\\F01.xml");

        ScadXmlExportCollector collector = new ScadXmlExportCollector(IdentifierUtility.generateRandomIdentifier());
        collector.setDataSource(srcFile);
        collector.process();
        XTContext workingContext = collector.getContext();
        System.out.println(workingContext.size());
        System.out.println(workingContext.has("F01x163SN01"));

    }

}
