/*
 * Holds the shared string vocabulary of the core context as public static final constants, with no
 * state and no methods. PV_CTX_TYPE_* and PV_CTX_SUBTYPE_* values name kinds of context elements.
 * PK_* values are property keys written as "prefix:name", where the prefix groups related keys:
 * mfs, mfp, srm, mfc, tu, md, net, ocs and svg. Most keys carry an @XTDescription with readable
 * text, and the PV_* constants placed right after a key list the values that key can take. Each
 * constant is a literal compile-time constant, so the compiler copies its value into every class
 * that uses it, and changing a value means recompiling those classes.
 */
package com.raltaro.crosstalk.core.context;

import org.crosstalk.utility.crosstalk.XTDescription;

/**
 * Define the constants which are used by the primary core context.
 */
public class XTSPropertyConstants {
    // -------------------------------------------------------------------------------------------
    // Context Types
    // -------------------------------------------------------------------------------------------

    public static final String PV_CTX_TYPE_AGV = "AGV";
    /**
     * The type values in this block are written in CamelCase. The later PV_CTX_TYPE_SRM,
     * PV_CTX_TYPE_SRM_RACK, PV_CTX_TYPE_MFC and PV_CTX_TYPE_TU constants use lower-case values
     * instead, so a search for every context type has to cover both places.
     */
    public static final String PV_CTX_TYPE_AREA = "Area";
    public static final String PV_CTX_TYPE_CENTRAL_STOP = "CentralStop";
    public static final String PV_CTX_TYPE_COLLECTING_BELT = "CollectingBelt";
    public static final String PV_CTX_TYPE_COMPONENT = "Component";
    public static final String PV_CTX_TYPE_CONVEYOR = "Conveyor";
    public static final String PV_CTX_TYPE_DYNAMIC_BUFFER = "DynamicBuffer";
    public static final String PV_CTX_TYPE_DYNAMIC_BUFFER_GROUP = "DynamicBufferGroup";
    public static final String PV_CTX_TYPE_LOADING = "Loading";
    public static final String PV_CTX_TYPE_MFS_MAPPING = "MfsMapping";
    public static final String PV_CTX_TYPE_MODULE = "Module";
    public static final String PV_CTX_TYPE_MOTOR = "Motor";
    public static final String PV_CTX_TYPE_NOK_STATION = "NOKStation";
    public static final String PV_CTX_TYPE_POUCH_LOADING_STATION = "PouchLoadingStation";
    public static final String PV_CTX_TYPE_POUCH_LOADING_STATION_GROUP = "PouchLoadingStationGroup";
    public static final String PV_CTX_TYPE_POUCH_UNLOADING_STATION = "PouchUnloadingStation";
    public static final String PV_CTX_TYPE_POUCH_UNLOADING_STATION_GROUP = "PouchUnloadingStationGroup";
    public static final String PV_CTX_TYPE_PANEL = "Panel";
    public static final String PV_CTX_TYPE_PART = "Part";
    public static final String PV_CTX_TYPE_SECTION = "Section";
    public static final String PV_CTX_TYPE_SUBELEMENT = "Subelement";
    public static final String PV_CTX_TYPE_SWITCH = "Switch";
    public static final String PV_CTX_TYPE_SYSTEM = "System";
    public static final String PV_CTX_TYPE_TYPICAL = "Typical";

    // -------------------------------------------------------------------------------------------
    // Context Sub-Types
    // -------------------------------------------------------------------------------------------

