/*
 * Implements AppLogger over android.util.Log at the matching level for each method. verbose, info,
 * debug and warning pass the message through format first. error has no message string: it logs
 * the argument array as text, together with the throwable's stack trace.
 */
package loggers;

import android.util.Log;

import java.util.Arrays;

import app.log.AppLogger;

/**
 * Writes each message, formatted with its arguments, to the Android log under one tag.
 */
public final class DefaultAppLogger implements AppLogger {
    private static final String TAG = "PSCViewer";

    /**
     * With null or no arguments the message is returned as is, so a lone message with a literal %
     * is not parsed. With arguments, String.format throws if the pattern does not match them.
     */
    private static String format(String message, Object... args) {
        return args == null || args.length == 0 ? message : String.format(message, args);
    }

    @Override
    public void verbose(String message, Object... args) {
        Log.v(TAG, format(message, args));
    }

    @Override
    public void info(String message, Object... args) {
        Log.i(TAG, format(message, args));
    }

    @Override
    public void debug(String message, Object... args) {
        Log.d(TAG, format(message, args));
    }

    @Override
    public void warning(String message, Object... args) {
        Log.w(TAG, format(message, args));
    }

    @Override
    public void error(Throwable error, Object... args) {
        // Arrays.toString renders the arguments as the message, e.g. ("load", 3) becomes "[load,
        // 3]", and an empty array gives "[]".
        Log.e(TAG, Arrays.toString(args), error);
    }
}
