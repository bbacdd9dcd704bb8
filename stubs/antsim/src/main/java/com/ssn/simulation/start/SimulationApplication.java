/*
 * Stand-in for the simulation program (stubs/antsim): a plain replacement that lets the
 * project's AntSim collector run, written from its callers. Not the real program.
 */
package com.ssn.simulation.start;

/**
 * The simulation program's start class; the stand-in is not packed in a jar with a version.
 */
public class SimulationApplication {
}
