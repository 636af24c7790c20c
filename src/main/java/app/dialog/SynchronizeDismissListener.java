/*
 * Empties the synchronize slot whenever a dialog it is attached to is dismissed.
 */
package app.dialog;

import android.content.DialogInterface;

public final class SynchronizeDismissListener implements DialogInterface.OnDismissListener {

    //region OnDismissListener

    @Override
    public void onDismiss(DialogInterface dialog) {
        SynchronizeDialogHolder.synchronizeDialog = null;
    }

    //endregion
}