    public static final String PV_CTX_SUBTYPE_CS0810 = "CS0810";
    /**
     * The "xx" and trailing letters belong to the literal value. The constant name gives the case,
     * for example CS13XX holds "CS13xx", and any code comparing these values must match that exact
     * case.
     */
    public static final String PV_CTX_SUBTYPE_CS13XX = "CS13xx";
    public static final String PV_CTX_SUBTYPE_CS1510N = "CS1510n";
    public static final String PV_CTX_SUBTYPE_CS1510W = "CS1510w";
    public static final String PV_CTX_SUBTYPE_CUBY_LIFT = "CubyLift";
    public static final String PV_CTX_SUBTYPE_CUBY_SHUTTLE = "CubyShuttle";
    public static final String PV_CTX_SUBTYPE_ERS16XX = "ERS16xx";
    public static final String PV_CTX_SUBTYPE_HIVE = "Hive";
    /**
     * This constant name and its value differ: PV_CTX_SUBTYPE_NAVETTE holds "NavetteShuttle0750".
     * Searching by the name will not find the value, and the next constant follows the same
     * pattern.
     */
    public static final String PV_CTX_SUBTYPE_NAVETTE = "NavetteShuttle0750";
    public static final String PV_CTX_SUBTYPE_NAVETTE_LIFT = "NavetteLift0750";
    public static final String PV_CTX_SUBTYPE_OCS = "OCS";

    public static final String PV_CTX_SUBTYPE_PTT = "PTT";
    /**
     * "PCX" is also the value of PV_NET_PROTOCOL_PCX. Once stored, the two strings cannot be told
     * apart, so the property a value came from decides what it means.
     */
    public static final String PV_CTX_SUBTYPE_PCX = "PCX";
    public static final String PV_CTX_SUBTYPE_ROBOT_FPT = "RobotFPT";
    public static final String PV_CTX_SUBTYPE_SCS10XX = "SCS10xx";
    public static final String PV_CTX_SUBTYPE_SRM14XX = "SRM14xx";
    public static final String PV_CTX_SUBTYPE_WEASEL = "Weasel";

    // Special Sub-types
    public static final String PV_CTX_SUBTYPE_TRANSLOG = "Translog";

    // -------------------------------------------------------------------------------------------
    // Unique Values
    // -------------------------------------------------------------------------------------------

    // Interfaces
    public static final String PV_CTX_SUBTYPE_ACCESS_DOOR = "AccessDoor";
    /**
     * These interface values share the PV_CTX_SUBTYPE_ prefix with the sub-types above. If a value
     * here repeated one of those, the two constants could not be told apart at runtime.
     */
    public static final String PV_CTX_SUBTYPE_ACCESS_PANEL = "AccessPanel";
    public static final String PV_CTX_SUBTYPE_ACCESS_BUTTON = "AccessButton";
    public static final String PV_CTX_SUBTYPE_ACCUMULATION = "Accumulation"; // accumulation MFPNT in
                                                                             // SRMs
    public static final String PV_CTX_SUBTYPE_CIRCULATION = "Circulation"; // circulation MFPNT in
                                                                           // SRMs
    public static final String PV_CTX_SUBTYPE_CONTROL_CABINET = "ControlCabinet";
    /**
     * Each value is the constant's words joined in CamelCase: BUS_DISTRIBUTOR becomes
     * "BusDistributor". New entries in this group follow the same rule.
     */
    public static final String PV_CTX_SUBTYPE_BUS_DISTRIBUTOR = "BusDistributor";
    public static final String PV_CTX_SUBTYPE_EMERGENCY_STOP = "EmergencyStop";
    public static final String PV_CTX_SUBTYPE_FIRE_PROTECTION_GATE = "FireProtectionGate";
    public static final String PV_CTX_SUBTYPE_KEY_SWITCH = "KeySwitch";
    public static final String PV_CTX_SUBTYPE_LIGHT_GRID = "LightGrid";
    public static final String PV_CTX_SUBTYPE_MOBILE_CONTROL_PANEL = "MobileControlPanel";
    public static final String PV_CTX_SUBTYPE_OPERATIONS_STOP = "OperationsStop";
    public static final String PV_CTX_SUBTYPE_SCALE = "Scale";
    public static final String PV_CTX_SUBTYPE_SCANNER = "Scanner";
    public static final String PV_CTX_SUBTYPE_SECURITY_PANEL = "SecurityPanel";
    public static final String PV_CTX_SUBTYPE_SYSTEM_INTERFACE = "SystemInterface";
    public static final String PV_CTX_SUBTYPE_SYSTEM_HANDOVER = "SystemHandover";
    public static final String PV_CTX_SUBTYPE_UPS = "UPS";
    public static final String PV_CTX_SUBTYPE_VEHICLE_INTERFACE = "VehicleInterface";
    public static final String PV_CTX_SUBTYPE_VIRTUAL_SCANNER = "VirtualScanner";

