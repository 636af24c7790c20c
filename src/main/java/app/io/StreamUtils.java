/*
 * Stream helpers built on one copy loop, which moves 8192-byte chunks until end of stream and
 * counts the bytes.
 */
package app.io;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/** Stream helpers. */
public final class StreamUtils {

    /**
     * Neither stream is closed here; the caller owns both.
     */
    public static long copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[FileUtils.bufferSize];
        long total = 0;
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
            total += read;
        }
        return total;
    }

    /** Reads the stream to its end; size is the expected length. */
    public static byte[] toByteArray(InputStream in, long size) throws IOException {
        // The expected size only presizes the buffer, clamped to 0..Integer.MAX_VALUE. A wrong
        // size costs buffer growth, not data.
        ByteArrayOutputStream out = new ByteArrayOutputStream((int) Math.max(0, Math.min(size, Integer.MAX_VALUE)));
        copy(in, out);
        return out.toByteArray();
    }

    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                // nothing more to release
            }
        }
    }
}
