package app.push;

import android.app.Activity;

import app.util.ActivityUtils;

import q5.e_2;

/**
 * Shows the dialog from checker.c for errorCode on the current activity. Run it on the main
 * thread.
 */
public final class ErrorDialogRunnable implements Runnable
{
    public final int errorCode;

    public ErrorDialogRunnable(int errorCode) {
        e_2 checker = e_2.d;
        this.errorCode = errorCode;
    }


    @Override
    public final void run()
    {
        Activity activity = ActivityUtils.getCurrentActivity();
        e_2 checker = e_2.d;
        checker.c(activity, this.errorCode).show();
    }
}
