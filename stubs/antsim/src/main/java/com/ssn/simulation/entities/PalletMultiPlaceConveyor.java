/*
 * Stand-in for the simulation program (stubs/antsim): a plain replacement that lets the
 * project's AntSim collector run, written from its callers. Not the real program.
 */
package com.ssn.simulation.entities;

import com.ssn.simulation.core.Entity;

public class PalletMultiPlaceConveyor extends Entity {

    private static final long serialVersionUID = 1L;

    public PalletMultiPlaceConveyor(String id) {
        super(id);
    }

    private int places = 1;

    public int getPlaces() {
        return places;
    }

    public void setPlaces(int places) {
        this.places = places;
    }
}
