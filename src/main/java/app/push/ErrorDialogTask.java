/*
 * Runnable that shows Google Play services' error dialog for its error code over the current
 * activity. It builds and shows a dialog, so it has to run on the main thread, as registerEndpoint
 * does by posting to the main looper.
 */
package app.push;

import android.app.Activity;

import app.util.ActivityUtils;

import com.google.android.gms.common.GoogleApiAvailability;

public final class ErrorDialogTask implements Runnable
{
    public ErrorDialogTask(int errorCode)
    {
        this.errorCode = errorCode;
    }

    public final int errorCode;

    @Override
    public final void run()
    {
        Activity activity = ActivityUtils.getCurrentActivity();
        GoogleApiAvailability checker = GoogleApiAvailability.getInstance();
        checker.getErrorDialog(activity, this.errorCode, 0).show();
    }
}
