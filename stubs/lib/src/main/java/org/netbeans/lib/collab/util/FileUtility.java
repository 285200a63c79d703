// Stands in for the collaboration library (no registry serves it): only what this tree calls.
package org.netbeans.lib.collab.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;

/**
 * Whole-file reads and writes; a failure is thrown as an UncheckedIOException.
 */
public class FileUtility {

    /** The file's bytes, or null when there is no such file. */
    public static byte[] readByte(String path) {
        File f = new File(path);
        try {
            return f.exists() ? Files.readAllBytes(f.toPath()) : null;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Writes data (none when null) to the file, replacing or appending to its content. */
    public static void writeByte(String path, byte[] data, boolean append) {
        try (FileOutputStream out = new FileOutputStream(path, append)) {
            if (data != null) out.write(data);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
