/*
 * Dismisses the tracked synchronize dialog if it is still alive and empties its slot, so the next
 * show builds a fresh one.
 */
package app.dialog;

import com.afollestad.materialdialogs.MaterialDialog;

public final class ClearSynchronizeDialogRunnable implements Runnable {
    @Override
    public void run() {
        if (SynchronizeDialogHolder.synchronizeDialog != null) {

            MaterialDialog synchronizeDialog = SynchronizeDialogHolder.synchronizeDialog.get();
            if (synchronizeDialog != null) {
                synchronizeDialog.dismiss();
            }

            SynchronizeDialogHolder.synchronizeDialog = null;
        }
    }
}
