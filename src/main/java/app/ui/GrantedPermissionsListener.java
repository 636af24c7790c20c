package app.ui;

import app.util.Threads;

import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import java.util.List;

/**
 * Dexter callback that runs a Runnable once every requested permission
 * has been granted.
 */
public final class GrantedPermissionsListener implements MultiplePermissionsListener {

    /**
     * Runs only after a fully granted report; it is never run on denial.
     */
    public final Runnable grantedAction;

    /**
     * @param grantedAction run through {@link Threads#runOnUiThread} when
     *                      every requested permission has been granted
     */
    public GrantedPermissionsListener(Runnable grantedAction) {
        this.grantedAction = grantedAction;
    }

    @Override
    public final void onPermissionsChecked(MultiplePermissionsReport report) {
        // If any permission is denied, nothing is called back at all.
        if (report.areAllPermissionsGranted()) {
            // The action runs on the UI thread, whatever thread delivers the report.
            Threads.runOnUiThread(grantedAction);
        }
    }

    /**
     * Continuing goes straight on with the request, so no rationale UI ever appears.
     */
    @Override
    public final void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions,
                                                         PermissionToken token) {
        // Skip the rationale and continue the request.
        token.continuePermissionRequest();
    }
}
