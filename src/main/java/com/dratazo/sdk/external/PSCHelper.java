/*
 * Groups SDK-facing utilities into five helpers (thread, resource, appearance, notification,
 * activity), each a singleton built on the first call to its upper-case static accessor. Most
 * helpers hand straight off to app-side utilities: posting work to the main handler or a cached
 * pool, loading drawables and strings, tinting, theme colors, notifications and window styling.
 * The accessors are synchronized, so concurrent first calls still build one instance, but the
 * public static fields can also be read directly and stay null until their accessor has run.
 */
package com.dratazo.sdk.external;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;

import app.config.AppResources;

import app.util.ActivityUtils;
import app.util.NotificationUtils;
import app.util.Threads;
import app.util.MenuIcons;

import theme.ThemeColors;

public class PSCHelper {

    public static PSCThreadHelper thread;
    /**
     * The same lazy pattern is repeated for every helper below: create if null, then return the
     * stored instance.
     */
    public static synchronized PSCThreadHelper THREAD() {
        if (thread == null) {
            thread = new PSCThreadHelper();
        }
        return thread;
    }

    public static PSCResourceHelper resource;
    public static synchronized PSCResourceHelper RESOURCE() {
        if (resource == null) {
            resource = new PSCResourceHelper();
        }
        return resource;
    }

    public static PSCAppearanceHelper appearance;
    public static synchronized PSCAppearanceHelper APPEARANCE() {
        if (appearance == null) {
            appearance = new PSCAppearanceHelper();
        }
        return appearance;
    }

    public static PSCNotificationHelper notification;
    public static synchronized PSCNotificationHelper NOTIFICATION() {
        if (notification == null) {
            notification = new PSCNotificationHelper();
        }
        return notification;
    }

    public static PSCActivityHelper activity;
    public static synchronized PSCActivityHelper ACTIVITY() {
        if (activity == null) {
            activity = new PSCActivityHelper();
        }
        return activity;
    }

    public enum PSCAppearanceColor {
        PRIMARY, SECONDARY, ACCENT
    }

    public enum PSCNotificationType {
        Warning, Success, Notify, Error
    }

    public static class PSCThreadHelper {

        /**
         * A null function is ignored; otherwise it is posted to the main handler's postDelayed
         * with the given delay.
         */
        public void runOnUiThread(Runnable function, long delay) {
            if (function != null) {
                Threads.mainHandler.postDelayed(function, delay);
            }
        }


        /**
         * Same as above without a delay; a null function is ignored.
         */
        public void runOnUiThread(Runnable function) {
            if (function != null) {
                Threads.runOnUiThread(function);
            }
        }

        /**
         * Runs the function on a cached thread pool instead of the main thread; null is ignored.
         */
        public void runOnBackgroundThread(Runnable function) {
            if (function != null) {
                Threads.runOnCachedPool(function);
            }
        }
    }

    public static class PSCResourceHelper {

        /**
         * Shorthand for getDrawable(resourceId, false).
         */
        public Drawable getDrawable(int resourceId) {
            return AppResources.getDrawable(resourceId, false);
        }

        /**
         * Returns null when the application context is not available or when the resource lookup
         * throws, for example for an unknown id.
         */
        public String getString(int resourceId) {
            Context context = app.config.AppGlobals.getApplication();
            if (context != null) {
                try {
                    return context.getResources().getString(resourceId);
                } catch (Exception e) {
                    // unknown resource: fall back to null
                }
            }
            return null;
        }

        public Drawable getDrawable(int resourceId, boolean needConversion) {
            return AppResources.getDrawable(resourceId, needConversion);
        }

        /**
         * Returns the very drawable it was given, after passing it to the tint helper, so callers
         * can chain it.
         */
        public Drawable colorDrawable(Drawable drawable, int color) {
            MenuIcons.tintDrawable(drawable, color);
            return drawable;
        }

        public void colorMenu(Activity activity, Menu menu, int color) {
            MenuIcons.tintMenuIcons(activity, menu, color);
        }
    }

    public static class PSCAppearanceHelper {

        /**
         * Maps one of the three appearance slots to a color through the shared theme colors
         * instance.
         */
        public int getColor(PSCAppearanceColor colorEnum) {
            return ThemeColors.getInstance().getColor(colorEnum);
        }
    }

    public static class PSCNotificationHelper {

        /**
         * The caller's arguments are forwarded unchanged, with null for the utility's last
         * parameter.
         */
        public void show(Activity activity, PSCNotificationType notificationType, String message, int duration, ViewGroup container) {
            NotificationUtils.showNotification(activity, notificationType, message, duration, container, null);
        }

        public void clear(Activity activity) {
            NotificationUtils.dismissNotifications(activity);
        }
    }

    public static class PSCActivityHelper {

        /**
         * Returns the first child of the activity's android.R.id.content container, that is, the
         * view set as its content. Returns null if the activity is null, the container is missing,
         * or it has no child, because getChildAt returns null for an index out of range.
         */
        public View getRootView(Activity activity) {
            if (activity != null) {
                ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
                if (content != null) {
                    return content.getChildAt(0);
                }
            }
            return null;
        }

        public void hideSystemUI(Activity activity) {
            // Applies window style 0 to the activity.
            ActivityUtils.applyWindowStyle(activity, 0);
        }
    }
}
