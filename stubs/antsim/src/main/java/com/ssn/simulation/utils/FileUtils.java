/*
 * Stand-in for the simulation program (stubs/antsim): a plain replacement that lets the
 * project's AntSim collector run, written from its callers. Not the real program.
 */
package com.ssn.simulation.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import com.ssn.simulation.core.Core;

/**
 * Saves and loads a core by Java serialization.
 */
public class FileUtils {

    public static final String VERSION = "1.0.000";

    private FileUtils() {
    }

    public static String getVersion() {
        return VERSION;
    }

    public static Core load(String path) throws IOException, ClassNotFoundException {
        try (ObjectInputStream in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(path)))) {
            return (Core) in.readObject();
        }
    }

    public static void saveToBinary(Core core, String path) throws IOException {
        try (ObjectOutputStream out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(path)))) {
            out.writeObject(core);
        }
    }
}
