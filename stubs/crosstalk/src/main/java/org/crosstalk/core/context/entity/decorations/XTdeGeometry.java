/*
 * Stand-in for the crosstalk framework (stubs/crosstalk): the geometry decoration, written from
 * its callers in this project. Not the real framework.
 */
package org.crosstalk.core.context.entity.decorations;

import org.crosstalk.core.context.entity.XTEntity;

/**
 * Position, size, rotation (degrees) and level under the geo: keys.
 */
public class XTdeGeometry extends AbstractXTEntityDecoration {

    private static final long serialVersionUID = 1L;

    public XTdeGeometry(XTEntity decoratedEntity) {
        super(decoratedEntity);
    }

    public Double getPosX() {
        return getDouble("geo:posX");
    }

    public double getPosX(double defaultValue) {
        return getDouble("geo:posX", defaultValue);
    }

    public XTdeGeometry setPosX(double posX) {
        return (XTdeGeometry) set("geo:posX", posX);
    }

    public Double getPosY() {
        return getDouble("geo:posY");
    }

    public double getPosY(double defaultValue) {
        return getDouble("geo:posY", defaultValue);
    }

    public XTdeGeometry setPosY(double posY) {
        return (XTdeGeometry) set("geo:posY", posY);
    }

    public Double getPosZ() {
        return getDouble("geo:posZ");
    }

    public double getPosZ(double defaultValue) {
        return getDouble("geo:posZ", defaultValue);
    }

    public XTdeGeometry setPosZ(double posZ) {
        return (XTdeGeometry) set("geo:posZ", posZ);
    }

    public XTdeGeometry setPosition(double posX, double posY, double posZ) {
        return setPosX(posX).setPosY(posY).setPosZ(posZ);
    }

    public XTdeGeometry setEndPosition(double endX, double endY, double endZ) {
        return (XTdeGeometry) set("geo:endPosX", endX).set("geo:endPosY", endY).set("geo:endPosZ", endZ);
    }

    public Double getLength() {
        return getDouble("geo:length");
    }

    public double getLength(double defaultValue) {
        return getDouble("geo:length", defaultValue);
    }

    public XTdeGeometry setLength(double length) {
        return (XTdeGeometry) set("geo:length", length);
    }

    public Double getWidth() {
        return getDouble("geo:width");
    }

    public double getWidth(double defaultValue) {
        return getDouble("geo:width", defaultValue);
    }

    public XTdeGeometry setWidth(double width) {
        return (XTdeGeometry) set("geo:width", width);
    }

    public Double getHeight() {
        return getDouble("geo:height");
    }

    public double getHeight(double defaultValue) {
        return getDouble("geo:height", defaultValue);
    }

    public XTdeGeometry setHeight(double height) {
        return (XTdeGeometry) set("geo:height", height);
    }

    public XTdeGeometry setDimensions(double length, double width, double height) {
        return setLength(length).setWidth(width).setHeight(height);
    }

    public Double getRotation() {
        return getDouble("geo:rotation");
    }

    public double getRotation(double defaultValue) {
        return getDouble("geo:rotation", defaultValue);
    }

    public XTdeGeometry setRotation(double rotation) {
        return (XTdeGeometry) set("geo:rotation", rotation);
    }

    public int getLevel(int defaultValue) {
        return getInteger("geo:level", defaultValue);
    }

    public XTdeGeometry setLevel(int level) {
        return (XTdeGeometry) set("geo:level", level);
    }

    /** The rotation modulo 360 lies in [from, to). */
    public boolean isRotation(double from, double to) {
        double rotation = getRotation(0.0) % 360.0;
        if (rotation < 0) {
            rotation += 360.0;
        }
        return from <= rotation && rotation < to;
    }

    public boolean hasCompleteGeometry() {
        return hasAll("geo:posX", "geo:posY", "geo:length", "geo:width");
    }
}
