/*
 * Forwards analytics calls to a Mixpanel instance built from the "code" entry of the constructor's
 * map, and is a no-op while that instance is null. A changed referrer URL is registered at once as
 * super properties, so it is attached to later tracked events rather than sent as an event of its
 * own. Events and screen views are tracked with JSON objects as properties.
 */
package app.analytics;

import android.content.Context;
import android.net.Uri;

import app.reporting.ErrorReporter;

import com.mixpanel.android.mpmetrics.MixpanelAPI;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public final class JsonTracker implements Tracker {
    public MixpanelAPI tracker = null;
    public String referrerUrl = null;

    public JsonTracker(Context context, HashMap map) {
        // The "code" value must be a String and is used as the Mixpanel token; with no entry the
        // tracker stays null.
        String accountNum = (String) map.get("code");
        if (accountNum != null) {
            this.tracker = MixpanelAPI.getInstance(context, accountNum);
        }
    }

    @Override // app.analytics.Tracker
    public final void resume() {
    }

    @Override // app.analytics.Tracker
    public final void setReferrerUrl(String referrerUrl) {
        String campaignValue;
        // Super properties are registered only on a URL change with a tracker present, but
        // referrerUrl is updated either way. A null argument fails at equals.
        if (!referrerUrl.equals(this.referrerUrl) && this.tracker != null) {
            JSONObject params = new JSONObject();
            try {
                try {
                    // Any exception while normalizing or encoding falls back to the raw URL's last
                    // path segment, or null if it has none.
                    campaignValue = URLEncoder.encode(ErrorReporter.normalizeUrl(referrerUrl), "UTF-8");
                } catch (Exception e) {
                    Objects.requireNonNull(ErrorReporter.getInstance());
                    campaignValue = null;
                    String url = referrerUrl;
                    if (url != null) {
                        Uri uri = Uri.parse(url);
                        if (uri != null) {
                            campaignValue = uri.getLastPathSegment();
                        }
                    }
                }
                params.put("utm_source", campaignValue);
                params.put("utm_medium", "referral");
            } catch (JSONException e) {
                // A JSON failure drops the whole update, so nothing half-built is registered.
                params = null;
            }
            if (params != null) {
                this.tracker.registerSuperProperties(params);
            }
        }
        this.referrerUrl = referrerUrl;
    }

    @Override // app.analytics.Tracker
    public final void sendEvent(String screenName, String category, String action, Map attrs) {
        JSONObject params = null;
        if (this.tracker != null) {
            try {
                JSONObject eventParams = new JSONObject();
                eventParams.put("category", category);
                if (attrs != null) {
                    for (Object key : attrs.keySet()) {
                        // Keys are stored by their toString() text. The action, put last, replaces
                        // any "label" attribute.
                        eventParams.put(key.toString(), attrs.get(key));
                    }
                }
                if (action != null) {
                    eventParams.put("label", action);
                }
                params = eventParams;
            } catch (Exception e) {
            }
            // If building the properties failed, track is still called, with null properties.
            this.tracker.track(screenName, params);
        }
    }

    @Override // app.analytics.Tracker
    public final void clear() {
        MixpanelAPI trackerSdk = this.tracker;
        if (trackerSdk != null) {
            trackerSdk.reset();
        }
        // After clear every method is a no-op because tracker stays null. reset runs first to drop
        // stored super properties.
        this.referrerUrl = null;
        this.tracker = null;
    }

    @Override // app.analytics.Tracker
    public final void sendScreenView(String screenName) {
        if (this.tracker != null) {
            JSONObject params = null;
            try {
                JSONObject screenParams = new JSONObject();
                screenParams.put("screen", screenName);
                screenParams.put("category", "Display");
                params = screenParams;
            } catch (Exception e) {
            }
            this.tracker.track("Screen view", params);
        }
    }
}
