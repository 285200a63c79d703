// Stands in for the collaboration library (no registry serves it): only what this tree calls.
package org.netbeans.lib.collab.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Whole-file reads and writes.
 */
public class FileUtility {

    /** The file's bytes, or null when there is no such file. */
    public static byte[] readByte(String path) throws IOException {
        File f = new File(path);
        return f.exists() ? Files.readAllBytes(f.toPath()) : null;
    }

    public static void writeByte(String path, byte[] data, boolean append) throws IOException {
        try (FileOutputStream out = new FileOutputStream(path, append)) {
            out.write(data);
        }
    }
}
