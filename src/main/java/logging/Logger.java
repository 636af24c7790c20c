/*
 * Static wrappers over android.util.Log: verbose always uses the fixed PSC tag, while debug, error
 * and log take the caller's tag, and log writes at info level.
 */
package logging;

import android.util.Log;

/** The app's log lines, under a tag. */
public final class Logger {
    private static final String TAG = "PSC";

    public static void verbose(String message) {
        Log.v(TAG, message);
    }

    public static void debug(String tag, String message) {
        Log.d(tag, message);
    }

    public static void error(String tag, String message) {
        Log.e(tag, message);
    }

    public static void log(String tag, String message) {
        Log.i(tag, message);
    }
}
