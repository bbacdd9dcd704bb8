/*
 * Stand-in for the simulation program (stubs/antsim): a plain replacement that lets the
 * project's AntSim collector run, written from its callers. Not the real program.
 */
package com.ssn.simulation.entities;

import com.ssn.simulation.core.Entity;

public class PalletEMSWaypoint extends Entity {

    private static final long serialVersionUID = 1L;

    public PalletEMSWaypoint(String id) {
        super(id);
    }

    private int emsNumber;
    private int area;

    public int getEmsNumber() {
        return emsNumber;
    }

    public void setEmsNumber(int emsNumber) {
        this.emsNumber = emsNumber;
    }

    public int getArea() {
        return area;
    }

    public void setArea(int area) {
        this.area = area;
    }
}
