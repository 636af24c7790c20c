/*
 * Web widget that loads its page only while the app holds the camera permission, asking for it
 * through Dexter from the top activity when it is missing.
 */
package app.widget;

import android.content.Context;
import android.content.pm.PackageManager;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionDeniedResponse;
import com.karumi.dexter.listener.PermissionGrantedResponse;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.single.PermissionListener;

import app.util.ActivityUtils;
import androidx.core.content.ContextCompat;

public final class CameraPermissionView extends WebWidget {
    public CameraPermissionView(Context context) {
        super(context);
    }

    @Override
    public final void loadWebView() {
        // Without the permission, Dexter requests it, and the page loads only on grant; a denial
        // leaves it unloaded.
        if (ContextCompat.checkSelfPermission(app.config.AppGlobals.getApplication(), "android.permission.CAMERA") == PackageManager.PERMISSION_GRANTED) {
            super.loadWebView();
        } else {
            // onSameThread makes Dexter deliver the listener callbacks on the thread that called
            // check.
            Dexter.withActivity(ActivityUtils.getTopActivity()).withPermission("android.permission.CAMERA").withListener(new PermissionListener() {
                @Override
                public final void onPermissionDenied(PermissionDeniedResponse response) {
                }

                @Override
                public final void onPermissionGranted(PermissionGrantedResponse response) {
                    // Calls the parent's loadWebView directly, skipping this class's override and
                    // its second permission check.
                    CameraPermissionView.super.loadWebView();
                }

                @Override
                public final void onPermissionRationaleShouldBeShown(PermissionRequest request, PermissionToken token) {
                    // Continues the request without showing any rationale of its own, so the
                    // system prompt is shown again.
                    token.continuePermissionRequest();
                }
            }).onSameThread().check();

        }
    }

}
