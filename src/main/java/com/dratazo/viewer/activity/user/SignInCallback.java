/*
 * Receives the result of a sign-in started by SignInActivity. A failure becomes a message that
 * SignInErrorTask shows on the activity. On success, a background task records analytics events
 * and then runs a UserSyncTask. Only when that sync completes does the app open the publications
 * list and close the sign-in screen.
 */
package com.dratazo.viewer.activity.user;

import com.dratazo.sdk.external.PSCException;
import com.dratazo.sdk.external.PSCHelper;
import com.dratazo.sdk.external.PSCUser;
import com.dratazo.viewer.activity.publications.PublicationsActivity;

import analytics.AnalyticsManager;
import app.sync.ErrorMessages;
import app.sync.UserSyncTask;
import app.listeners.DownloadListener;

import java.util.HashMap;

public final class SignInCallback extends PSCUser.PSCUserCallback {

    public final SignInActivity activity;

    public SignInCallback(SignInActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onError(PSCException exception) {
        String errorMessage = ErrorMessages.getErrorMessage(exception);
        // The message is mapped on the callback's thread and only the view changes are posted to
        // the UI thread.
        this.activity.runOnUiThread(new SignInErrorTask(this, errorMessage));
    }

    @Override
    public final void onComplete(final PSCUser user) {
        Runnable task = new Runnable() {
            @Override
            public void run() {
                // The user is identified to analytics before the sign-in event, tagged with source
                // Android, is tracked.
                AnalyticsManager.getInstance().identifyUser();
                HashMap<String, Object> properties = new HashMap<String, Object>();
                properties.put("source", "Android");
                AnalyticsManager.getInstance().trackEvent("User Signed In", properties);

                DownloadListener listener = new DownloadListener() {
                    @Override
                    public void onComplete() {
                        PublicationsActivity.launchWithReload();
                        // The sign-in screen is finished only after the sync succeeds; a failed
                        // sync keeps it open with the error shown.
                        activity.finish();
                    }

                    @Override
                    public void onError(PSCException exception) {
                        String errorMessage = ErrorMessages.getErrorMessage(exception);
                        activity.runOnUiThread(new SignInErrorTask(SignInCallback.this, errorMessage));
                    }
                };

                PSCHelper.THREAD().runOnBackgroundThread(new UserSyncTask(user, listener));
            }
        };
        PSCHelper.THREAD().runOnBackgroundThread(task);
    }
}
