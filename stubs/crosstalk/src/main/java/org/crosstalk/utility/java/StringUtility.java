/*
 * Stand-in for the crosstalk framework (stubs/crosstalk), written from its callers in this
 * project. Not the real framework.
 */
package org.crosstalk.utility.java;

import org.crosstalk.utility.logging.LogUtil;

public class StringUtility {

    private StringUtility() {
    }

    public static boolean isNullOrEmpty(String text) {
        return text == null || text.isEmpty();
    }

    public static String shorten(Throwable t) {
        return LogUtil.shorten(t);
    }
}
