// Stands in for the collaboration library (no registry serves it): only what this tree calls.
package org.netbeans.lib.collab.util;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Replacing a file safely: write a temporary file next to it, then rename it over the file.
 */
public class PlatformUtil {

    public static File getTempFile(File target) throws IOException {
        File dir = target.getAbsoluteFile().getParentFile();
        return File.createTempFile(target.getName(), ".tmp", dir);
    }

    /** Moves temp over target, replacing it; false when that fails. */
    public static boolean renameTempFile(File temp, File target) {
        try {
            Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
            return true;
        } catch (IOException e) {
            try {
                Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                return true;
            } catch (IOException e2) {
                return false;
            }
        }
    }
}
