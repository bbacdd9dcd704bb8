/*
 * Stand-in for the simulation program (stubs/antsim): a plain replacement that lets the
 * project's AntSim collector run, written from its callers. Not the real program.
 */
package com.ssn.simulation.entities;

import com.ssn.simulation.core.Entity;

public class PalletConveyor extends Entity {

    private static final long serialVersionUID = 1L;

    public PalletConveyor(String id) {
        super(id);
    }

    private String hostName;
    private boolean sourcePoint;
    private boolean announcementPoint;
    private boolean destinationPoint;
    private boolean infoPoint;
    private boolean devCompletionPoint;

    public boolean isSourcePoint() {
        return sourcePoint;
    }

    public void setSourcePoint(boolean sourcePoint) {
        this.sourcePoint = sourcePoint;
    }

    public boolean isAnnouncementPoint() {
        return announcementPoint;
    }

    public void setAnnouncementPoint(boolean announcementPoint) {
        this.announcementPoint = announcementPoint;
    }

    public boolean isDestinationPoint() {
        return destinationPoint;
    }

    public void setDestinationPointOutput(boolean destinationPoint) {
        this.destinationPoint = destinationPoint;
    }

    public boolean isInfoPoint() {
        return infoPoint;
    }

    public void setInfoPointInput(boolean infoPoint) {
        this.infoPoint = infoPoint;
    }

    public boolean isDevCompletionPoint() {
        return devCompletionPoint;
    }

    public void setDevCompletionPoint(boolean devCompletionPoint) {
        this.devCompletionPoint = devCompletionPoint;
    }
}
