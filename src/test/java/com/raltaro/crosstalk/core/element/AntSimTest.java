/*
 * Saves a small plant of simulation entities to a file and reads it back through the factory's
 * collector, then checks the ids, attributes and parent links that come out of it. It also checks
 * that loading a file that is not a simulation fails, and it tests the version checks and the
 * entity helpers directly. The Entity subclass declared here exists only so that the helpers can
 * be tried on getter names that the stock conveyors do not have.
 */
package com.raltaro.crosstalk.core.element;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.raltaro.crosstalk.TestFiles;
import com.raltaro.crosstalk.core.element.antsim.AntSimCollector;
import com.raltaro.crosstalk.core.element.antsim.utilities.AntSimEntityUtil;
import com.raltaro.crosstalk.core.element.antsim.utilities.AntSimUtil;
import com.ssn.simulation.core.Core;
import com.ssn.simulation.core.Entity;
import com.ssn.simulation.entities.AbstractRack2;
import com.ssn.simulation.entities.AbstractRack2Coordinates;
import com.ssn.simulation.entities.BinConveyor;
import com.ssn.simulation.entities.BinMultiPlaceConveyor;
import com.ssn.simulation.entities.PalletConveyor;
import com.ssn.simulation.entities.PalletEMSVehicle;
import com.ssn.simulation.entities.PalletEMSWaypoint;
import com.ssn.simulation.entities.PalletMultiPlaceConveyor;
import com.ssn.simulation.entities.PalletSRM2;
import com.ssn.simulation.entities.ShapeText;
import com.ssn.simulation.entities.TT08xxPalletConveyor;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.List;

import org.crosstalk.core.context.XTContext;
import org.crosstalk.core.context.entity.XTEntity;
import org.crosstalk.core.context.entity.XTEntityImpl;
import org.crosstalk.core.context.entity.decorations.XTdeGeometry;
import org.crosstalk.utility.geometry.Point3D;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * J16: a saved simulation through the factory.
 */
class AntSimTest {

    /**
     * JUnit injects a new temporary folder for each test, so the saved plant.sim files never clash
     * between tests.
     */
    @TempDir
    Path dir;

    /**
     * Sets the mechanical name through the helper and hands back the same entity, so an entity can
     * be built and named in one expression.
     */
    private static <T extends Entity> T named(T entity, String name) {
        AntSimEntityUtil.setMechanicalName(entity, name);
        return entity;
    }

