/*
 * File helpers: delete removes a file or a whole folder tree depth-first, and copy writes one file
 * into another through StreamUtils, creating the destination's folders first.
 */
package app.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** File helpers. */
public final class FileUtils {
    public static final int bufferSize = 8192;

    public static FileInputStream openInputStream(File file) throws IOException {
        return new FileInputStream(file);
    }

    /** Deletes a file, or a folder with everything inside it. */
    public static boolean delete(File file) {
        return deleteRecursive(file);
    }

    public static boolean deleteRecursive(File file) {
        // listFiles gives null for a plain file or an unreadable folder, so the recursion stops
        // there.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                // Each child's result is ignored; a child that remains makes the final delete of
                // its folder return false.
                deleteRecursive(child);
            }
        }
        return file.delete();
    }

    public static void copy(File source, File destination) throws IOException {
        File parent = destination.getParentFile();
        if (parent != null) {
            parent.mkdirs();
        }
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(destination)) {
            StreamUtils.copy(in, out);
        }
    }
}
