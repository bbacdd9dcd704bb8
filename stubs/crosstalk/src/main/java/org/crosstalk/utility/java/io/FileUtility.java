/*
 * Stand-in for the crosstalk framework (stubs/crosstalk), written from its callers in this
 * project. Not the real framework.
 */
package org.crosstalk.utility.java.io;

import java.io.Closeable;
import java.io.FilenameFilter;
import java.io.IOException;

public class FileUtility {

    private FileUtility() {
    }

    /** Accepts names that match the regular expression as a whole. */
    public static FilenameFilter createFileNameFilter(String regex) {
        return (dir, name) -> name.matches(regex);
    }

    /** Closes each one that is not null; a failure to close is ignored. */
    public static void closeClosables(Closeable... closeables) {
        for (Closeable closeable : closeables) {
            try {
                if (closeable != null) {
                    closeable.close();
                }
            } catch (IOException e) {
                // ignored
            }
        }
    }
}
