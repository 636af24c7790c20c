/*
 * Holds a user's id, email and name and writes them as one JSON object with these three keys, in
 * this order.
 */
package bugsnag;

import java.io.IOException;

public final class User implements JsonWriter.Streamable {

    public String id;
    public String email;
    public String name;

    @Override
    public final void toJson(JsonWriter writer) throws IOException {
        writer.beginObject();
        writer.name("id");
        writer.value(id);
        writer.name("email");
        writer.value(email);
        writer.name("name");
        writer.value(name);
        writer.endObject();
    }
}
