/*
 * Stand-in for the simulation program (stubs/antsim): a plain replacement that lets the
 * project's AntSim collector run, written from its callers. Not the real program.
 */
package com.ssn.simulation.core;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A saved simulation: its entities. The mutex is not saved.
 */
public class Core implements Serializable {

    private static final long serialVersionUID = 1L;

    private final List<Entity> entities = new ArrayList<>();

    private transient Object mutex = new Object();

    /** Prepares the simulation runtime; the stand-in has none to prepare. */
    public static void init() {
        // nothing to prepare
    }

    public List<Entity> getEntities() {
        return entities;
    }

    public Object getMutex() {
        return mutex;
    }

    public void setMutex(Object mutex) {
        this.mutex = mutex;
    }

    /** Puts every entity back at its start: the interpolated position is the position. */
    public void reset() {
        entities.forEach(Entity::reset);
    }
}