    @Test
    void j16SavedSimulationThroughTheFactory() throws Exception {
        PalletConveyor source = named(new PalletConveyor("1"), "F0101CV001");
        source.setPosition(1, 2, 0);
        source.setSize(1.5, 1.0, 0.5);
        source.setSourcePoint(true);
        source.setDevCompletionPoint(true);
        AntSimEntityUtil.setDestinationPoint(source, true);
        AntSimEntityUtil.setInformationPoint(source, true);
        AntSimEntityUtil.setLayer(source, 2);
        PalletConveyor next = named(new PalletConveyor("2"), "F0101CV002");
        next.setPosition(1, 4, 0);
        next.setSize(1.5, 1.0, 0.5);
        AntSimEntityUtil.setAnnouncementPoint(next, true);
        // Linking next as an output that lies north of source (Y goes from 2 to 4) is what gives
        // source its rotation of 90.
        source.getOutputs().add(next);
        // This conveyor reuses next's name and has no announcement flag; the expected ids list
        // F0101CV002 once, and the test expects that entity to carry mfp:telegramAnnouncement,
        // which only next sets.
        PalletConveyor duplicate = named(new PalletConveyor("2b"), "F0101CV002");
        // A conveyor with no mechanical name does not appear among the expected ids.
        PalletConveyor unnamed = new PalletConveyor("2c");
        PalletMultiPlaceConveyor multi = named(new PalletMultiPlaceConveyor("3"), "F0101CV003");
        multi.setPlaces(3);
        TT08xxPalletConveyor tt08 = named(new TT08xxPalletConveyor("4"), "G0101CV004");
        tt08.setDescription("belt geo:rotation=180");
        tt08.setSize(1, 1, 1);
        BinConveyor bin1 = named(new BinConveyor("5"), "K1201FT005");
        bin1.setSize(0.6, 0.4, 0.3);
        // This second bin conveyor reuses bin1's name; the expected result is one K1201FT005
        // parent with children K1201FT005_1 and K1201FT005_2.
        BinMultiPlaceConveyor bin2 = named(new BinMultiPlaceConveyor("6"), "K1201FT005");
        bin2.setPosition(0.6, 0, 0);
        PalletSRM2 srm = named(new PalletSRM2("7"), "S0101SRM001");
        // The rack lies north of the SRM (Y of 10 against 0), which fits the SRM rotation of 90
        // asserted further down.
        srm.setPlaces(2, 1, 2);
        AbstractRack2 rack = new AbstractRack2("8");
        rack.setPosition(0, 10, 0);
        rack.setSize(20, 1.2, 10);
        rack.getCoordinates().add(new AbstractRack2Coordinates(40, 2));
        srm.getOutputs().add(rack);
        PalletEMSWaypoint waypoint = new PalletEMSWaypoint("9");
        waypoint.setEmsNumber(3);
        waypoint.setArea(7);
        // The segment numbers "12;13" are paired in order with the two outputs: segment 12 takes
        // its end point from east and 13 from north, under the system id E03A07 built from EMS
        // number 3 and area 7.
        waypoint.setTag("segmentNumbers", "12;13");
        PalletEMSWaypoint east = new PalletEMSWaypoint("10");
        // The 0.0004 offset checks rounding: 5.0004 times 1000 is 5000.4, and the test expects
        // geo:endPosX to be exactly 5000.0.
        east.setPosition(5.0004, 0, 0);
        PalletEMSWaypoint north = new PalletEMSWaypoint("11");
        north.setPosition(0, 5, 0);
        waypoint.getOutputs().addAll(List.of(east, north));
        PalletEMSVehicle vehicle = named(new PalletEMSVehicle("12"), "E03V01");

        Core core = new Core();
        core.getEntities().addAll(List.of(source, next, duplicate, unnamed, multi, tt08, bin1, bin2, srm, rack, waypoint,
                vehicle, new ShapeText("13")));
        String path = dir.resolve("plant.sim").toString();
        AntSimUtil.saveCore(core, path);

        AntSimCollector collector = SSNElementFactory.getInstance().createAntSimCollector(path);
        collector.process();
        XTContext context = collector.getContext();
        // Sorted ids keep the check independent of context order. The rack, the text shape, the
        // unnamed conveyor and the second conveyor with the duplicate name add no ids of their
        // own.
        assertEquals(List.of("E03A07", "E03A07S12", "E03A07S13", "E03V01", "F0101CV001", "F0101CV002", "F0101CV003", "G01",
                "G0101CV004", "K1201FT005", "K1201FT005_1", "K1201FT005_2", "S0101SRM001"),
                context.getAll().stream().map(XTEntity::getId).sorted().toList());
        assertTrue(collector.getSimulationCore().getMutex() != null);

        // rotation from the output: north, so 90; origin moved from the centre to the corner
        XTEntity conveyor = context.get("F0101CV001");
        assertEquals("PALLET", conveyor.getString("tu:types"));
        assertEquals(90.0, conveyor.getDouble("geo:rotation"));
        // Metre inputs come out multiplied by 1000. X stays 1 × 1000, and Y becomes (2 + 0.5) ×
        // 1000, half of the 1.0 size.
        assertEquals(1000.0, conveyor.getDouble("geo:posX"));
        assertEquals(2500.0, conveyor.getDouble("geo:posY"));
        assertEquals(1000.0, conveyor.getDouble("geo:length"));
        assertEquals(2, conveyor.getInteger("geo:level"));
        assertEquals("UNDEFINED", conveyor.getString("mfp:telegramSource"));
        assertEquals("UNDEFINED", conveyor.getString("mfp:telegramDestination"));
        assertEquals("UNDEFINED", conveyor.getString("mfp:telegramInformation"));
        assertEquals("UNDEFINED", conveyor.getString("mfp:telegramException"));
        assertFalse(conveyor.has("mfp:telegramAnnouncement"));
        assertEquals("UNDEFINED", context.get("F0101CV002").getString("mfp:telegramAnnouncement"));
        assertEquals(3, context.get("F0101CV003").getInteger("mfp:places"));
        // rotation from the description tag; the system from the first three characters
        assertEquals(180.0, context.get("G0101CV004").getDouble("geo:rotation"));
        assertEquals("CS0810", context.get("G01").getSubtype());

        assertEquals("K1201FT005_1,K1201FT005_2", context.get("K1201FT005").getString("ctx:children"));
        assertEquals("Subelement", context.get("K1201FT005_2").getType());
        assertEquals("K1201FT005", context.get("K1201FT005_2").getString("ctx:parent"));

        XTEntity srmSystem = context.get("S0101SRM001");
        assertEquals("SRM14xx", srmSystem.getSubtype());
        assertEquals(2, srmSystem.getInteger("srm:forks"));
        assertEquals(2, srmSystem.getInteger("mfp:positions"));
        assertEquals(40, srmSystem.getInteger("srm:rackXPlaces"));
        // Consistent with 20 m of rack length over 40 X places (0.5 m, that is 500) and the 1.2
        // size over 2 places (0.6 m, that is 600).
        assertEquals(500.0, srmSystem.getDouble("srm:rackXPlaceSize"));
        assertEquals(600.0, srmSystem.getDouble("srm:rackZPlaceSize"));
        assertEquals(90.0, srmSystem.getDouble("geo:rotation"));

        assertEquals("E03A07S12,E03A07S13", context.get("E03A07").getString("ctx:children"));
        assertEquals(5000.0, context.get("E03A07S12").getDouble("geo:endPosX"));
        assertEquals(5000.0, context.get("E03A07S13").getDouble("geo:endPosY"));
        assertEquals("ErsVehicle", context.get("E03V01").getType());
    }

