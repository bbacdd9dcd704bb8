/*
 * Stand-in for the simulation program (stubs/antsim): a plain replacement that lets the
 * project's AntSim collector run, written from its callers. Not the real program.
 */
package com.ssn.simulation.entities;

import java.util.ArrayList;
import java.util.List;

import com.ssn.simulation.core.Entity;

public class AbstractRack2 extends Entity {

    private static final long serialVersionUID = 1L;

    public AbstractRack2(String id) {
        super(id);
    }

    private final List<AbstractRack2Coordinates> coordinates = new ArrayList<>();

    public List<AbstractRack2Coordinates> getCoordinates() {
        return coordinates;
    }
}
