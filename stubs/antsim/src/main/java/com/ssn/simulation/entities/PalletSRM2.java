/*
 * Stand-in for the simulation program (stubs/antsim): a plain replacement that lets the
 * project's AntSim collector run, written from its callers. Not the real program.
 */
package com.ssn.simulation.entities;

public class PalletSRM2 extends AbstractSRM2 {

    private static final long serialVersionUID = 1L;

    public PalletSRM2(String id) {
        super(id);
    }
}
