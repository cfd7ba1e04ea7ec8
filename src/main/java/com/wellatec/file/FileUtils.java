/*
 * Writes or appends a string at a path, making parent folders first, and reports the outcome as a
 * boolean rather than throwing.
 */
package com.wellatec.file;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * File helpers for the log.
 */
public class FileUtils {

    /**
     * Writes text to the file at path, creating its missing parent folder.
     *
     * @param append true to add to the end, false to replace the content
     * @return false for a null path (no card mounted) or a failed write
     */
    public static boolean appendToFile(String path, String text, boolean append) {
        if (path == null) {
            return false;
        }
        File file = new File(path);
        File parent = file.getParentFile();
        // A path with no folder part has a null parent and skips this check. If mkdirs cannot
        // create a missing folder, the call ends before any writer opens.
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            return false;
        }
        try (FileWriter writer = new FileWriter(file, append)) {
            writer.write(text);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
