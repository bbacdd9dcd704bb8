/*
 * Stand-in for the crosstalk framework (stubs/crosstalk), written from its callers in this
 * project. Not the real framework.
 */
package org.crosstalk.utility.logging;

import org.crosstalk.core.exception.XTProcessingException;
import org.slf4j.Logger;

public class LogUtil {

    private LogUtil() {
    }

    /** One line: the class and the message. */
    public static String shorten(Throwable t) {
        return t.getClass().getSimpleName() + ": " + t.getMessage();
    }

    public static XTProcessingException logAndCreateError(Logger logger, String message, Throwable t) {
        logger.error(message + " " + shorten(t), t);
        return new XTProcessingException(message, t);
    }
}
