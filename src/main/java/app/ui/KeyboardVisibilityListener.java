package app.ui;

import android.graphics.Rect;
import android.os.Build;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewTreeObserver;

import app.util.ActivityUtils;

import com.dratazo.sdk.core.ui.activity.PSCProjectFolderActivity;

/**
 * {@link android.view.ViewTreeObserver.OnGlobalLayoutListener} that
 * tracks whether the soft keyboard is shown: it counts as shown when the
 * visible window frame is at least 100 dp (148 dp on API 21+) shorter
 * than the root view. When the keyboard is hidden again, the activity's
 * system UI visibility is re-applied.
 */
public final class KeyboardVisibilityListener implements ViewTreeObserver.OnGlobalLayoutListener {

    /** View whose window frame is measured. */
    public final View rootView;
    /** The host activity. */
    public final ProjectFolderListener activity;
    /** Minimum height difference, in dp, that counts as a shown keyboard. */
    public final int thresholdDp;
    public final Rect visibleFrame;
    public boolean keyboardShown;
    /**
     * The listener must be registered on rootView's tree observer. activity must be a
     * PSCProjectFolderActivity, because it is cast to one on each change.
     */
    public KeyboardVisibilityListener(View rootView, ProjectFolderListener activity) {
        this.rootView = rootView;
        this.activity = activity;
        int dp = 100;
        int heightDpDiff = (Build.VERSION.SDK_INT >= 21) ? 48 : 0;
        this.thresholdDp = heightDpDiff + dp;
        this.visibleFrame = new Rect();
    }

    @Override
    public final void onGlobalLayout() {
        DisplayMetrics displayMetrics = rootView.getResources().getDisplayMetrics();
        // Converted on every layout so density changes are picked up. Example: 148 dp at density
        // 2.0 gives 296 px.
        int thresholdPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, thresholdDp, displayMetrics);
        rootView.getWindowVisibleDisplayFrame(visibleFrame);
        // Example: a root height of 1920 px and a visible frame of 1200 px give a difference of
        // 720 px, which is at least 296, so the keyboard counts as shown.
        int heightDiff = rootView.getRootView().getHeight()
                - (visibleFrame.bottom - visibleFrame.top);
        boolean nowKeyboardShown = heightDiff >= thresholdPx;

        // Acts only on transitions. Repeated layouts with the same state do nothing.
        if (nowKeyboardShown != keyboardShown) {
            keyboardShown = nowKeyboardShown;
            PSCProjectFolderActivity host = (PSCProjectFolderActivity) activity;
            // A keyboard appearing changes only the flag. The window style is re-applied only on
            // hide.
            if (!nowKeyboardShown) {
                // Keyboard went away — re-apply the activity's system UI
                // visibility.
                ActivityUtils.applyWindowStyle(host, host.systemUiVisibility);
            }
        }
    }
}
