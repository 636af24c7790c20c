/*
 * Answers network availability through ConnectivityManager. isOnline and isConnected run the same
 * check, and concat joins byte arrays into one.
 */
package app.network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.config.AppGlobals;

/** Whether the device has a network, answered by the ConnectivityManager. */
public final class NetworkUtils {

    public static boolean isNetworkAvailable() {
        Context context = AppGlobals.getApplication();
        // Without an application context there is nothing to ask, so the answer is false.
        if (context == null) {
            return false;
        }
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager != null ? manager.getActiveNetworkInfo() : null;
        // Only an active network that is connected counts; one still connecting gives false.
        return info != null && info.isConnected();
    }

    public static boolean isOnline() {
        return isNetworkAvailable();
    }

    public static boolean isConnected() {
        return isNetworkAvailable();
    }

    /** The arrays one after the other. */
    public static byte[] concat(byte[][] arrays) {
        // The total length is summed first, so the result is allocated once. For example, arrays
        // of 2 and 3 bytes give 5, with the second starting at offset 2.
        int length = 0;
        for (byte[] array : arrays) {
            length += array.length;
        }
        byte[] result = new byte[length];
        int offset = 0;
        for (byte[] array : arrays) {
            System.arraycopy(array, 0, result, offset, array.length);
            offset += array.length;
        }
        return result;
    }
}