    // -------------------------------------------------------------------------------------------
    // Key / Value definitions
    // -------------------------------------------------------------------------------------------

    @XTDescription(value = "The logical area within the MFS")
    public static final String PK_MFS_AREA = "mfs:area";
    /**
     * Property keys start here. The part before the colon groups the key, and the part after it
     * names the property. Changing the string changes the key that every user of the constant
     * reads and writes, while renaming the Java field does not change it.
     */
    @XTDescription(value = "The lane(s) in the MFS")
    public static final String PK_MFS_LANES = "mfs:lanes";

    @XTDescription(value = "The description of the MFP")
    public static final String PK_MFP_DESCRIPTION = "mfp:description";
    @XTDescription(value = "The type of the MFP's conveyor")
    public static final String PK_MFP_CONVEYOR_TYPE = "mfp:conveyorType";
    /**
     * Places and positions are separate keys. The descriptions set physical capacity apart from
     * logical locations, and the two counts need not match.
     */
    @XTDescription(value = "The number of places (physical capacity) of the MFP's conveyor")
    public static final String PK_MFP_PLACES = "mfp:places";
    @XTDescription(value = "The number of positions (logical locations) on the MFP's conveyor")
    public static final String PK_MFP_POSITIONS = "mfp:positions";
    @XTDescription(value = "The number of strands for a chain-conveyor (CC)")
    public static final String PK_MFP_STRAND_COUNT = "mfp:strandCount";
    @XTDescription(value = "The speed of the conveyor")
    public static final String PK_MFP_CONVEYOR_SPEED = "mfp:conveyorSpeed";
    /**
     * The direction codes 0, 1 and 3 appear only in this description text. No constant in this
     * class defines them, so readers of the value must use those numbers directly.
     */
    @XTDescription(value = "The direction of the conveyor's movement (0=forward, 1=backwards, 3=both)")
    public static final String PK_MFP_MOVEMENT_DIRECTION = "mfp:movementDirection";
    /**
     * The value is one string holding a comma-separated list. Splitting it into names is left to
     * the code that reads it.
     */
    @XTDescription(value = "Comma-separated list of MFS names for the point")
    public static final String PK_MFP_MFS_NAMES = "mfp:mfsNames";

    @XTDescription(value = "The mechanical name (Physical Name) of the conveyor")
    public static final String PK_MFP_MECHANICAL_NAME = "mfp:mechanicalName";
    /**
     * Keys from the system number down to the functional point number hold the separate parts of a
     * conveyor's numbering, one key for each part.
     */
    @XTDescription(value = "The conveyor's system number")
    public static final String PK_MFP_NUMBER_SYSTEM = "mfp:systemNumber";
    @XTDescription(value = "The conveyor's panel number")
    public static final String PK_MFP_NUMBER_PANEL = "mfp:panelNumber";
    @XTDescription(value = "The conveyor's unit number")
    public static final String PK_MFP_NUMBER_UNIT = "mfp:unitNumber";
    @XTDescription(value = "The conveyor's place number")
    public static final String PK_MFP_NUMBER_PLACE = "mfp:placeNumber";
    @XTDescription(value = "The conveyor's directional number")
    public static final String PK_MFP_NUMBER_DIRECTION = "mfp:directionNumber";
    @XTDescription(value = "The conveyor's functional point number")
    public static final String PK_MFP_NUMBER_FUNCTIONAL_POINT = "mfp:functionalPointNumber";

    @XTDescription(value = "The typical's typical type name")
    public static final String PK_MFP_TYPICAL_NAME = "mfp:typicalName";
    /**
     * This key pairs with PK_MFP_TYPICAL_NAME just above it: one holds the typical's type name,
     * the other its number or id.
     */
    @XTDescription(value = "The typical's functional baustein number/id")
    public static final String PK_MFP_TYPICAL_ID = "mfp:typicalId";

