package com.raltaro.crosstalk.core.element.antsim.utilities;

import com.ssn.simulation.core.Core;
import com.ssn.simulation.start.SimulationApplication;

import java.lang.reflect.Method;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.crosstalk.core.registry.LoggingRegistry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AntSimUtil {
    private static final Logger logger = LoggerFactory.getLogger(AntSimUtil.class);

    /**
     * Searched in this order; the first class with a matching public method wins.
     */
    public static final String[] ANTSIM_UTIL_CLASSES = { "com.ssn.simulation.utils.CoreUtils",
                                                            "com.ssn.simulation.utils.FileUtils",
                                                            "com.ssn.simulation.utils.PersistenceUtils",
                                                            "com.ssn.simulation.core.Core" };

    /**
     * Find utility method.
     *
     * @param methodName the method name
     * @param params the params
     * @return the method
     */
    protected static Method findUtilityMethod(String methodName, Class<?>... params) {
        // A missing class or method is logged and the next class is tried. The lookup throws only
        // when every class fails.
        for (String utilClassName : ANTSIM_UTIL_CLASSES) {
            try {
                Class<?> utilClass = Class.forName(utilClassName);

                if (utilClass == null) {
                    continue;
                }

                return utilClass.getMethod(methodName, params);

            } catch(Exception e) {
                logger.info("Method [" + methodName + "] not found in [" + utilClassName + "].");
            }
        }

        throw new RuntimeException("Unable to find [" + methodName + "] in AntSim utility classes.");
    }

    /**
     * Get the version of the current AntSim SDK.
     * @return the version string of format "major.minor.build"
     */
    public static String getVersion() {
        // Returned when neither the utility method nor the jar manifest yields a version.
        String antsimVersion = "0.0.000";

        try {
            Method versionMethod = findUtilityMethod("getVersion");
            antsimVersion = (String) versionMethod.invoke(null); // static method

        } catch(Exception e) {
            logger.info("Unable to retrieve version number from AntSim's FileUtils.  Looking in JarFile Manifest.");
            try {
                String antsimClassPath = SimulationApplication.class.getResource("SimulationApplication.class").getPath();
                // The resource path looks like file:/dir/app.jar!/pkg/SimulationApplication.class.
                // Skipping the five-character "file:" prefix and cutting at "!" leaves
                // /dir/app.jar.
                String antsimJarPath = antsimClassPath.substring(5, antsimClassPath.lastIndexOf("!"));
                Manifest antsimJarManifest;
                try (JarFile antsimJar = new JarFile(antsimJarPath)) {
                    antsimJarManifest = antsimJar.getManifest();
                    antsimVersion = antsimJarManifest.getMainAttributes().getValue("Version");
                }

            } catch(Exception e2) {
                logger.info("Unable to retrieve version number from AntSim JarFile Manifest.  Returning 0.0.000");
            }
        }

        return antsimVersion;
    }

    /**
     * Get's the AntSim major version number.
     * @return the int value of the version's major number
     */
    public static int getVersionMajorNumber() {
        // Each call looks the version up again. "3.1.045" gives major 3, minor 1 and build 45. A
        // version with fewer than three dot-separated parts throws here or in the siblings.
        return Integer.parseInt(getVersion().split("\\.")[0]);
    }

    /**
     * Get's the AntSim minor version number.
     * @return the int value of the version's minor number
     */
    public static int getVersionMinorNumber() {
        return Integer.parseInt(getVersion().split("\\.")[1]);
    }

    /**
     * Get's the AntSim build number.
     * @return the int value of the version's build number
     */
    public static int getVersionBuildNumber() {
        return Integer.parseInt(getVersion().split("\\.")[2]);
    }

    /**
     * Check if the current AntSim version is the specified version.
     * @param majorNumber the target major
     * @param minorNumber the target minor
     * @param buildNumber the target build
     * @return if the current AntSim version is the specified version
     */
    public static boolean versionIs(int majorNumber, int minorNumber, int buildNumber) {
        return majorNumber == getVersionMajorNumber() &&
               minorNumber == getVersionMinorNumber() &&
               buildNumber == getVersionBuildNumber();
    }

    /**
     * Check if the current AntSim version is before the specified version.
     * @param majorNumber the target major
     * @param minorNumber the target minor
     * @param buildNumber the target build
     * @return if the current AntSim version is before the specified version
     */
    public static boolean versionIsBefore(int majorNumber, int minorNumber, int buildNumber) {
        // Compares major, then minor, then build. Example: current 2.5.100 is before 2.6.0, but
        // not before 2.5.100, since equal versions are neither before nor after.
        if (getVersionMajorNumber() <  majorNumber) {
            return true;

        } else if (getVersionMajorNumber() == majorNumber) {

            if (getVersionMinorNumber() < minorNumber) {
                return true;

            } else if (getVersionMinorNumber() == minorNumber) {
                if (getVersionBuildNumber() < buildNumber) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Check if the current AntSim version is after the specified version.
     * @param majorNumber the target major
     * @param minorNumber the target minor
     * @param buildNumber the target build
     * @return if the current AntSim version is after the specified version
     */
    public static boolean versionIsAfter(int majorNumber, int minorNumber, int buildNumber) {
        if (getVersionMajorNumber() > majorNumber) {
            return true;

        } else if (getVersionMajorNumber() == majorNumber) {

            if (getVersionMinorNumber() > minorNumber) {
                return true;

            } else if (getVersionMinorNumber() == minorNumber) {
                if (getVersionBuildNumber() > buildNumber) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Loads the binary serialized Core into memory.
     * @param antSimDataFilePath the path of the binary representation of the Core
     */
    public static Core loadCore(String antSimDataFilePath) {
        try {
            logger.info("Loading Core from [{}].", antSimDataFilePath);

            Method loadMethod = null;
            try {
                // Falls back to loadFromBinary(String) when no utility class offers load(String).
                loadMethod = findUtilityMethod("load", String.class);
            } catch(Throwable t) {
                loadMethod = findUtilityMethod("loadFromBinary", String.class);
            }

            // Managed appenders are refreshed before Core.init() and the logging context after it;
            // keep init between the two refreshes.
            LoggingRegistry loggingRegistry = LoggingRegistry.getInstance();
            loggingRegistry.refreshManagedAppenders();

            Core.init();

            loggingRegistry.refreshLoggingContext();

            Core core = (Core) loadMethod.invoke(null, antSimDataFilePath); // static method

            // A loaded core without a mutex gets a fresh one before reset().
            if (core.getMutex() == null) {
                core.setMutex(new Object());
            }
            core.reset();

            return core;

        } catch(Exception e) {
            logger.error("Unable to load AntSim Core.", e);
            // The full stack trace is only in the log; the rethrown exception carries just the
            // message.
            throw new RuntimeException("Unable to load AntSimCore. " + e.getLocalizedMessage());
        }
    }

    /**
     * Stores the currently scoped Core into a binary serialization.
     * @param core the AntSim Core to persist
     * @param antSimDataFilePath the path to store the binary representation of the data
     */
    public static void saveCore(Core core, String antSimDataFilePath) {
        try {
            logger.info("Saving Core [{}] to [{}].", core, antSimDataFilePath);

            Method saveBinaryMethod = findUtilityMethod("saveToBinary", Core.class, String.class);

            // The caller's core is reset before it is written, so saving changes its state.
            core.reset();
            saveBinaryMethod.invoke(null, core, antSimDataFilePath); // static method

        } catch(Exception e) {
            logger.error("Unable to store AntSim Core.", e);
            throw new RuntimeException("Unable to store AntSimCore. " + e.getLocalizedMessage());
        }
    }
}
