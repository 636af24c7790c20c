package app.http;

import com.koushikdutta.async.http.AsyncHttpClient;
import com.koushikdutta.async.http.AsyncHttpRequest;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

/** The HTTP settings (TLS for old devices) and the download of a response into a file. */
public final class ConfigHolder {
    private static ConfigHolder instance;
    public final SslSettings sslSettings = new SslSettings();

    public static final class SslSettings {
        public TrustManager[] trustManagers;
        public SSLContext sslContext;
    }

    /** Told the error, the response (an HttpResponse) and the body text. */
    public abstract static class RequestCallback extends HttpClient.StringCallback {
        public abstract void onResponse(Exception error, Object response, Object body);

        @Override
        public final void onCompleted(Exception error, Object response, Object body) {
            onResponse(error, response, body);
        }
    }

    public static synchronized ConfigHolder getInstance() {
        if (instance == null) {
            instance = new ConfigHolder();
        }
        return instance;
    }

    public void download(AsyncHttpRequest request, String filePath, AsyncHttpClient.FileCallback callback) {
        HttpClient.client().executeFile(HttpClient.prepare(request), filePath, callback);
    }
}
