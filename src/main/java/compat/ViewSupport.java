package compat;

import android.view.View;

import androidx.core.view.ViewCompat;

/**
 * View state checks that work on every supported platform version.
 */
public final class ViewSupport {

    public static final class LayoutChecks {
        public static boolean isLaidOut(View view) {
            return ViewCompat.isLaidOut(view);
        }
    }
}
