/*
 * Stand-in for the crosstalk framework (stubs/crosstalk), written from its callers in this
 * project. Not the real framework.
 */
package org.crosstalk.core.registry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The host's logging set-up. Here logging is slf4j-simple's, so a refresh only logs that it ran.
 */
public class LoggingRegistry {

    private static final Logger logger = LoggerFactory.getLogger(LoggingRegistry.class);

    private static final LoggingRegistry INSTANCE = new LoggingRegistry();

    public static LoggingRegistry getInstance() {
        return INSTANCE;
    }

    public void refreshManagedAppenders() {
        logger.debug("Refreshing managed appenders.");
    }

    public void refreshLoggingContext() {
        logger.debug("Refreshing logging context.");
    }
}
