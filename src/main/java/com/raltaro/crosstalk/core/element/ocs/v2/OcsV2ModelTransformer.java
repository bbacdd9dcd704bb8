/*
 * Reshapes an entity context into a tree of OCS systems by renaming, regrouping, retyping and
 * removing entities in passes that transform() runs in a fixed order. All passes share the context
 * inherited from AbstractTransformer and mostly key on the mfp:mfsNames attribute. MFS mappings
 * run first because every later pass reads mfs names. Station grouping runs before conveyor
 * handling so that conveyors claimed by a station are gone before the conveyor pass. buildSystem
 * runs last, so directories and groups made by earlier passes are already at the root when
 * top-level nodes are attached to System entities named by their first three characters.
 */
package com.raltaro.crosstalk.core.element.ocs.v2;

import java.awt.geom.Point2D;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Predicate;

import org.crosstalk.core.context.entity.XTEntity;
import org.crosstalk.core.context.entity.XTEntityImpl;
import org.crosstalk.core.context.entity.decorations.XTdeGeometry;
import org.crosstalk.core.context.entity.decorations.XTdeTreeNode;
import org.crosstalk.core.element.transformer.AbstractTransformer;
import org.crosstalk.core.exception.XTProcessingException;
import org.crosstalk.utility.common.IdentifierUtility;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OcsV2ModelTransformer extends AbstractTransformer
{
    private static final long serialVersionUID = 1L;
    private static final Logger logger = LoggerFactory.getLogger(OcsV2ModelTransformer.class);

    /**
     * Passed to the superclass as the transformer type by both constructors.
     */
    public static final String TYPE = "Transformer-OCS_Model";

    public OcsV2ModelTransformer()
    {
        // Delegates with a random identifier when the caller supplies none.
        this(IdentifierUtility.generateRandomIdentifier());
    }

    public OcsV2ModelTransformer(String id)
    {
        super(id, TYPE);
    }

    protected void transform() throws XTProcessingException
    {
        // The pass order below is required: each pass relies on names, types or parents set by the
        // passes before it. Child sorting runs last so that it reflects every rename and move.
        logger.info("...transforming OCS model...");
        // Apply MFS mapping FIRST
        applyMfsMappings();
        // Handle any bus distributors
        handleBusDistributors();
        // Handle any emergency stop devices
        handleEmergencyDevices();
        // Pass 1 - Handle any pouch loading and unloading stations
        handleLoadingAndUnloadingStations();
        // Pass 2 - Handle any circulation and accumulation conveyors
        handleConveyors();
        // Pass 3 - Handle any dynamic buffers
        handleDynamicBuffers();
        // Finish - Build system
        buildSystem();
        // Sort children
        context.getAllAs(XTdeTreeNode.class).forEach(XTdeTreeNode::sortChildren);
    }

    /**
     * Only root nodes are considered; anything that already has a parent keeps it. Root MfsMapping
     * entities that no pass turned into a Motor are removed here. Directories, station groups,
     * dynamic buffer groups and circulation or accumulation conveyors are attached to a System;
     * any other root entity stays at the root.
     */
    private void buildSystem()
    {
        logger.info("Building system...");
        for (XTdeTreeNode entity : context.getAllAs(XTdeTreeNode.class))
        {
            if (entity.hasParent())
            {
                continue;
            }

            if (entity.isType("MfsMapping"))
            {
                context.remove(entity); continue;
            }
            if (!entity.isType("Directory")
            && !entity.isType("PouchLoadingStationGroup", "PouchUnloadingStationGroup")
            && !entity.isType("DynamicBufferGroup")
            && !entity.isFullType("Conveyor", "Circulation")
            && !entity.isFullType("Conveyor", "Accumulation"))
            {
                continue;
            }

            // The system id is the first three characters of the entity name, so
            // "H01BusDistributors" and "H01+C07" both go under "H01". A name shorter than three
            // characters makes substring throw.
            String systemName = entity.getName().substring(0, 3);
            logger.info("...attaching entity [{}] to system [{}]", entity.getName(), systemName);

            // Each system is created once, with id, name, mfs name and mechanical name all equal
            // to the prefix, and is reused by later entities with the same prefix.
            if (!context.has(systemName))
            {
                XTEntity system = new XTEntityImpl(systemName, "System")
                    .setName(systemName)
                    .setSubtype("OCS")
                    .set("mfp:mfsNames", systemName)
                    .set("mfp:mechanicalName", systemName);
                context.add(system);
            }
            context.getAs(systemName, XTdeTreeNode.class).addChild(entity, true);
        }
    }

    /**
     * Fills in mfs names that entities lack, using MfsMapping entities as a lookup from mechanical
     * name to mfs name.
     */
    private void applyMfsMappings()
    {
        logger.info("Applying MFS mappings...");
        // Keyed by mechanical name. If two mappings share a mechanical name, whichever is iterated
        // later overwrites the earlier one.
        final Map<String, String> mfsMappings = new HashMap<>();
        for (XTEntity entity : context.filter((Predicate<XTEntity>) e -> e.isType("MfsMapping")))
        {
            // Get mechanical name and mfs name
            String mechName = entity.getString("mfp:mechanicalName");
            String mfsName = entity.getString("mfp:mfsNames");
            mfsMappings.put(mechName, mfsName);
        }
        // Set mfs mapping on all entities that have a function group but no mfs
        for ( XTEntity entity : context.getAll())
        {
            // Entities that already carry an mfs name, including the MfsMapping entities
            // themselves, keep it. The function group value is looked up as a mechanical name.
            if (!entity.has("md:functionGroup") || entity.has("mfp:mfsNames")) { continue; }

            String functionGroup = entity.getString("md:functionGroup");
            if (!mfsMappings.containsKey(functionGroup)) { continue; }

            entity.set("mfp:mfsNames", mfsMappings.get(functionGroup));
        }
    }

    /**
     * Moves each bus distributor component into a directory per function group, whose id is the
     * function group followed by "BusDistributors", for example "H01BusDistributors". buildSystem
     * later places that directory under a system by its first three characters.
     */
    private void handleBusDistributors()
    {
        logger.info("Handling bus distributors...");
        final Predicate<XTEntity> filter = z -> z.isFullType("Component", "BusDistributor");
        for (XTdeTreeNode busDistributor : context.filterAs(XTdeTreeNode.class, filter))
        {
            logger.info("...handling bus distributor [{}]...", busDistributor);
            String systemName = busDistributor.getString("md:functionGroup");
            String bdFolderName = systemName + "BusDistributors";
            // The directory is created the first time a function group is seen and reused for
            // every later distributor with the same group.
            if (!context.has(bdFolderName))
            {
                XTEntity bdFolder = new XTEntityImpl(bdFolderName, "Directory")
                        .setName(bdFolderName);
                context.add(bdFolder);
            }
            context.getAs(bdFolderName, XTdeTreeNode.class).addChild(busDistributor);
        }
    }

    /**
     * Same scheme as the bus distributors, with the directory suffix "EmergencyDevices".
     */
    private void handleEmergencyDevices()
    {
        logger.info("Handling emergency devices...");
        final Predicate<XTEntity> filter = z -> z.isFullType("Component", "EmergencyStop");
        for (XTdeTreeNode emergencyDevice : context.filterAs(XTdeTreeNode.class, filter))
        {
            logger.info("...handling emergency device [{}]...", emergencyDevice);
            String systemName = emergencyDevice.getString("md:functionGroup");
            String edFolderName = systemName + "EmergencyDevices";
            if (!context.has(edFolderName))
            {
                XTEntity bdFolder = new XTEntityImpl(edFolderName, "Directory")
                        .setName(edFolderName);
                context.add(bdFolder);
            }
            context.getAs(edFolderName, XTdeTreeNode.class).addChild(emergencyDevice);
        }
    }

    /**
     * Turns every loading or unloading station into a group named after the station's mfs name.
     * The group then absorbs every entity whose mfs name lies under that name.
     */
    private void handleLoadingAndUnloadingStations()
    {
        logger.info("Handling loading and unloading station...");
        // Build station groups from stations
        final Predicate<XTEntity> filter = z -> z.isType("PouchLoadingStation", "PouchUnloadingStation");
        for (XTdeTreeNode station : context.filterAs(XTdeTreeNode.class, filter))
        {
            logger.info("...handling station [{}]...", station);
            // A station without an mfs name aborts the whole transform.
            if (!station.has("mfp:mfsNames"))
            {
                throw new RuntimeException("Missing [mfp:mfsNames] on station [" + station + "].");
            }

            // Drop the WS designation from the station's mfs name to get the group name
            String mfsName = station.getString("mfp:mfsNames")
                    .replaceFirst("(H\\d{2}\\+)WS\\+", "$1");
            // Two stations whose mfs names reduce to the same group name are rejected rather than
            // merged. For example, "A01+H12+WS+L03" reduces to "A01+H12+L03", and a second station
            // reducing to that name throws here.
            if (context.has(mfsName))
            {
                throw new IllegalStateException("Duplicate Loading Station Group [" + mfsName + "].");
            }

            // The group type mirrors the station type.
            String groupType = station.isType("PouchLoadingStation")
                    ? "PouchLoadingStationGroup" : "PouchUnloadingStationGroup";
            XTdeTreeNode group = new XTEntityImpl(mfsName, groupType)
                    .setName(mfsName)
                    .as(XTdeTreeNode.class);
            context.add(group);

            // The station becomes the group's "+STA" child. It keeps its mfs name, so the identity
            // check below stops it from claiming itself.
            station.rename(context, mfsName + "+STA");
            group.addChild(station);

            // Every other entity whose mfs name is the group name, or starts with it and a "+",
            // is claimed by this group.
            for (XTdeTreeNode entity : context.getAllAs(XTdeTreeNode.class))
            {
                // Skip self and entities that do not have an mfs name
                // Skip entities that don't start with same mfs designation
                if (entity.isSameId(station)
                || !entity.has("mfp:mfsNames")
                || !(entity.getString("mfp:mfsNames") + "+").startsWith(mfsName + "+"))
                {
                    // Adding "+" to both sides makes the test match on whole segments. With group
                    // "X+1", the names "X+1" and "X+1+M01" match, but "X+10" does not.
                    continue;
                }

                logger.info(">>...handling [{}]...", entity);

                // A claimed conveyor is dissolved: its children are reparented straight to the
                // group and the conveyor itself is removed.
                if (entity.isType("Conveyor"))
                {
                    logger.info("...removing conveyor [{}]...", entity);
                    for (XTdeTreeNode child : entity.getChildren(context))
                    {
                        child.setParent(group);
                    }
                    context.remove(entity);
                }
                else if (entity.isType("Subelement"))
                {
                    // Subelements get the next free "<group>_n" name.
                    String seName = findNextSubelementName(mfsName);
                    entity.rename(context, seName);
                    group.addChild(entity, true);
                }
                else if (entity.isType("Switch"))
                {
                    // An EXIT switch becomes "+SWOUT" and any other switch type becomes "+SWIN".
                    // The mfs name is set as well, so later passes match on the new name.
                    String switchName = mfsName + (entity.is("ocs:switchType", "EXIT") ? "+SWOUT" : "+SWIN");
                    entity.rename(context, switchName).set("mfp:mfsNames", switchName);
                    group.addChild(entity, true);
                }
                else if (entity.isType("MfsMapping") && entity.getString("mfp:mfsNames").matches(".*\\+M\\d+"))
                {
                    String motorMfsName = entity.getString("mfp:mfsNames");
                    String motorMechName = entity.getString("mfp:mechanicalName");
                    // The greedy prefix keeps the last "M" with two digits and what follows it, so
                    // "...+M05" gives "M05".
                    String motorName = motorMfsName.replaceFirst(".*(M\\d{2})", "$1");
                    // The short name takes the last three characters of the mechanical name. For
                    // mechanical name "ABC1234" and motor "M05", the short name is "+234M05" and
                    // the mechanical name becomes "ABC1234+M05". A mechanical name shorter than
                    // three characters makes substring throw.
                    entity.rename(context, motorMfsName).setType("Motor").setSubtype("OCS")
                        .setShortName("+" + motorMechName.substring(motorMechName.length() - 3) + motorName)
                        .set("mfp:mechanicalName", motorMechName + "+" + motorName);
                    group.addChild(entity, true);
                }
                else
                {
                    // Any other claimed entity is detached from its parent and deleted.
                    logger.info("...removing entity [{}]...", entity);
                    if (entity.hasParent())
                    {
                        entity.getParent(context).removeChild(entity);
                    }
                    context.remove(entity);
                }
            }
        }
    }

    /**
     * Circulation conveyors are handled by one method. Every other conveyor, including one with no
     * subtype, is handled as an accumulation conveyor.
     */
    private void handleConveyors()
    {
        logger.info("Handling conveyors...");
        final Predicate<XTEntity> filter = z -> z.isType("Conveyor");
        for (XTdeTreeNode conveyor : context.filterAs(XTdeTreeNode.class, filter))
        {
            // Rename children if just a circulation conveyor
            if (conveyor.isSubtype("Circulation"))
            {
                handleCirculationConveyor(conveyor);
            }
            // Rename children if an accumulation conveyor
            else
            {
                handleAccumulationConveyor(conveyor);
            }
        }
    }

    /**
     * Renames a circulation conveyor to its mfs name without the motor suffix, then renames its
     * direct children to match.
     */
    private void handleCirculationConveyor(XTdeTreeNode conveyor)
    {
        logger.info("...handling circulation conveyor [{}]...", conveyor);

        // A conveyor without an mfs name is left untouched, and so are its children.
        if (!conveyor.has("mfp:mfsNames")) { return; }

        // Strips a trailing "+M<digits>", so "A01+C05+M01" becomes "A01+C05".
        String mfsName = conveyor.getString("mfp:mfsNames").replaceAll("(.*)\\+M\\d+", "$1");
        conveyor.rename(context, mfsName);
        for (XTdeTreeNode child : conveyor.getChildren(context))
        {
            // Motors and scanners take their own mfs names as ids, so they must already carry
            // mfp:mfsNames.
            if (child.isType("Motor"))
            {
                String motorName = child.getString("mfp:mfsNames");
                child.rename(context, motorName);
            }
            else if (child.isFullType("Component", "Scanner"))
            {
                String scannerName = child.getString("mfp:mfsNames");
                child.rename(context, scannerName);
            }
            else // if entity is anything other than a motor or scanner
            {
                // Any other child gets the next free "<conveyor>_n" name.
                child.rename(context, findNextSubelementName(mfsName));
            }
        }
    }

    /**
     * Normalises an accumulation conveyor's name and gathers the related entities found by mfs
     * name into it. It then splits the conveyor at a central stop, if one is present.
     */
    private void handleAccumulationConveyor(XTdeTreeNode conveyor)
    {
        logger.info("...handling accumulation conveyor [{}]...", conveyor);

        if (!conveyor.has("mfp:mfsNames")) { return; }

        // A trailing "b" left after the motor suffix is stripped marks an IT-controlled conveyor.
        // For example, "A01+C07b+M02" becomes "A01+C07b" and then "A01+C07", with isITControlled
        // set to true.
        String origMfsName = conveyor.getString("mfp:mfsNames").replaceAll("(.*)\\+M\\d+", "$1");
        boolean isITControlled = origMfsName.endsWith("b");
        String mfsName = isITControlled ? origMfsName.substring(0, origMfsName.length() - 1) : origMfsName;
        // If any entity already has the reduced name, this conveyor is skipped, including the
        // central stop split.
        if (context.has(mfsName))
        {
            return;
        }
        conveyor.rename(context, mfsName);
        // Matches the exact base name, optionally followed by "b", optionally followed by "+M" and
        // exactly two digits. Only "+" is escaped, so "A01+C07b+M02" matches but "A01+C07+M123"
        // does not.
        Predicate<XTEntity> filter = z -> !z.isSameId(conveyor)
            && z.has("mfp:mfsNames")
            && z.getString("mfp:mfsNames").matches(mfsName.replace("+", "\\+") + "b?(\\+M\\d{2})?");

        for (XTdeTreeNode child : context.filterAs(XTdeTreeNode.class, filter))
        {
            if (child.isType("Switch"))
            {
                String switchSuffix = null;
                // Each switch type maps to its own suffix. Unknown types fall back to "+SWIN", the
                // same as ENTRANCE.
                switch(child.getString("ocs:switchType"))
                {
                case "ENTRANCE":
                    switchSuffix = "+SWIN";
                    break;
                case "EXIT":
                    switchSuffix = "+SWOUT";
                    break;
                case "BUFFER_ENTRANCE":
                    switchSuffix = "+SWBIN";
                    break;
                case "BUFFER_EXIT":
                    switchSuffix = "+SWBOUT";
                    break;
                default:
                    switchSuffix = "+SWIN";
                }

                String switchName = mfsName + switchSuffix;
                // A parent id that names an entity no longer in the context is cleared before the
                // switch is renamed and reattached to this conveyor.
                if (child.hasParent() && !context.has(child.getParentId()))
                {
                    child.setParentId(null);
                }
                child.rename(context, switchName);
            }
            else if (child.isType("MfsMapping"))
            {
                String mappingName = child.getString("mfp:mfsNames");
                // Only mappings whose name ends in "M" and digits become motors. The others are
                // skipped and are not attached to the conveyor.
                if (!mappingName.matches(".*M\\d+"))
                {
                    continue;
                }

                // IT controlled b+Motor...  just get rid of the b.
                if (mappingName.matches(".*b\\+M\\d+"))
                {
                    // Removes the IT-control "b" before the motor suffix, so "A01+C07b+M02"
                    // becomes "A01+C07+M02".
                    mappingName = mappingName.replaceFirst("(.*)b(\\+M\\d+)", "$1$2");
                }

                String motorMfsName = mappingName;
                String motorMechName = child.getString("mfp:mechanicalName");
                String motorName = motorMfsName.replaceFirst(".*(M\\d{2})", "$1");
                // Builds the motor the same way as in the station pass: short name from the last
                // three mechanical-name characters plus the motor name.
                child.rename(context, motorMfsName).setType("Motor").setSubtype("OCS")
                    .setShortName("+" + motorMechName.substring(motorMechName.length() - 3) + motorName)
                    .set("mfp:mechanicalName", motorMechName + "+" + motorName);
            }
            else if (child.isType("CentralStop"))
            {
                String stopName = mfsName + "+STP";
                child.rename(context, stopName);
                // A stop on a conveyor that is not IT-controlled is moved into a
                // "<system>Separators" directory instead of the conveyor. The system is the text
                // before the first "+", so "A01+C07" gives "A01Separators". The continue skips the
                // attach at the bottom of the loop. An IT-controlled stop falls through and is
                // attached to the conveyor.
                if (!isITControlled)
                {
                    // Remove separator device from conveyor's parent
                    if (child.hasParent())
                    {
                        child.getParent(context).removeChild(child);
                    }
                    String systemName = mfsName.substring(0, mfsName.indexOf("+"));
                    String sepFolderName = systemName + "Separators";
                    if (!context.has(sepFolderName))
                    {
                        XTEntity sepFolder = new XTEntityImpl(sepFolderName, "Directory")
                                .setName(sepFolderName);
                        context.add(sepFolder);
                    }
                    context.getAs(sepFolderName, XTdeTreeNode.class).addChild(child, true);
                    continue;
                }
            }
            else if (child.isType("Conveyor"))
            {
                // A matching conveyor is removed. Only its Subelement children survive, moved to
                // this conveyor under fresh "_n" names; its other children are not moved.
                if (child.hasParent())
                {
                    child.getParent(context).removeChild(child);
                }
                context.remove(child);

                String childId = child.getId();
                for (XTdeTreeNode grandChild : child.getChildren(context))
                {
                    // Rename only Subelements
                    if (grandChild.isType("Subelement"))
                    {
                        // If the grandchild was contained by the conveyor
                        if (Objects.equals(childId, grandChild.getParentId()))
                        {
                            // The parent link is cleared only when it points at the removed
                            // conveyor, so that addChild below starts from no parent.
                            grandChild.setParentId(null);
                        }
                        grandChild.rename(context, findNextSubelementName(mfsName));
                        conveyor.addChild(grandChild, true);
                    }
                }
                continue;
            }
            else if (!child.getName().startsWith(mfsName))
            {
                // Children whose name does not already carry the conveyor's prefix are renamed as
                // subelements. Every branch that does not continue ends by attaching the child to
                // the conveyor.
                child.rename(context, findNextSubelementName(mfsName));
            }
            conveyor.addChild(child, true);
        }
        handleCentralStop(conveyor, mfsName);
    }

    /**
     * Splits a conveyor with a central stop into a top part and a new bottom conveyor named
     * topName + "B". The ENTRANCE switch and every child nearer the end point than the start point
     * move to the bottom part.
     */
    private void handleCentralStop(XTdeTreeNode top, String topName)
    {
        // The child list is read once, before any moves, and both loops below use it.
        List<XTdeTreeNode> children = top.getChildren(context);
        if (!children.stream().anyMatch(c -> c.isType("CentralStop")))
        {
            return;
        }
        logger.info("...found central stop [{}]...", top);

        final String bottomName = topName + "B";
        if (context.has(bottomName))
        {
            // The bottom conveyor must be new; an existing id aborts the transform.
            throw new IllegalStateException("Bottom name [" + bottomName + "] should not exist in context.");
        }

        XTdeTreeNode bottom = new XTEntityImpl(bottomName, "Conveyor").setName(bottomName)
                .setSubtype("Accumulation")
                .as(XTdeTreeNode.class);
        context.add(bottom);
        XTdeGeometry centerGeo = null, startGeo = null, endGeo = null;
        for (XTdeTreeNode child : children)
        {
            // If there are several central stops, the last one iterated sets the center.
            if (child.isType("CentralStop"))
            {
                centerGeo = child.asGeometry();
            }
            else if (child.isType("Switch"))
            {
                if (child.is("ocs:switchType", "ENTRANCE"))
                {
                    // The ENTRANCE switch belongs to the bottom part. Its position is the end
                    // point. The EXIT switch stays on top, and its position is the start point.
                    child.changeParent(top, bottom);
                    child.rename(context, child.getName().replace(topName, bottomName));
                    endGeo = child.asGeometry();
                }
                else if (child.is("ocs:switchType", "EXIT"))
                {
                    startGeo = child.asGeometry();
                }
                else
                {
                    // Only ENTRANCE and EXIT switches are allowed on a conveyor with a central
                    // stop.
                    throw new IllegalStateException("Unexpected switch type in [" + child + "].");
                }
            }
        }
        // The anyMatch check above guarantees a central stop, so centerGeo is set here. Missing
        // coordinates default to 0.0.
        Point2D centerPt = new Point2D.Double(centerGeo.getPosX(0.0), centerGeo.getPosY(0.0));
        Point2D startPt = null;
        Point2D endPt = null;

        // Simple case, we have both switches
        if (startGeo != null && endGeo != null)
        {
            startPt = new Point2D.Double(startGeo.getPosX(0.0), startGeo.getPosY(0.0));
            endPt =  new Point2D.Double(endGeo.getPosX(0.0), endGeo.getPosY(0.0));
        }
        // We only have the start, mirror it through the center to get the end
        else if (startGeo != null)
        {
            startPt = new Point2D.Double(startGeo.getPosX(0.0), startGeo.getPosY(0.0));
            // Reflects the start point through the center: end = 2 × center − start. With start
            // (0,0) and center (5,2), the end is (10,4).
            double endX = centerPt.getX() + (centerPt.getX() - startPt.getX());
            double endY = centerPt.getY() + (centerPt.getY() - startPt.getY());
            endPt = new Point2D.Double(endX, endY);

            logger.trace("\t>Start: \t[{}]\t[{}]", startPt, startPt.distance(centerPt));
            logger.trace("\t>Center:\t[{}]\t[{}]", centerPt, startPt.distance(endPt));
            logger.trace("\t>*End:  \t[{}]\t[{}]", endPt, centerPt.distance(endPt));
        }
        // We only have the end, mirror it through the center to get the start
        else if (endGeo != null)
        {
            endPt = new Point2D.Double(endGeo.getPosX(0.0), endGeo.getPosY(0.0));
            // The same reflection in reverse: start = 2 × center − end.
            double startX = centerPt.getX() - (endPt.getX() - centerPt.getX());
            double startY = centerPt.getY() - (endPt.getY() - centerPt.getY());
            startPt = new Point2D.Double(startX, startY);

            logger.trace("\t>Start: \t[{}]\t[{}]", startPt, startPt.distance(centerPt));
            logger.trace("\t>Center:\t[{}]\t[{}]", centerPt, startPt.distance(endPt));
            logger.trace("\t>*End:  \t[{}]\t[{}]", endPt, centerPt.distance(endPt));
        }
        else
        {
            // We didn't find either, there is a problem
            throw new IllegalStateException("Could not find either in or out switch for [" + top + "].");
        }

        logger.info("Using start=[{}], center=[{}] and end=[{}]", startPt, centerPt, endPt);
        // Switches and the stop are already placed. Every other child moves to the bottom only if
        // it is strictly closer to the end than to the start, so ties stay on top. With start
        // (0,0) and end (10,4), a child at (8,3) moves to the bottom.
        for (XTdeTreeNode child : children)
        {
            if (child.isType("Switch", "CentralStop"))
            {
                continue;
            }
            XTdeGeometry childGeo = child.asGeometry();
            Point2D point = new Point2D.Double(childGeo.getPosX(0.0), childGeo.getPosY(0.0));
            if (point.distance(endPt) < point.distance(startPt))
            {
                logger.info("...moving to bottom [{}]...", child);
                child.changeParent(top, bottom);
                // Renaming replaces every occurrence of topName in the child's name with
                // bottomName.
                child.rename(context, child.getName().replace(topName, bottomName));
            }
        }
    }

    /**
     * Turns the parent of each buffer entrance or exit switch into a DynamicBufferGroup. The group
     * gets a DynamicBuffer child and absorbs the children of its partner conveyor.
     */
    private void handleDynamicBuffers()
    {
        final Predicate<XTEntity> filter = z -> z.isType("Switch") && 
                z.isAny("ocs:switchType", "BUFFER_ENTRANCE", "BUFFER_EXIT");
        logger.info("Handling dynamic buffers...");
        for (XTdeTreeNode entity : context.filterAs(XTdeTreeNode.class, filter))
        {
            logger.info("Handling [{}]...", entity);
            // The first switch of a pair converts the parent, so the second switch finds a
            // DynamicBufferGroup parent and is skipped.
            if (entity.hasParent() && entity.getParent(context).isType("DynamicBufferGroup"))
            {
                logger.info("...already processed.");
                continue;
            }

            // The parent itself is retyped in place, and its subtype is cleared.
            XTdeTreeNode bufferGroup = entity.getParent(context)
                    .setType("DynamicBufferGroup")
                    .setSubtype(null);

            // The buffer id is the group id plus "+BUFFER". It is created only once per group.
            final String bufferName = bufferGroup.getId() + "+BUFFER";
            if (!context.has(bufferName))
            {
                XTdeTreeNode buffer = new XTEntityImpl(bufferName, "DynamicBuffer")
                        .setName(bufferName)
                        .set("mfp:mfsNames", bufferName)
                        .as(XTdeTreeNode.class);
                bufferGroup.addChild(buffer);
                context.add(buffer);
            }

            // Exclude the buffer group from filtering
            bufferGroup.set("web:ignoreForFilter", true);

            // Move the children of the partner conveyor into the buffer group
            final String partnerName = bufferGroup.getId() + "R";
            if (context.has(partnerName))
            {
                XTdeTreeNode partner = context.getAs(partnerName, XTdeTreeNode.class);
                for (XTdeTreeNode partnerChild : partner.getChildren(context))
                {
                    partnerChild.changeParent(partner, bufferGroup);
                }
                if (partner.hasParent())
                {
                    partner.getParent(context).removeChild(partner);
                }
                context.remove(partner);
            }
        }
    }

    /**
     * Returns the lowest free "<base>_n" with n starting at 1, so existing "X_1" and "X_2" give
     * "X_3", and a lone "X_2" gives "X_1". The name is not reserved, so each caller renames an
     * entity with it before asking again.
     */
    private String findNextSubelementName(String baseName)
    {
        int counter = 0;
        while (context.has(baseName + "_" + (++counter))) { }
        return baseName + "_" + counter;
    }
}
