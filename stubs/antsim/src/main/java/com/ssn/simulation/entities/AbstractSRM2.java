/*
 * Stand-in for the simulation program (stubs/antsim): a plain replacement that lets the
 * project's AntSim collector run, written from its callers. Not the real program.
 */
package com.ssn.simulation.entities;

import com.ssn.simulation.core.Entity;

public abstract class AbstractSRM2 extends Entity {

    private static final long serialVersionUID = 1L;

    public AbstractSRM2(String id) {
        super(id);
    }

    private int placesx = 1;
    private int placesy = 1;
    private int placesz = 1;

    public void setPlaces(int placesx, int placesy, int placesz) {
        this.placesx = placesx;
        this.placesy = placesy;
        this.placesz = placesz;
    }

    public int getPlacesx() {
        return placesx;
    }

    public int getPlacesy() {
        return placesy;
    }

    public int getPlacesz() {
        return placesz;
    }
}
