/*
 * Stand-in for the crosstalk framework (stubs/crosstalk), written from its callers in this
 * project. Not the real framework.
 */
package org.crosstalk.core.element.base;

import java.io.Serializable;

/**
 * A problem that an element reports while processing.
 */
public class ProcessingProblem implements Serializable {

    private static final long serialVersionUID = 1L;

    private final String severity;
    private final String message;
    private String processor;

    private ProcessingProblem(String severity, String message) {
        this.severity = severity;
        this.message = message;
    }

    public static ProcessingProblem warn(String message) {
        return new ProcessingProblem("WARN", message);
    }

    public ProcessingProblem setProcessor(String processor) {
        this.processor = processor;
        return this;
    }

    @Override
    public String toString() {
        return severity + " [" + processor + "] " + message;
    }
}
