/*
 * apply writes the given bytes to the file fixed at construction, replacing any content, and
 * returns that same file.
 */
package save;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.function.Function;

/**
 * Writes a captured JPEG to its file.
 */
public final class PhotoFileWriter implements Function<byte[], File> {
    private final File file;

    public PhotoFileWriter(File file) {
        this.file = file;
    }

    @Override
    public final File apply(byte[] jpeg) {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(jpeg);
        } catch (IOException e) {
            // Function.apply cannot throw a checked exception, so write failures, including a
            // folder that mkdirs could not create, surface unchecked.
            throw new UncheckedIOException(e);
        }
        return file;
    }
}
