package app.config;

import android.app.Application;

/**
 * The app's globals: the Application, its package and version code, and the build settings
 * (mode, user mode) read from a system property or a string resource of the same name.
 */
public final class AppGlobals {
    public static Application application;
    public static String packageName;
    public static int versionCode;

    public static Application getApplication() {
        return application;
    }

    /** The package name; also the id of the app's notification channel. */
    public static String getPackageName() {
        return packageName != null ? packageName : (application != null ? application.getPackageName() : null);
    }

    /** Build mode: 1 = development folders and URLs, 2 = production with versioned metadata URLs. */
    public static int getBuildMode() {
        String mode = setting("psc_mode");
        try {
            return mode != null ? Integer.parseInt(mode.trim()) : 2;
        } catch (NumberFormatException e) {
            return 2;
        }
    }

    /** True when the app works with a signed-in user, false when it serves a channel. */
    public static Boolean isUserMode() {
        String userMode = setting("psc_user_mode");
        return userMode == null || Boolean.parseBoolean(userMode.trim());
    }

    /** A system property named after the key (dots for underscores), else the string resource. */
    public static String setting(String key) {
        String value = System.getProperty(key.replace('_', '.'));
        if (value == null || value.isEmpty()) {
            value = AppResources.getString(key);
        }
        return value == null || value.isEmpty() ? null : value;
    }

    /** Whether an angle moving from oldValue to newValue crossed target, on a circle from min to max. */
    public static boolean crossedAngle(float target, float newValue, float oldValue, float min, float max) {
        float range = max - min;
        float delta = newValue - oldValue;
        if (Math.abs(delta) > range / 2) {
            // Wrapped around the circle: walk the short way across the bound.
            if (delta > 0) {
                return (target >= newValue && target <= max) || (target >= min && target <= oldValue);
            }
            return (target >= oldValue && target <= max) || (target >= min && target <= newValue);
        }
        return delta >= 0 ? (target > oldValue && target <= newValue) : (target < oldValue && target >= newValue);
    }

    /**
     * Whether a position moving from previous to current passed marker, on a timeline of the given
     * length that repeats (repeat != 0: a move backwards means it looped) or not (it was played
     * backwards).
     */
    public static boolean passedMarker(long marker, long current, long previous, long length, int repeat) {
        if (current == previous) {
            return false;
        }
        if (current > previous) {
            return marker > previous && marker <= current;
        }
        if (repeat == 0) {
            return marker >= current && marker < previous;
        }
        return (marker > previous && marker <= length) || (marker >= 0 && marker <= current);
    }
}