    @XTDescription(value = "The MFP's conveyor scanner definition")
    public static final String PK_MFP_ATTRIBUTE_SCANNER = "mfp:attributeScanner";
    @XTDescription(value = "The MFP's conveyor scale definition")
    public static final String PK_MFP_ATTRIBUTE_SCALE = "mfp:attributeScale";
    @XTDescription(value = "The MFP's conveyor contour check definition")
    public static final String PK_MFP_ATTRIBUTE_CONTOUR = "mfp:attributeContour";

    /**
     * The five telegram-type keys here match the five timing keys below one for one, by the same
     * suffix. For example, mfp:telegramSource pairs with mfp:telegramSourceTiming, so adding a
     * telegram kind takes one key in each group.
     */
    @XTDescription(value = "The conveyor's source telegram type")
    public static final String PK_MFP_TELEGRAM_SOURCE = "mfp:telegramSource";
    @XTDescription(value = "The conveyor's announcement telegram type")
    public static final String PK_MFP_TELEGRAM_ANNOUNCEMENT = "mfp:telegramAnnouncement";
    @XTDescription(value = "The conveyor's destination telegram type")
    public static final String PK_MFP_TELEGRAM_DESTINATION = "mfp:telegramDestination";
    @XTDescription(value = "The conveyor's information telegram type")
    public static final String PK_MFP_TELEGRAM_INFORMATION = "mfp:telegramInformation";
    @XTDescription(value = "The conveyor's excepition telegram type")
    public static final String PK_MFP_TELEGRAM_EXCEPTION = "mfp:telegramException";

    /**
     * Each timing key repeats a telegram-type key's name with "Timing" added.
     */
    @XTDescription(value = "The conveyor's source telegram timing")
    public static final String PK_MFP_TELEGRAM_SOURCE_TIMING = "mfp:telegramSourceTiming";
    @XTDescription(value = "The conveyor's announcement telegram timing")
    public static final String PK_MFP_TELEGRAM_ANNOUNCEMENT_TIMING = "mfp:telegramAnnouncementTiming";
    @XTDescription(value = "The conveyor's destination telegram timing")
    public static final String PK_MFP_TELEGRAM_DESTINATION_TIMING = "mfp:telegramDestinationTiming";
    @XTDescription(value = "The conveyor's information telegram timing")
    public static final String PK_MFP_TELEGRAM_INFORMATION_TIMING = "mfp:telegramInformationTiming";
    @XTDescription(value = "The conveyor's exception telegram timing")
    public static final String PK_MFP_TELEGRAM_EXCEPTION_TIMING = "mfp:telegramExceptionTiming";

    /**
     * The relevance flag is a key of its own, apart from the two target keys that follow. Those
     * list targets of two kinds, SSI and Peem, under separate keys.
     */
    @XTDescription(value = "The conveyor has routing relevance")
    public static final String PK_MFP_ROUTING_RELEVANT = "mfp:routingRelevant";
    @XTDescription(value = "The SSI routing targets for the conveyor")
    public static final String PK_MFP_ROUTING_SSI_TARGETS = "mfp:routingSsiTargets";
    @XTDescription(value = "The Peem routing targets for the conveyor")
    public static final String PK_MFP_ROUTING_PEEM_TARGETS = "mfp:routingPeemTargets";

    /**
     * These two keys share the "ifsoc" part of their name. One holds whether the conveyor is
     * relevant, the other holds free remarks.
     */
    @XTDescription(value = "Specifies the conveyor's logical relevance")
    public static final String PK_MFP_IFSOC_RELEVANT = "mfp:ifsocRelevant";
    @XTDescription(value = "The logical remarks for the conveyor")
    public static final String PK_MFP_IFSOC_REMARKS = "mfp:ifsocRemarks";
    
