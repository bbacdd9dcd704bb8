/*
 * Stand-in for the simulation program (stubs/antsim): a plain replacement that lets the
 * project's AntSim collector run, written from its callers. Not the real program.
 */
package com.ssn.simulation.core;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A simulation entity: position and size in metres, layer, description, tags, outputs and the
 * interpolated position that the running simulation moves.
 */
public class Entity implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String id;
    private String mechanicalName;
    private double posx, posy, posz;
    private double sizex, sizey, sizez;
    private double interpolatedPosx, interpolatedPosy;
    private int layer;
    private String description;
    private final Map<String, Object> tags = new HashMap<>();
    private final List<Entity> outputs = new ArrayList<>();

    public Entity(String id) {
        this.id = id;
    }

    public String getId() {
        return id;
    }

    public String getMechanicalName() {
        return mechanicalName;
    }

    public void setMechanicalName(String mechanicalName) {
        this.mechanicalName = mechanicalName;
    }

    public void setPosition(double posx, double posy, double posz) {
        this.posx = posx;
        this.posy = posy;
        this.posz = posz;
    }

    public double getPosx() {
        return posx;
    }

    public double getPosy() {
        return posy;
    }

    public double getPosz() {
        return posz;
    }

    public void setSize(double sizex, double sizey, double sizez) {
        this.sizex = sizex;
        this.sizey = sizey;
        this.sizez = sizez;
    }

    public double getSizex() {
        return sizex;
    }

    public double getSizey() {
        return sizey;
    }

    public double getSizez() {
        return sizez;
    }

    public double getInterpolatedPosx() {
        return interpolatedPosx;
    }

    public double getInterpolatedPosy() {
        return interpolatedPosy;
    }

    void reset() {
        interpolatedPosx = posx;
        interpolatedPosy = posy;
    }

    public int getLayer() {
        return layer;
    }

    public void setLayer(int layer) {
        this.layer = layer;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Object getTag(String key) {
        return tags.get(key);
    }

    public void setTag(String key, Object value) {
        tags.put(key, value);
    }

    public List<Entity> getOutputs() {
        return outputs;
    }

    /** The output at that index, or null when there is none. */
    public Entity getOutputEntity(int index) {
        return index < outputs.size() ? outputs.get(index) : null;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + id + "]";
    }
}
