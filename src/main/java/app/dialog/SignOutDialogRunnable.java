/*
 * Shows a sign-out confirmation dialog. It first posts ClearSignOutDialogRunnable to the UI
 * thread, then builds a dialog only if the slot is empty at that moment. On confirm, both buttons
 * are disabled and the SDK signs the current user out. On success it records an analytics event,
 * resets the analytics client when enabled, and removes the stored publications sync time. It then
 * starts SignInActivity and dismisses the dialog on the UI thread. On error it re-enables the
 * buttons.
 */
package app.dialog;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.internal.MDButton;
import com.beingenious.pandaviewer.R;
import com.dratazo.sdk.external.PSCException;
import com.dratazo.sdk.external.PSCHelper;
import com.dratazo.sdk.external.PSCUser;
import com.dratazo.sdk.external.PSCViewer;
import com.dratazo.viewer.activity.user.SignInActivity;

import analytics.AnalyticsManager;
import app.sync.SyncManager;
import app.sync.Prefs;

import java.lang.ref.WeakReference;
import java.util.HashMap;

public final class SignOutDialogRunnable implements Runnable {

    //region Constructor

    public SignOutDialogRunnable(Activity activity){
        this.activity = activity;
    }

    //endregion

    //region Runnable

    @Override
    public void run() {

        // The clear is posted rather than called directly. The check below builds a dialog only
        // when the slot is already empty at that point.
        PSCHelper.THREAD().runOnUiThread(new ClearSignOutDialogRunnable());

        if(SignOutDialogHolder.signOutDialog == null){

            MaterialDialog.Builder builder = new MaterialDialog.Builder(activity);

            builder.positiveColor(Color.RED);
            builder.negativeColor(Color.GRAY);

            builder.title(PSCHelper.RESOURCE().getString(R.string.signout_dialog_title));
            builder.content(PSCHelper.RESOURCE().getString(R.string.signout_dialog_message));

            builder.negativeText(PSCHelper.RESOURCE().getString(R.string.global_cancel));
            builder.positiveText(PSCHelper.RESOURCE().getString(R.string.signout_dialog_button));
            // With auto-dismiss off, pressing Sign out keeps the dialog open until sign-out
            // succeeds. Cancel closes it through SignOutDialogCallback.
            builder.autoDismiss(false);

            builder.dismissListener(new SignOutDismissListener());
            builder.onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(final MaterialDialog dialog, DialogAction which) {

                    final MDButton positiveButton = dialog.getActionButton(which);
                    final MDButton negativeButton = dialog.getActionButton(DialogAction.NEGATIVE);
                    final PSCUser user = PSCViewer.getInstance().getCurrentUser();

                    // Both buttons are disabled while the request runs, so sign-out cannot be
                    // started twice or cancelled halfway. onError turns them back on.
                    positiveButton.setEnabled(false);
                    negativeButton.setEnabled(false);

                    // When there is no current user, nothing further happens, and both buttons
                    // stay disabled.
                    if(user != null){

                        PSCViewer.getInstance().signOut(new PSCUser.PSCUserCallback() {
                            @Override
                            public void onComplete(PSCUser user) {

                                HashMap<String, Object> properties = new HashMap<>();
                                properties.put("source", "Android");
                                AnalyticsManager.getInstance().trackEvent("User Signed Out", properties);

                                // Reset the stored analytics identity and traits
                                AnalyticsManager analyticsManager = AnalyticsManager.getInstance();
                                // The analytics client is reset only when analytics is enabled.
                                if(analyticsManager.enabled){
                                    analyticsManager.client.reset();
                                }

                                // Forget the user's last publications synchronization time
                                SyncManager.getInstance();
                                // Prefs.prefs may be null, and then the stored sync
                                // time is kept.
                                SharedPreferences preferences = Prefs.prefs;
                                if(preferences != null){
                                    SharedPreferences.Editor editor = preferences.edit();
                                    // apply() writes the removal asynchronously, so the call does
                                    // not wait for storage.
                                    editor.remove("pandaKeyPublicationsSynchronizeTimeUser");
                                    editor.apply();
                                }

                                // UI work from the sign-out callback is posted to the activity's
                                // UI thread.
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        SignInActivity.startSignInActivity();
                                        // Dismissing runs SignOutDismissListener, which empties
                                        // the slot.
                                        dialog.dismiss();
                                    }
                                });
                            }

                            @Override
                            public void onError(PSCException e) {
                                // On failure the exception is not shown; the buttons come back on
                                // so the user can retry or cancel.
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        positiveButton.setEnabled(true);
                                        negativeButton.setEnabled(true);
                                    }
                                });
                            }
                        });
                    }
                }
            });
            builder.onNegative(new SignOutDialogCallback());

            MaterialDialog dialog = builder.build();
            // A weak reference keeps the holder from holding the dialog and its activity
            // reachable.
            SignOutDialogHolder.signOutDialog = new WeakReference<>(dialog);

            dialog.show();
        }
    }

    //endregion

    //region Attributes

    public final Activity activity;

    //endregion
}
