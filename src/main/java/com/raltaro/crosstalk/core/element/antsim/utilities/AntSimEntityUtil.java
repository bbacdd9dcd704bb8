package com.raltaro.crosstalk.core.element.antsim.utilities;

import com.ssn.simulation.core.Entity;
import com.ssn.simulation.utils.MathUtils;

import java.lang.reflect.Field;

import org.crosstalk.core.context.entity.decorations.XTdeGeometry;
import org.crosstalk.utility.geometry.Point3D;
import org.crosstalk.utility.java.reflection.BlackScryUtility;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AntSim Entity Helper Class.
 */
public class AntSimEntityUtil {
    private static final Logger logger = LoggerFactory.getLogger(AntSimEntityUtil.class);

    /**
     * Sets the mechanical name of the AntSimEntity.
     *
     * @param entity the entity
     * @param mechanicalName the mechanical name
     */
    public static void setMechanicalName(Entity entity, String mechanicalName) {
        invokeSetterMethodOnEntity(entity, "setMechanicalName", mechanicalName);
    }

    /**
     * Gets the mechanical name of the AntSimEntity.
     *
     * @param entity the entity
     * @return the mechanical name
     */
    public static String getMechanicalName(Entity entity) {
        return invokeGetterMethodOnEntity(entity, "getMechanicalName");
    }

    /**
     * Sets whether or not the AntSimEntity is an announcement point.
     *
     * @param entity the entity
     * @param isAnnouncementPoint the is announcement point
     */
    public static void setAnnouncementPoint(Entity entity, boolean isAnnouncementPoint) {
        invokeSetterMethodOnEntity(entity, "setAnnouncementPoint", isAnnouncementPoint);
    }

    /**
     * Sets the layer of the AntSimEntity.
     *
     * @param entity the entity
     * @param layer the layer
     */
    public static void setLayer(Entity entity, int layer) {
        invokeSetterMethodOnEntity(entity, "setLayer", layer);
    }

    /**
     * Set the host name on an Entity.
     *
     * @param entity the entity
     * @param overwrite whether or not to overwrite the existing host name
     */
    public static void setHostName(Entity entity, boolean overwrite) {
        // Only entities whose class has a hostName field are touched; otherwise the call does
        // nothing. Without overwrite, an existing non-null value is kept.
        final Field field = BlackScryUtility.findField(entity.getClass(), "hostName");
        if (field == null) {
            return;
        }

        final Object value = BlackScryUtility.getFieldValue(entity, field);
        if (overwrite || value == null) {
            BlackScryUtility.setFieldValue(entity, field, "");
        }
    }

    /**
     * Sets whether or not the AntSimEntity is a destination point.
     *
     * @param entity the entity
     * @param isDestinationPoint the is destination point
     */
    public static void setDestinationPoint(Entity entity, boolean isDestinationPoint) {
        // The first setter name is tried first. The second is called only when the first is
        // missing or throws, so an entity never gets both.
        boolean invocationSuccess = invokeSetterMethodOnEntity(entity, "setCompletionPointProcessed", isDestinationPoint);
        if (!invocationSuccess) {
            invokeSetterMethodOnEntity(entity, "setDestinationPointOutput", isDestinationPoint);
        }
    }

    /**
     * Checks if is destination point.
     *
     * @param entity the entity
     * @return true, if is destination point
     */
    public static boolean isDestinationPoint(Entity entity) {
        Boolean isDestinationPoint = invokeGetterMethodOnEntity(entity, "isDestinationPoint");
        if (isDestinationPoint == null) {
            isDestinationPoint = invokeGetterMethodOnEntity(entity, "isCompletionPointProcessed");
        }

        // A missing getter or a failed call yields null, which is reported as false.
        return isDestinationPoint != null ? isDestinationPoint.booleanValue() : false;
    }

    /**
     * Sets whether or not the AntSimEntity is an information point.
     *
     * @param entity the entity
     * @param isInformationPoint the is information point
     */
    public static void setInformationPoint(Entity entity, boolean isInformationPoint) {
        // Same fallback as for destination points: the second name is used only if the first one
        // fails.
        boolean invocationSuccess = invokeSetterMethodOnEntity(entity, "setInfoPointEntry", isInformationPoint);
        if (!invocationSuccess) {
            invokeSetterMethodOnEntity(entity, "setInfoPointInput", isInformationPoint);
        }
    }

    /**
     * Checks if is information point.
     *
     * @param entity the entity
     * @return true, if is information point
     */
    public static boolean isInformationPoint(Entity entity) {
        Boolean isInformationPoint = invokeGetterMethodOnEntity(entity, "isInfoPoint");
        if (isInformationPoint == null) {
            isInformationPoint = invokeGetterMethodOnEntity(entity, "isInfoPointEntry");
        }

        return isInformationPoint != null ? isInformationPoint.booleanValue() : false;
    }

