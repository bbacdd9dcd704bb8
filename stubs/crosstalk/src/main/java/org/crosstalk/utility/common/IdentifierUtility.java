/*
 * Stand-in for the crosstalk framework (stubs/crosstalk), written from its callers in this
 * project. Not the real framework.
 */
package org.crosstalk.utility.common;

import java.util.UUID;

public class IdentifierUtility {

    private IdentifierUtility() {
    }

    /** A new unique id on each call. */
    public static String generateRandomIdentifier() {
        return UUID.randomUUID().toString();
    }
}
