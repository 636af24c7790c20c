/*
 * Wraps android.util.JsonWriter so report classes can write JSON without depending on it directly.
 * Each method returns this, so calls chain as name(...).value(...).
 */
package bugsnag;

import java.io.IOException;
import java.io.Writer;

/**
 * Writes report JSON through android.util.JsonWriter; Streamable objects write themselves.
 */
public final class JsonWriter {

    /**
     * Implemented by values that know how to write their own JSON into a report.
     */
    public interface Streamable {
        void toJson(JsonWriter writer) throws IOException;
    }

    private final android.util.JsonWriter out;

    public JsonWriter(Writer writer) {
        this.out = new android.util.JsonWriter(writer);
    }

    public JsonWriter beginObject() throws IOException {
        out.beginObject();
        return this;
    }

    public JsonWriter endObject() throws IOException {
        out.endObject();
        return this;
    }

    public JsonWriter name(String name) throws IOException {
        out.name(name);
        return this;
    }

    public JsonWriter value(String value) throws IOException {
        out.value(value);
        return this;
    }

    /**
     * Closing also closes the Writer passed in.
     */
    public void close() throws IOException {
        out.close();
    }
}