    /**
     * Invoke a Setter method on an AntSim Entity with the given value.
     *
     * @param entity the entity
     * @param methodName the set method name
     * @param value the value
     * @return true, if successful
     */
    public static boolean invokeSetterMethodOnEntity(Entity entity, String methodName, Object value) {
        // Returns false both when the method is absent and when the call throws, so callers can
        // fall back to another method name.
        if (!BlackScryUtility.hasMethod(entity.getClass(), methodName)) {
            logger.warn("Method [{}] does not exist on entity class [{}]. Not setting value.", methodName, entity.getClass());
            return false;
        }

        try {
            BlackScryUtility.invokeMethod(entity, methodName, value);
            return true;

        } catch (Throwable t) {
            logger.warn("Unable to [" + methodName + "] of [" + entity.getId() + "] to [" + value + "].");
            return false;
        }
    }

    /**
     * Invoke a getter method.
     *
     * @param <T> Generic method call
     * @param entity the entity
     * @param methodName the get method name
     * @return the property value
     */
    public static <T> T invokeGetterMethodOnEntity(Entity entity, String methodName) {
        if (!BlackScryUtility.hasMethod(entity.getClass(), methodName)) {
            logger.warn("Method [{}] does not exist on entity class [{}]. Returning [null].", methodName, entity.getClass());
            return null;
        }

        try {
            Object value = BlackScryUtility.invokeMethod(entity, methodName);
            // The cast is unchecked. Because of generic erasure, a wrong type surfaces as a
            // ClassCastException at the caller's assignment, not here.
            return (T) value;

        } catch (Throwable t) {
            logger.warn("Unable to [" + methodName + "] of [" + entity.getId() + "].");
            return null;
        }
    }

    /**
     * This is a static utility method to calculate the center point of a geometry entity.
     *
     *  @param geoEntity entity from which the center should be calculated
     */
    public static Point3D calculateCenterPoint(XTdeGeometry geoEntity) {
        final double x, y;

        // The rotation picks which side of the position the center lies on, half the length away,
        // and the first matching range wins. Example: posX 10, posY 5, length 4 gives (12, 5) at
        // rotation 30 and (10, 3) at rotation 90. Anything outside the first three ranges falls to
        // +y.
        if (geoEntity.isRotation(0.0, 45.0) || geoEntity.isRotation(315.0, 360.0)) {
            x = geoEntity.getPosX() + (geoEntity.getLength() / 2.0);
            y = geoEntity.getPosY();

        } else if (geoEntity.isRotation(45.0, 135.0)) {
            x = geoEntity.getPosX();
            y = geoEntity.getPosY() - (geoEntity.getLength() / 2.0);

        } else if (geoEntity.asGeometry().isRotation(135.0, 225.0)) {
            x = geoEntity.getPosX() - (geoEntity.getLength() / 2.0);
            y = geoEntity.getPosY();

        } else {
            x = geoEntity.getPosX();
            y = geoEntity.getPosY() + (geoEntity.getLength() / 2.0);
        }

        return new Point3D(x, y, geoEntity.getPosZ());
    }

    /**
     * Derive a rotation from an AntSim Element.
     *
     * @param from the starting Element
     * @return the derived rotation
     */
    public static final double deriveRotation(Entity from) {
        // An output entity takes precedence; the description tag is read only when there is none.
        final Entity to = from.getOutputEntity(0);
        final String description = from.getDescription();

        if (to != null) {
            return getInterpolatedRotationBetween(to, from);

        } else if (description != null && !description.trim().isEmpty()) {
            // Only whole non-negative degrees match, e.g. "belt geo:rotation=90" gives 90.0. Any
            // other description gives 0.0.
            if (description.matches(".*geo:rotation=(\\d+).*")) {
                return Double.parseDouble(description.replaceFirst(".*geo:rotation=(\\d+).*", "$1"));
            } else {
                return 0.0;
            }

        } else {
            return 0.0;
        }
    }

    /**
     * Gets the interpolated rotation between two AntSim Elements.
     *
     * @param from the starting Element
     * @param to the ending Element
     * @return the new, interpolated rotation
     */
    public static final double getInterpolatedRotationBetween(Entity from, Entity to) {
        final double e1x = from.getInterpolatedPosx();
        final double e1y = from.getInterpolatedPosy();
        final double e2x = to.getInterpolatedPosx();
        final double e2y = to.getInterpolatedPosy();

        return MathUtils.anglePointToOrigin(e1x, e1y, e2x, e2y);
    }
}
