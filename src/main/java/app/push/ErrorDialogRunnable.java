package app.push;

import android.app.Activity;

import app.util.ActivityUtils;

import com.google.android.gms.common.GoogleApiAvailability;

/**
 * Shows Google Play services' error dialog for errorCode on the current activity. Run it on the main
 * thread.
 */
public final class ErrorDialogRunnable implements Runnable
{
    public final int errorCode;

    public ErrorDialogRunnable(int errorCode) {
        this.errorCode = errorCode;
    }


    @Override
    public final void run()
    {
        Activity activity = ActivityUtils.getCurrentActivity();
        GoogleApiAvailability checker = GoogleApiAvailability.getInstance();
        checker.getErrorDialog(activity, this.errorCode, 0).show();
    }
}