    /**
     * The value "srm" is the same text as the prefix of the srm: keys that follow it. Unlike the
     * CamelCase types near the top of the class, it is lower case.
     */
    public static final String PV_CTX_TYPE_SRM = "srm";
    @XTDescription(value = "The number of 'forks' on the SRM")
    public static final String PK_SRM_FORKS = "srm:forks";
    /**
     * Rack sizes use x for length and z for depth. Each direction has a size for one place and a
     * count of places, each under its own key.
     */
    @XTDescription(value = "Length of each/one rack place (x-direction)")
    public static final String PK_SRM_RACK_X_PLACE_SIZE = "srm:rackXPlaceSize";
    @XTDescription(value = "Number of rack places in x-direction (length)")
    public static final String PK_SRM_RACK_X_PLACES = "srm:rackXPlaces";
    @XTDescription(value = "Depth of each/one rack place (z-direction)")
    public static final String PK_SRM_RACK_Z_PLACE_SIZE = "srm:rackZPlaceSize";
    @XTDescription(value = "Number of rack places in z-direction (depth)")
    public static final String PK_SRM_RACK_Z_PLACES = "srm:rackZPlaces";
    
    /**
     * The full rack length and width are stored under keys of their own. Nothing in this class
     * works them out from the place sizes and counts above.
     */
    @XTDescription(value = "Complete length of rack (x-direction)")
    public static final String PK_SRM_RACK_LENGTH = "srm:rackLength";
    @XTDescription(value = "Complete width of rack (z-direction)")
    public static final String PK_SRM_RACK_WIDTH = "srm:rackWidth";

    /**
     * This value uses a hyphen ("srm-rack"), while the keys use a colon as their separator.
     */
    public static final String PV_CTX_TYPE_SRM_RACK = "srm-rack";
    
    public static final String PV_CTX_TYPE_MFC = "mfc";
    /**
     * The mfc: keys describe one connection between conveyors: a name and a description, then a
     * source and a destination, each with its own port key.
     */
    @XTDescription(value = "The name of the logical connection between conveyors")
    public static final String PK_MFC_NAME = "mfc:name";
    @XTDescription(value = "The description of the logical connection between conveyors")
    public static final String PK_MFC_DESCRIPTION = "mfc:description";
    @XTDescription(value = "The source of the logical connection between conveyors")
    public static final String PK_MFC_SOURCE = "mfc:source";
    @XTDescription(value = "The source (port) of the logical connection between conveyors")
    public static final String PK_MFC_SOURCE_PORT = "mfc:sourcePort";
    @XTDescription(value = "The destination of the logical connection between conveyors")
    public static final String PK_MFC_DESTINATION = "mfc:destination";
    @XTDescription(value = "The destination (port) of the logical connection between conveyors")
    public static final String PK_MFC_DESTINATION_PORT = "mfc:destinationPort";

    public static final String PV_CTX_TYPE_TU = "tu";
    /**
     * This key and the types key below are both plural, so one tu entry can carry several barcodes
     * and several types.
     */
    @XTDescription(value = "The barcodes of Transport Units (TU)")
    public static final String PK_TU_BARCODES = "tu:barcodes";
    @XTDescription(value = "The types (BIN/CASE/PALLET/TRAY) of Transport Units (TU)")
    public static final String PK_TU_TYPES = "tu:types";

    /**
     * These are the values for PK_TU_TYPES: BIN, CASE, PALLET, POUCH and TRAY, all in upper case.
     */
    public static final String PV_TU_TYPE_BIN = "BIN";
    public static final String PV_TU_TYPE_CASE = "CASE";
    public static final String PV_TU_TYPE_PALLET = "PALLET";
    public static final String PV_TU_TYPE_POUCH = "POUCH";
    public static final String PV_TU_TYPE_TRAY = "TRAY";

    // -------------------------------------------------------------------------------------------
    // Key / Value definitions for ACAD drawings
    // -------------------------------------------------------------------------------------------

    @XTDescription(value = "ACAD block type")
    public static final String PK_MD_BLOCK_TYPE = "md:blockType";
    /**
     * Keys under the md: prefix hold attributes taken from ACAD drawings, such as block type,
     * block name, area and color.
     */
    @XTDescription(value = "ACAD block name")
    public static final String PK_MD_BLOCK_NAME = "md:blockName";
    @XTDescription(value = "ACAD area")
    public static final String PK_MD_AREA = "md:area";

    @XTDescription(value = "ACAD entity's color")
    public static final String PK_MD_COLOR = "md:color";

