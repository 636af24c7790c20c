package compat;

import android.app.Activity;

/**
 * Activity calls that depend on the platform version.
 */
public final class ActivityHelper {

    /**
     * Extra flags read before a finish; none are set.
     */
    public static int flags = 0;

    public static final class Api21 {
        public static void finishAfterTransition(Activity activity) {
            activity.finishAfterTransition();
        }
    }
}
