/*
 * Stand-in for the simulation program (stubs/antsim): a plain replacement that lets the
 * project's AntSim collector run, written from its callers. Not the real program.
 */
package com.ssn.simulation.entities;

import com.ssn.simulation.core.Entity;

public abstract class AbstractShape extends Entity {

    private static final long serialVersionUID = 1L;

    public AbstractShape(String id) {
        super(id);
    }
}
