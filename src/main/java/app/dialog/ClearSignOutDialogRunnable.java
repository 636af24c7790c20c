/*
 * Dismisses the tracked sign-out dialog if it is still alive and empties its slot, so a new one
 * can be built.
 */
package app.dialog;

import com.afollestad.materialdialogs.MaterialDialog;

public final class ClearSignOutDialogRunnable implements Runnable {
    @Override
    public void run() {
        if (SignOutDialogHolder.signOutDialog != null) {

            MaterialDialog signOutDialog = SignOutDialogHolder.signOutDialog.get();
            if (signOutDialog != null) {
                signOutDialog.dismiss();
            }

            // The slot is emptied even when the weak reference has already been cleared.
            SignOutDialogHolder.signOutDialog = null;
        }
    }
}
