/*
 * Sends requests through the shared AndroidAsync client. client applies ConfigHolder's TLS context
 * when one is set. prepare copies a BaseRequest's JSON body and timeout onto the request. send
 * wraps the library's response in HttpResponse for the app's own StringCallback.
 */
package app.http;

import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpRequest;
import com.koushikdutta.async.http.AsyncHttpResponse;

import javax.net.ssl.SSLContext;

/** Sends the app's requests with AndroidAsync. */
public final class HttpClient {

    /** Told the error, the response (an HttpResponse, null on error) and the body text. */
    public abstract static class StringCallback {
        public abstract void onCompleted(Exception error, Object response, Object body);
    }

    public static AsyncHttpClient client() {
        // The default client is shared across the process, so SSL settings put on it here also
        // apply to every other user of that instance.
        AsyncHttpClient client = AsyncHttpClient.getDefaultInstance();
        ConfigHolder.SslSettings ssl = ConfigHolder.getInstance().sslSettings;
        SSLContext sslContext = ssl.sslContext;
        // Without a context, the client's SSL middleware is left as it was.
        if (sslContext != null) {
            client.getSSLSocketMiddleware().setSSLContext(sslContext);
            client.getSSLSocketMiddleware().setTrustManagers(ssl.trustManagers);
        }
        return client;
    }

    public static AsyncHttpRequest prepare(AsyncHttpRequest request) {
        if (request instanceof BaseRequest) {
            BaseRequest base = (BaseRequest) request;
            if (base.body != null) {
                request.setBody(base.body);
            }
            // A timeout of zero or less keeps the library's default.
            if (base.timeout > 0) {
                request.setTimeout(base.timeout);
            }
        }
        return request;
    }

    public static void send(AsyncHttpRequest request, AsyncHttpClient.StringCallback callback) {
        client().executeString(prepare(request), callback);
    }

    public static void send(AsyncHttpRequest request, final StringCallback callback) {
        send(request, new AsyncHttpClient.StringCallback() {
            @Override
            public void onCompleted(Exception error, AsyncHttpResponse response, String body) {
                // A failed request may have no response; the wrapper is then null rather than
                // wrapping null.
                callback.onCompleted(error, response != null ? new HttpResponse(response) : null, body);
            }
        });
    }
}
