package app.http;

/** A GET request, as the data-provider schema sync names it. */
public class HttpGetRequest extends HttpRequest {
    public HttpGetRequest(String url) {
        super(url);
    }
}