    /**
     * The three BMK keys share one description. They differ only by the suffix after "BMK" in both
     * the field name and the value, with the mixed case kept exactly as written.
     */
    @XTDescription(value = "ACAD referencing property")
    public static final String PK_MD_BMK = "md:BMK";
    @XTDescription(value = "ACAD referencing property")
    public static final String PK_MD_BMK_M1_1 = "md:BMK_M1_1";
    @XTDescription(value = "ACAD referencing property")
    public static final String PK_MD_BMK_SMR_1 = "md:BMK_SMR_1";

    @XTDescription(value = "ACAD direction attribute")
    public static final String PK_MD_DIRECTION = "md:direction";
    /**
     * The description calls the functional group an area, yet it is a key separate from PK_MD_AREA
     * above. Both can be set on the same entry.
     */
    @XTDescription(value = "ACAD functional group (a.k.a. area)")
    public static final String PK_MD_FUNCTION_GROUP = "md:functionGroup";
    @XTDescription(value = "ACAD type attribute")
    public static final String PK_MD_TYPE = "md:type";
    @XTDescription(value = "ACAD uf length attribute")
    public static final String PK_MD_UF_LENGTH = "md:ufLength";

    // -------------------------------------------------------------------------------------------
    // Network Communications
    // -------------------------------------------------------------------------------------------

    @XTDescription(value = "The communication protocol used (i.e. S7, NGKP, PCX, WEBSOCKET, etc).")
    public static final String PK_NET_PROTOCOL = "net:protocol";

    /**
     * These are the values for PK_NET_PROTOCOL, all in upper case.
     */
    public static final String PV_NET_PROTOCOL_S7 = "S7";
    public static final String PV_NET_PROTOCOL_OPCUA = "OPCUA";
    public static final String PV_NET_PROTOCOL_NGKP = "NGKP";
    public static final String PV_NET_PROTOCOL_PCX = "PCX";
    public static final String PV_NET_PROTOCOL_WEBSOCKET = "WEBSOCKET";
    public static final String PV_NET_PROTOCOL_REST = "REST";
    public static final String PV_NET_PROTOCOL_SOAP = "SOAP";

    /**
     * The address is one string value kept under its own key, separate from the protocol key
     * above.
     */
    @XTDescription(value = "Specifies the IP-Adress of the device")
    public static final String PK_NET_ADDRESS = "net:address";

    /**
     * By the description, a value such as "a=x,b=y" holds two name=url pairs, split first on
     * commas and then on '='. Nothing in this class parses it.
     */
    @XTDescription(value = "Specifies a comma separated list of external links (name=url,...)")
    public static final String PK_NET_EXTERNAL_LINKS = "net:externalLinks";

    // -------------------------------------------------------------------------------------------
    // OCS Attributes
    // -------------------------------------------------------------------------------------------

    @XTDescription(value = "Type of OCS switch (i.e. ENTRANCE, EXIT)")
    public static final String PK_OCS_SWITCH_TYPE = "ocs:switchType";

    /**
     * These are the values for PK_OCS_SWITCH_TYPE. The two BUFFER_ values are separate from
     * ENTRANCE and EXIT, so a check for only those two will not match them.
     */
    public static final String PV_OCS_SWITCH_TYPE_ENTRANCE = "ENTRANCE";
    public static final String PV_OCS_SWITCH_TYPE_EXIT = "EXIT";
    public static final String PV_OCS_SWITCH_TYPE_BUFFER_ENTRANCE = "BUFFER_ENTRANCE";
    public static final String PV_OCS_SWITCH_TYPE_BUFFER_EXIT = "BUFFER_EXIT";

    /**
     * The stopper key sits in the ocs: group and stands apart from the switch-type values just
     * above it.
     */
    @XTDescription(value = "Stopper for accumulation conveyor")
    public static final String PK_OCS_STOPPER = "ocs:stopper";

    // -------------------------------------------------------------------------------------------
    // SVG Properties
    // -------------------------------------------------------------------------------------------

    @XTDescription("Comma-separated list of Z-direction breakpoints that divide the SVG into multiple tiers.")
    public static final String PK_SVG_TIER = "svg:tiers";
}
