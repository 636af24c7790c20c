/*
 * Keeps string values under keys in one private SharedPreferences file reached through the
 * AppGlobals application context. Each method fetches that context per call and does nothing when
 * it is null.
 */
package app.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Tiny SharedPreferences-backed string store.
 */
public final class PrefsStore {

    private static final String PREFS_NAME = "psc_prefs";

    public static String getPref(final String key) {
        // Null is returned both for an absent key and for a missing context, so callers cannot
        // tell them apart.
        String result = null;
        final Context context = app.config.AppGlobals.getApplication();
        if (context != null) {
            result = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getString(key, null);
        }
        return result;
    }

    public static void putPref(final String key, final String value) {
        final Context context = app.config.AppGlobals.getApplication();
        if (context != null) {
            final SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
            editor.putString(key, value);
            // apply updates the in-memory values at once and writes to disk in the background.
            editor.apply();
        }
    }

    public static void removePref(final String key) {
        final Context context = app.config.AppGlobals.getApplication();
        if (context != null) {
            final SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
            editor.remove(key);
            editor.apply();
        }
    }
}
