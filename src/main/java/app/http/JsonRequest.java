package app.http;

/** A POST request whose body is JSON. */
public class JsonRequest extends BaseRequest {
    public JsonRequest(String url) {
        super(url, "POST");
    }
}
