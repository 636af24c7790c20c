/*
 * A JSON object request body, sent as AndroidAsync's JSONObjectBody.
 */
package app.http;

import com.koushikdutta.async.http.body.JSONObjectBody;

import org.json.JSONObject;

public class JsonBody extends JSONObjectBody {
    public JsonBody(JSONObject json) {
        super(json);
    }
}
