package app.storage;

import android.util.Log;

import reporting.ErrorReporter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Objects;

import app.util.AssetFiles;
import app.util.FileResources;
import app.util.Threads;

import fileio.FileUtils;
import fileio.StreamUtils;

import jsoncore.JsonFeatures;
import jsoncore.ParserConfig;

import jsonmapper.JsonEngine;

/**
 * Keeps each key in its own file, named ".__psc_" plus the key, in the app's files directory,
 * serialized by JsonEngine.
 */
public final class LocalStorage {
    public static LocalStorage instance;
    public JsonEngine serializer;

    public LocalStorage() {
        JsonEngine engine = new JsonEngine(null, null, null);
        // Keep the output target open after writing
        JsonFeatures.JsonParserFeature feature = JsonFeatures.JsonParserFeature.AUTO_CLOSE_TARGET;
        ParserConfig config = engine.config;
        int flags = config.featureFlags;
        // Clears only that feature's bit and keeps the others. Flags 0b0111 with mask 0b0010
        // become 0b0101.
        config.featureFlags = ~feature.mask & flags;
        this.serializer = engine;
    }

    public static LocalStorage getInstance() {
        if (instance == null) {
            instance = new LocalStorage();
        }

        return instance;
    }

    /**
     * Returns null for a null or missing file, and also when reading or deserializing throws.
     */
    public final Object readFile(File file, Class clazz) {
        try {
            if (file != null && file.exists()) {
                int size = FileUtils.bufferSize;
                FileInputStream inputStream = null;
                byte[] data;

                try {
                    inputStream = FileUtils.openInputStream(file);
                    // Reads exactly file.length() bytes.
                    data = StreamUtils.toByteArray(inputStream, file.length());
                } finally {
                    // Runs even when opening fails, in which case the stream is still null.
                    StreamUtils.closeQuietly(inputStream);
                }

                return this.serializer.fromBytes(data, clazz);
            }
        } catch (Exception e) {
            // The exception ends here, and the method returns null.
            Objects.requireNonNull(ErrorReporter.current());
        }

        return null;
    }

    public final Object load(String key, Class clazz) {
        String filePath = FileResources.getFilesDirPath();
        filePath = filePath + File.separator + ".__psc_" + key;
        File file = new File(filePath);
        return readFile(file, clazz);
    }

    /**
     * Reverses load's naming, so ".__psc_abc" gives "abc" and names without the prefix give null.
     * replace strips every occurrence: ".__psc_a.__psc_b" gives "ab".
     */
    public final String keyFromFile(File file) {
        if (file != null) {
            String name = file.getName();
            if (name.startsWith(".__psc_")) {
                name = name.replace(".__psc_", "");
                return name;
            }
        }

        return null;
    }

    /**
     * The work is handed to Threads.runOnSinglePool. A null value deletes the key's file instead
     * of writing one.
     */
    public final void save(final String key, final Object value) {
        Threads.runOnSinglePool(new Runnable() {
            @Override
            public final void run() {
                try {
                    String filePath = FileResources.getFilesDirPath();
                    filePath = filePath + File.separator + ".__psc_" + key;
                    if (value != null) {
                        byte[] data = serializer.toBytes(value);
                        Objects.requireNonNull(AssetFiles.instance);
                        try {
                            // Replaces any earlier content. An IOException is only logged, and
                            // other exceptions go to the outer catch.
                            OutputStream stream = new FileOutputStream(new File(filePath));
                            stream.write(data);
                            stream.flush();
                            stream.close();
                        } catch (IOException e) {
                            Log.e("Storage", "Failed create file", e);
                        }
                    } else {
                        Objects.requireNonNull(AssetFiles.instance);
                        new File(filePath).delete();
                    }
                } catch (Exception e) {
                    Objects.requireNonNull(ErrorReporter.current());
                }
            }
        });
    }
}
