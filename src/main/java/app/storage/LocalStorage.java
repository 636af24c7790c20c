/*
 * Persists objects as JSON files named with a .__psc_ prefix in the app's files directory, using
 * one shared Jackson ObjectMapper. load maps a key to its file and reads it through readFile,
 * keyFromFile does the reverse mapping, and save writes or deletes that file inside a task given
 * to Threads.runOnSinglePool. Read and write failures are swallowed, so callers get null on read
 * and no signal on write.
 */
package app.storage;

import android.util.Log;

import app.reporting.ErrorReporter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Objects;

import app.util.AssetFiles;
import app.util.FileResources;
import app.util.Threads;

import app.io.FileUtils;
import app.io.StreamUtils;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.databind.ObjectMapper;

public final class LocalStorage {
    public static LocalStorage instance;
    public ObjectMapper serializer;

    public LocalStorage() {
        ObjectMapper engine = new ObjectMapper();
        // Keep the output target open after writing
        engine.getFactory().disable(JsonGenerator.Feature.AUTO_CLOSE_TARGET);
        this.serializer = engine;
    }

    public static LocalStorage getInstance() {
        if (instance == null) {
            instance = new LocalStorage();
        }

        return instance;
    }

    /**
     * Returns null when the file is null or missing, or when reading or parsing throws; otherwise
     * the whole file, read up to its length, is parsed into clazz.
     */
    public final Object readFile(File file, Class clazz) {
        try {
            if (file != null && file.exists()) {
                int size = FileUtils.bufferSize;
                FileInputStream inputStream = null;
                byte[] data;

                try {
                    inputStream = FileUtils.openInputStream(file);
                    data = StreamUtils.toByteArray(inputStream, file.length());
                } finally {
                    // Closed before parsing, since readValue works on bytes already held in
                    // memory.
                    StreamUtils.closeQuietly(inputStream);
                }

                return this.serializer.readValue(data, clazz);
            }
        } catch (Exception e) {
            Objects.requireNonNull(ErrorReporter.current());
        }

        return null;
    }

    public final Object load(String key, Class clazz) {
        String filePath = FileResources.getFilesDirPath();
        // Example: key user gives <filesDir>/.__psc_user; save builds the same path, so both must
        // agree on the prefix.
        filePath = filePath + File.separator + ".__psc_" + key;
        File file = new File(filePath);
        return readFile(file, clazz);
    }

    public final String keyFromFile(File file) {
        if (file != null) {
            String name = file.getName();
            // Names without the prefix give null; replace strips every occurrence, so
            // .__psc_a.__psc_b gives ab.
            if (name.startsWith(".__psc_")) {
                name = name.replace(".__psc_", "");
                return name;
            }
        }

        return null;
    }

    /**
     * A null value deletes the stored file instead of writing one; file IO errors are logged under
     * the Storage tag and any other exception is swallowed.
     */
    public final void save(final String key, final Object value) {
        Threads.runOnSinglePool(new Runnable() {
            @Override
            public final void run() {
                try {
                    String filePath = FileResources.getFilesDirPath();
                    filePath = filePath + File.separator + ".__psc_" + key;
                    if (value != null) {
                        byte[] data = serializer.writeValueAsBytes(value);
                        Objects.requireNonNull(AssetFiles.fileCache);
                        try {
                            OutputStream stream = new FileOutputStream(new File(filePath));
                            try {
                                stream.write(data);
                                stream.flush();
                            } finally {
                                // Closed in finally, so the stream is released even if write or
                                // flush throws.
                                stream.close();
                            }
                        } catch (IOException e) {
                            Log.e("Storage", "Failed create file", e);
                        }
                    } else {
                        Objects.requireNonNull(AssetFiles.fileCache);
                        new File(filePath).delete();
                    }
                } catch (Exception e) {
                    Objects.requireNonNull(ErrorReporter.current());
                }
            }
        });
    }
}
