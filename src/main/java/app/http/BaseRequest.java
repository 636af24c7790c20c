package app.http;

import android.net.Uri;

import com.koushikdutta.async.http.AsyncHttpRequest;

/** A request of the app: its JSON body and timeout (ms) are applied when it is sent. */
public class BaseRequest extends AsyncHttpRequest {
    public JsonBody body;
    public int timeout;

    public BaseRequest(String url, String method) {
        super(Uri.parse(url), method);
    }
}