    /**
     * A text file that merely carries the .sim name must make process throw, and the message
     * prefix is what the test pins.
     */
    @Test
    void loadingSomethingElseFails() throws Exception {
        AntSimCollector collector = SSNElementFactory.getInstance()
                .createAntSimCollector(TestFiles.text(dir, "plant.sim", "not a simulation"));
        RuntimeException error = assertThrows(RuntimeException.class, collector::process);
        assertTrue(error.getMessage().startsWith("Unable to load AntSimCore."));
    }

    /** A conveyor whose getters follow the other version's setter names. */
    public static class OtherVersionConveyor extends Entity {
        private static final long serialVersionUID = 1L;

        public OtherVersionConveyor() {
            super("other");
        }

        /**
         * Returning true from these two getters is what the assertions below read as destination
         * point and information point.
         */
        public boolean isCompletionPointProcessed() {
            return true;
        }

        public boolean isInfoPointEntry() {
            return true;
        }
    }

    @Test
    void versionsAndEntityHelpers() throws Exception {
        // These checks pin the helper's current version at 1.0.0, since it reports equal to 1.0.0,
        // before 1.0.1 and 2.0.0, and after 0.9.999.
        assertTrue(AntSimUtil.versionIs(1, 0, 0));
        assertTrue(AntSimUtil.versionIsBefore(1, 0, 1));
        assertTrue(AntSimUtil.versionIsBefore(2, 0, 0));
        assertFalse(AntSimUtil.versionIsBefore(1, 0, 0));
        assertTrue(AntSimUtil.versionIsAfter(0, 9, 999));
        assertFalse(AntSimUtil.versionIsAfter(1, 1, 0));

        PalletConveyor conveyor = new PalletConveyor("1");
        // The field is reached by reflection so the test can both seed and read hostName. Passing
        // false must leave it unchanged, and passing true must clear it to an empty string.
        Field hostName = PalletConveyor.class.getDeclaredField("hostName");
        hostName.setAccessible(true);
        hostName.set(conveyor, "host");
        AntSimEntityUtil.setHostName(conveyor, false);
        assertEquals("host", hostName.get(conveyor));
        AntSimEntityUtil.setHostName(conveyor, true);
        assertEquals("", hostName.get(conveyor));
        // A bin conveyor must be accepted here without an exception, and it does not count as a
        // destination point.
        AntSimEntityUtil.setHostName(new BinConveyor("2"), true);
        assertFalse(AntSimEntityUtil.isDestinationPoint(new BinConveyor("3")));
        assertTrue(AntSimEntityUtil.isDestinationPoint(new OtherVersionConveyor()));
        assertTrue(AntSimEntityUtil.isInformationPoint(new OtherVersionConveyor()));

        // The centre lies half the length (4 / 2 = 2) from the position. At rotation 30 it is 2
        // further along X, giving (12, 5, 1). At 90 it is 2 less along Y, giving (10, 3). At −90
        // it is 2 more along Y, giving (10, 7).
        XTdeGeometry geometry = new XTEntityImpl("g").asGeometry().setPosition(10, 5, 1).setLength(4);
        Point3D east = AntSimEntityUtil.calculateCenterPoint(geometry.setRotation(30));
        assertEquals(List.of(12.0, 5.0, 1.0), List.of(east.getX(), east.getY(), east.getZ()));
        Point3D north = AntSimEntityUtil.calculateCenterPoint(geometry.setRotation(90));
        assertEquals(List.of(10.0, 3.0), List.of(north.getX(), north.getY()));
        Point3D south = AntSimEntityUtil.calculateCenterPoint(geometry.setRotation(-90));
        assertEquals(List.of(10.0, 7.0), List.of(south.getX(), south.getY()));
    }
}
