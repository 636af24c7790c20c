/*
 * Writes each uncaught error as its own JSON file in the cache, holding the API key, error class,
 * message, stack trace and user, for ErrorStoreTask to read. Without a usable directory, write
 * does nothing.
 */
package bugsnag;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Keeps reports of uncaught errors as JSON files until ErrorStoreTask delivers them.
 */
public final class ErrorStore {
    public final Configuration2 configuration;
    // Null when the cache directory cannot be created.
    public final File storeDirectory;

    public ErrorStore(Configuration2 configuration, Context context) {
        this.configuration = configuration;
        File directory = new File(context.getCacheDir(), "bugsnag-errors");
        // An existing directory is reused; if it is missing and cannot be made, the store stays
        // disabled.
        this.storeDirectory = directory.isDirectory() || directory.mkdirs() ? directory : null;
    }

    public void write(Throwable error, User user) {
        if (storeDirectory == null) {
            return;
        }
        try {
            // The millisecond prefix plus the random part createTempFile adds keeps two reports
            // made in the same millisecond apart.
            File file = File.createTempFile(System.currentTimeMillis() + "_", ".json", storeDirectory);
            JsonWriter writer = new JsonWriter(new FileWriter(file));
            try {
                writer.beginObject();
                writer.name("apiKey").value(configuration.apiKey);
                writer.name("errorClass").value(error.getClass().getName());
                writer.name("message").value(error.getMessage());
                writer.name("stacktrace").value(Log.getStackTraceString(error));
                writer.name("user");
                user.toJson(writer);
                writer.endObject();
            } finally {
                // Closed in finally so the file handle is freed even when writing a field fails.
                writer.close();
            }
        } catch (IOException e) {
            // Failures are only logged, so storing a report never throws out of the crash path.
            Log.w("Bugsnag", "Could not store the error report", e);
        }
    }
}
