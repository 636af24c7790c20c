/*
 * Finds an activity for other helpers to use and styles an activity's window. getCurrentActivity
 * first asks getTopActivity, which follows the displayed publication to the current folder state's
 * script manager. If that yields nothing, it falls back to the activity held by the SdkViewer's
 * loader tracker. applyWindowStyle changes the given activity's window flags, bar colours, cutout
 * mode and system UI visibility according to a small integer style.
 */
package app.util;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import app.publication.FolderState;
import app.publication.PublicationManager;
import app.storage.CurrentActivityTracker;
import app.viewer2.SdkViewer;
import com.dratazo.sdk.core.ui.manager.ScriptManager;
import com.dratazo.sdk.external.PSCViewer;

public final class ActivityUtils {
    public static Activity getCurrentActivity() {
        Activity activity = ActivityUtils.getTopActivity();
        if (activity != null) {
            return activity;
        }

        // The fallback applies only when the shared viewer is an SdkViewer; any other viewer type,
        // or a null loader, gives null.
        final PSCViewer viewer = PSCViewer.getInstance();
        if (viewer instanceof SdkViewer) {
            SdkViewer sdkViewer = (SdkViewer) viewer;
            CurrentActivityTracker tracker = sdkViewer.loader;
            return tracker != null ? tracker.activity : null;
        }
        return null;
    }

    /**
     * Returns an activity only while a publication is displayed and the
     * current publication has a script manager. In every other case it returns null.
     */
    public static Activity getTopActivity() {
        // The displayed check uses the publication2 manager, while the folder state comes from the
        // publication manager imported at the top; both must be set for a result.
        final app.publication2.PublicationManager controller = app.publication2.PublicationManager.getInstance();
        if (controller.displayed != null) {
            final FolderState folderState = PublicationManager.getInstance().getCurrent();
            if (folderState != null) {
                final ScriptManager scriptManager = folderState.scriptManager;
                if (scriptManager != null) {
                    return scriptManager.activity;
                }
            }
        }
        return null;
    }

    /**
     * Style 0 hides the system bars in immersive mode; any style other than 2 makes the bars translucent.
     */
    public static void applyWindowStyle(final Activity activity, final int style) {
        // A null activity leaves every window setting unchanged.
        if (activity == null) {
            return;
        }
        final int sdkVersion = Build.VERSION.SDK_INT;
        final Window window = activity.getWindow();
        final WindowManager.LayoutParams windowParams = window.getAttributes();
        final View rootView = window.getDecorView();
        // On Lollipop and later both bar colours are also set to black; style 2 leaves the flags
        // and colours as they were.
        if (style != 2) {
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            if (sdkVersion >= Build.VERSION_CODES.LOLLIPOP) {
                window.setStatusBarColor(Color.BLACK);
                window.setNavigationBarColor(Color.BLACK);
            }
        }
        // The short-edges cutout mode is set on Android P and later whatever the style, including
        // 2.
        if (sdkVersion >= Build.VERSION_CODES.P) {
            windowParams.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
        }
        // Only style 0 changes the decor view's system UI flags; styles 1 and 2 leave them as they
        // are.
        if (style == 0) {
            rootView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY |
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
        }
    }

}
