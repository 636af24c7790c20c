/*
 * Forwards analytics calls to Firebase Analytics and does nothing while no Firebase instance
 * exists, which is the case when the constructor's map lacks "code" and after clear.
 * setReferrerUrl only marks a campaign as pending. The next sendScreenView logs that campaign as
 * two events and clears the mark, then reports the screen. Events go out as Bundles built from the
 * category, the attribute map and the optional label.
 */
package app.analytics;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import app.reporting.ErrorReporter;

import app.util.ActivityUtils;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

public final class FirebaseTracker implements Tracker {
    public Boolean campaignPending = Boolean.FALSE;
    public FirebaseAnalytics firebase = null;
    public String referrerUrl = null;

    /**
     * Only the presence of a "code" entry is checked and its value is never read; the context only
     * serves to obtain the FirebaseAnalytics instance.
     */
    public FirebaseTracker(Context context, HashMap map) {
        if (map.get("code") != null) {
            this.firebase = FirebaseAnalytics.getInstance(context);
        }
    }

    @Override // app.analytics.Tracker
    public final void resume() {
    }

    @Override // app.analytics.Tracker
    public final void setReferrerUrl(String referrerUrl) {
        // The argument must not be null, since equals is called on it. Repeating the current URL
        // leaves campaignPending as it was.
        if (!referrerUrl.equals(this.referrerUrl)) {
            this.campaignPending = Boolean.TRUE;
        }
        this.referrerUrl = referrerUrl;
    }

    @Override // app.analytics.Tracker
    public final void sendEvent(String screenName, String category, String action, Map attrs) {
        FirebaseAnalytics firebaseAnalytics = this.firebase;
        if (firebaseAnalytics != null) {
            Bundle params = new Bundle();
            params.putString("category", category);
            if (attrs != null) {
                // Keys are cast to String, so every key in attrs must be a String or a
                // ClassCastException follows.
                for (Object key : attrs.keySet()) {
                    Object value = attrs.get(key);
                    if ((value instanceof String)) {
                        params.putString((String) key, (String) value);
                    } else if ((value instanceof Integer)) {
                        params.putInt((String) key, ((Integer) value).intValue());
                    } else if ((value instanceof Long)) {
                        params.putLong((String) key, ((Long) value).longValue());
                    } else if ((value instanceof Double)) {
                        params.putDouble((String) key, ((Double) value).doubleValue());
                    } else if ((value instanceof Float)) {
                        params.putFloat((String) key, ((Float) value).floatValue());
                    } else if ((value instanceof Boolean)) {
                        params.putBoolean((String) key, ((Boolean) value).booleanValue());
                    } else {
                        params.putString((String) key, value.toString());
                    }
                }
            }
            // The label is written after the attributes, so a non-null action replaces any "label"
            // key from attrs, while an attrs "category" key overwrites the category argument.
            if (action != null) {
                params.putString("label", action);
            }
            firebaseAnalytics.logEvent(screenName, params);
        }
    }

    @Override // app.analytics.Tracker
    public final void clear() {
        FirebaseAnalytics firebaseAnalytics = this.firebase;
        if (firebaseAnalytics != null) {
            // Collected data is reset before the instance is dropped, and nothing in this class
            // sets firebase again, so every later call is a no-op.
            firebaseAnalytics.resetAnalyticsData();
        }
        this.referrerUrl = null;
        this.firebase = null;
    }

    @Override // app.analytics.Tracker
    public final void sendScreenView(String screenName) {
        if (this.firebase != null) {
            if (this.campaignPending.booleanValue() && this.referrerUrl != null) {
                String campaign = null;
                try {
                    // The medium is the URL-encoded normalized referrer. Only if encoding throws
                    // does the fallback below use the raw URL's last path segment instead.
                    campaign = URLEncoder.encode(ErrorReporter.normalizeUrl(this.referrerUrl), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    String url = this.referrerUrl;
                    if (url != null) {
                        Uri uri = Uri.parse(url);
                        if (uri != null) {
                            campaign = uri.getLastPathSegment();
                        }
                    }
                }
                Bundle params = new Bundle();
                params.putString("source", this.referrerUrl);
                params.putString("medium", campaign);
                this.firebase.logEvent("campaign_details", params);
                this.firebase.logEvent("app_open", params);
                this.campaignPending = Boolean.FALSE;
            }
            Activity activity = ActivityUtils.getCurrentActivity();
            // This runs on every call that has a Firebase instance, campaign or not, and tags the
            // Activity returned by ActivityUtils with the screen name.
            this.firebase.setCurrentScreen(activity, screenName, null);
        }
    }
}
