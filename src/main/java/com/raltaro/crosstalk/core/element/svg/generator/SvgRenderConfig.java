package com.raltaro.crosstalk.core.element.svg.generator;

import org.crosstalk.core.context.entity.decorations.XTdeGeometry;

/**
 * Maps model coordinates to SVG pixels: subtract the offset, then multiply by the scale.
 */
public class SvgRenderConfig {
	private final double scale;
	private final double offsetX;
	private final double offsetY;

	public SvgRenderConfig(double scale, double offsetX, double offsetY) {
		super();
		this.scale = scale;
		this.offsetX = offsetX;
		this.offsetY = offsetY;
	}

	public double getScale() {
		return scale;
	}

	public double getOffsetX() {
		return offsetX;
	}

	public double getOffsetY() {
		return offsetY;
	}

	/**
	 * The cast truncates toward zero, e.g. scale 0.1 gives 123 for 1239 and -1 for -15.
	 */
	public int scale(double value) {
		return (int) (getScale() * value);
	}

	public int getPosX(XTdeGeometry geoEntity) {
		return scale(geoEntity.getPosX(0D) - getOffsetX());
	}

	public int getPosXEnd(XTdeGeometry geoEntity) {
		return getPosX(geoEntity, geoEntity.getLength(0D));
	}

	public int getPosX(XTdeGeometry geoEntity, double length) {
		return getPosX(geoEntity, 0D, length);
	}

	public int getPosX(XTdeGeometry geoEntity, double rotationOffset, double length) {
		return getPosX(geoEntity.getPosX(0D), geoEntity.getRotation(0D) + rotationOffset, length);
	}

	/**
	 * Rotation is in degrees. With length 100, rotation 0 adds 100 and rotation 90 adds about 0.
	 */
	public int getPosX(double startX, double rotation, double length) {
		double adjustment = length * Math.cos(Math.toRadians(rotation));
		return scale(startX - getOffsetX() + adjustment);
	}

	public int getPosY(XTdeGeometry geoEntity) {
		return scale(geoEntity.getPosY(0D) - getOffsetY());
	}

	public int getPosYEnd(XTdeGeometry geoEntity) {
		return getPosY(geoEntity, geoEntity.getLength(0D));
	}

	/**
	 * Return the scaled position of the end of the element, calculation with
	 * the given length instead of the entity length.
	 *
	 * @param geoEntity	The geometry entity to compute position Y.
	 * @param length	The length to use in calculation.
	 * @return			The scaled position of the end of the element.
	 */
	public int getPosY(XTdeGeometry geoEntity, double length) {
		return getPosY(geoEntity, 0D, length);
	}

	public int getPosY(XTdeGeometry geoEntity, double rotationOffset, double length) {
		return getPosY(geoEntity.getPosY(0D), geoEntity.getRotation(0D) + rotationOffset, length);
	}

	/**
	 * The sine is subtracted, so at rotation 90 the end lies above the start: startY 500, length
	 * 100, offset 0 and scale 1 give 400.
	 */
	public int getPosY(double startY, double rotation, double length) {
		double adjustment = length * Math.sin(Math.toRadians(rotation));
		return scale(startY - getOffsetY() - adjustment);
	}

}
