/*
 * Handles the Dexter permission result for a web page's file chooser. When every requested
 * permission is granted, it creates an image file and stores the file: path and the page's
 * callback on the owning PandaWebView, then starts a camera capture into a FileProvider URI for
 * that file. When permissions are refused or no file can be made, the callback gets null so the
 * chooser does not wait forever. Rationale prompts are skipped by continuing the request at once.
 */
package ui.webview;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.webkit.ValueCallback;

import app.config.AppGlobals;
import androidx.core.content.FileProvider;

import app.util.ActivityUtils;

import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.dratazo.sdk.core.ui.activity.PSCProjectFolderActivity;

import java.io.File;
import java.io.IOException;
import java.util.List;

public final class CameraPermissionListener implements MultiplePermissionsListener {
    public final PandaWebView.ChromeClient chromeClient;
    public final ValueCallback callback;

    public CameraPermissionListener(PandaWebView.ChromeClient chromeClient, ValueCallback callback) {
        this.chromeClient = chromeClient;
        this.callback = callback;
    }

    @Override
    public void onPermissionsChecked(MultiplePermissionsReport report) {
        // check if all permissions are granted
        if (report.areAllPermissionsGranted()) {
            chromeClient.getOwner().filePathCallback = callback;
            // The cast requires the top activity to be a PSCProjectFolderActivity; any other
            // activity type throws ClassCastException here.
            PSCProjectFolderActivity activity = (PSCProjectFolderActivity) ActivityUtils.getTopActivity();
            if (activity != null) {
                File imageFile = null;
                try {
                    imageFile = PandaWebView.createImageFile(chromeClient.getOwner(), activity);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                if (imageFile != null) {
                    chromeClient.getOwner().cameraImagePath = new StringBuilder("file:").append(imageFile.getAbsolutePath()).toString();
                    Uri uri = FileProvider.getUriForFile(activity, AppGlobals.getPackageName() + ".fileprovider", imageFile);
                    // Above API 28 the activity's registered launcher receives the URI. At 28 and
                    // below, an ACTION_IMAGE_CAPTURE intent asks the camera app to write into the
                    // URI, and it is started only if some app can handle it.
                    if (Build.VERSION.SDK_INT > 28) {
                        activity.permissionLauncher.launch(uri);
                    } else {
                        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                        if (intent.resolveActivity(activity.getPackageManager()) != null) {
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
                            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            activity.startActivityForResult(intent, 1);
                        }
                    }
                } else {
                    // Without a file, both stored fields are cleared and the page gets null,
                    // ending its chooser request.
                    chromeClient.getOwner().cameraImagePath = null;
                    chromeClient.getOwner().filePathCallback = null;
                    callback.onReceiveValue(null);
                }
            }
        } else {
            callback.onReceiveValue(null);
        }
    }

    @Override
    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
        token.continuePermissionRequest();
    }
}
