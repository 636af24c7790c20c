/*
 * Holds one private SharedPreferences store for the app and reads strings and booleans from it,
 * falling back to defaults until init has run.
 */
package app.sync;

import android.content.Context;
import android.content.SharedPreferences;

import com.dratazo.viewer.application.Application;

public final class Prefs {
    public static SharedPreferences prefs = null;

    public static void init() {
        prefs = Application.context.getSharedPreferences("com.beingenious.pandasuiteviewer.prefs", Context.MODE_PRIVATE);
    }

    public static String getString(String key, String defaultValue) {
        String string = defaultValue;
        if (prefs != null) {
            string = prefs.getString(key, defaultValue);
        }
        return string;
    }

    /**
     * Defaults to true both for a missing key and when init was never called.
     */
    public static Boolean getBoolean(String key) {
        Boolean bool = true;
        if (prefs != null) {
            bool = prefs.getBoolean(key, true);
        }
        return bool;
    }
}
