package app.http;

/** A GET request. */
public class HttpRequest extends BaseRequest {
    public HttpRequest(String url) {
        super(url, "GET");
    }
}
