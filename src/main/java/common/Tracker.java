package common;

import android.util.Log;

/**
 * Notes which screen the user dismissed.
 */
public final class Tracker {
    public static void logDismiss(String source) {
        Log.i("PSCViewer", "dismissed: " + source);
    }
}
