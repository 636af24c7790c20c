package app.push;

import android.app.Activity;

import app.util.ActivityUtils;

import q5.e_2;

/**
 * Same behaviour as ErrorDialogRunnable. The dialog must be shown from the main thread.
 */
public final class ErrorDialogTask implements Runnable
{
    public ErrorDialogTask(int errorCode)
    {
        e_2 googleAPI = e_2.d;
        this.errorCode = errorCode;
    }

    public final int errorCode;

    @Override
    public final void run()
    {
        Activity activity = ActivityUtils.getCurrentActivity();
        e_2 checker = e_2.d;
        checker.c(activity, this.errorCode).show();
    }
}
