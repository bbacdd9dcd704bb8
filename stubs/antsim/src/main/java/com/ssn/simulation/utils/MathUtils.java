/*
 * Stand-in for the simulation program (stubs/antsim): a plain replacement that lets the
 * project's AntSim collector run, written from its callers. Not the real program.
 */
package com.ssn.simulation.utils;

public class MathUtils {

    private MathUtils() {
    }

    /** The angle in degrees, 0 to 360, of the first point seen from the second. */
    public static double anglePointToOrigin(double x, double y, double originX, double originY) {
        double angle = Math.toDegrees(Math.atan2(y - originY, x - originX));
        return angle < 0 ? angle + 360.0 : angle;
    }
}
