/*
 * Wraps an AndroidAsync response; code and getStatusCode both return the same HTTP status number.
 */
package app.http;

import com.koushikdutta.async.http.AsyncHttpResponse;

/** The status and headers of a response. */
public class HttpResponse {
    public final AsyncHttpResponse response;

    public HttpResponse(AsyncHttpResponse response) {
        this.response = response;
    }

    public int code() {
        return response.code();
    }

    public int getStatusCode() {
        return response.code();
    }
}
