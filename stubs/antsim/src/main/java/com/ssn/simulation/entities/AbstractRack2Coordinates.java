/*
 * Stand-in for the simulation program (stubs/antsim): a plain replacement that lets the
 * project's AntSim collector run, written from its callers. Not the real program.
 */
package com.ssn.simulation.entities;

import java.io.Serializable;

/**
 * The place counts of a rack: lastx along it, lastDepth across it.
 */
public class AbstractRack2Coordinates implements Serializable {

    private static final long serialVersionUID = 1L;

    private final int lastx;
    private final int lastDepth;

    public AbstractRack2Coordinates(int lastx, int lastDepth) {
        this.lastx = lastx;
        this.lastDepth = lastDepth;
    }

    public int getLastx() {
        return lastx;
    }

    public int getLastDepth() {
        return lastDepth;
    }
}
