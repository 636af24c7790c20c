package com.karumi.dexter.listener;

import android.view.View;

import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;

/**
 * Builds a Snackbar and queues it. The host view is the nearest CoordinatorLayout above the given
 * view, or else a FrameLayout.
 */
public class SnackbarUtils {
    /**
     * Manually builds and shows a {@link Snackbar}.
     */
    public static void show(View view, String message, int duration, String action,
                            View.OnClickListener listener, BaseTransientBottomBar.BaseCallback<Snackbar> callback) {
        // make() hosts it in the nearest CoordinatorLayout above the view, or else the content
        // FrameLayout, and throws IllegalArgumentException when there is none.
        Snackbar snackbar = Snackbar.make(view, message, duration);
        // The action is only set when both action and listener are given. An empty action text
        // hides the button.
        if (action != null && listener != null) {
            snackbar.setAction(action, listener);
        }
        if (callback != null) {
            snackbar.addCallback(callback);
        }
        snackbar.show();
    }
}
