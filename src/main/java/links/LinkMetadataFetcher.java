package links;

import android.app.Activity;
import android.net.Uri;

import com.dratazo.sdk.external.PSCException;
import com.dratazo.sdk.external.PSCViewer;

import org.json.JSONObject;

import java.util.Map;

/**
 * Looks up the link the app was opened with (the intent's data) and hands its metadata to the
 * callback: an empty object when there is no link or the lookup fails.
 */
public final class LinkMetadataFetcher {

    public interface Callback {
        void onFetched(JSONObject metadata);
    }

    public static LinkMetadataFetcher instance;

    public static synchronized LinkMetadataFetcher getInstance() {
        if (instance == null) {
            instance = new LinkMetadataFetcher();
        }
        return instance;
    }

    public void fetch(Activity activity, final Callback callback) {
        Uri link = activity.getIntent().getData();
        if (link == null) {
            callback.onFetched(new JSONObject());
            return;
        }
        PSCViewer.getInstance().getDataByLink(link.toString(), new PSCViewer.PSCLinkCompleteCallback() {
            @Override
            public void onComplete(Object data) {
                callback.onFetched(data instanceof Map ? new JSONObject((Map) data) : new JSONObject());
            }

            @Override
            public void onError(PSCException exception) {
                callback.onFetched(new JSONObject());
            }
        });
    }
}
