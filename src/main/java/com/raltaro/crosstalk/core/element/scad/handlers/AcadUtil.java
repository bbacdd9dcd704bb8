package com.raltaro.crosstalk.core.element.scad.handlers;

public class AcadUtil {

    public enum RotationType {
        AUTO,
        DEGREES,
        RADIANS
    }

    /**
     * AUTO reads a value containing a decimal point as radians and a whole number as degrees. For
     * example, "3.14159" gives 179 after truncation and "-90" gives 270.
     */
    public static int convertToDegrees(RotationType rotationType, String srcString) {
        String degreeString = srcString.replace(',', '.');
        double rotation = Double.parseDouble(degreeString);
        if (rotationType == RotationType.DEGREES) {
            //
            // No conversion needed...
            //
        }
        else if ((rotationType == RotationType.RADIANS) || (degreeString.indexOf('.') != -1)) {
            //
            // Convert the input from radians into degrees...
            //
            rotation = Math.toDegrees(rotation);
        }
        //
        // Ensure that the value is within the range 0 ..< 360...
        //
        int rotationInt = (int)rotation % 360;
        while (rotationInt < 0) {
            rotationInt += 360;
        }
        return rotationInt;
    }
}
