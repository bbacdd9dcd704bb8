/*
 * Stand-in for the crosstalk framework (stubs/crosstalk), written from its callers in this
 * project. Not the real framework.
 */
package org.crosstalk.core.exception;

public class XTProcessingException extends Exception {

    private static final long serialVersionUID = 1L;

    public XTProcessingException(String message) {
        super(message);
    }

    public XTProcessingException(String message, Throwable cause) {
        super(message, cause);
    }
}
