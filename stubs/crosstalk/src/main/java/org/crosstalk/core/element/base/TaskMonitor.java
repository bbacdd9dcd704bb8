/*
 * Stand-in for the crosstalk framework (stubs/crosstalk), written from its callers in this
 * project. Not the real framework.
 */
package org.crosstalk.core.element.base;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reports an element's progress; here it logs what it is told.
 */
public class TaskMonitor {

    private static final Logger logger = LoggerFactory.getLogger(TaskMonitor.class);

    public void setTaskStatus(String status) {
        logger.info("Task: {}", status);
    }

    public void setIsIndefinite(boolean indefinite) {
        logger.debug("Task indefinite: {}", indefinite);
    }

    public void logDone() {
        logger.info("Task done.");
    }
}
