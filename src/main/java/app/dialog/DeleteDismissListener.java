/*
 * Empties the delete-dialog slot whenever a dialog it is attached to is dismissed.
 */
package app.dialog;

import android.content.DialogInterface;

public final class DeleteDismissListener implements DialogInterface.OnDismissListener {

    //region OnDismissListener

    @Override
    public void onDismiss(DialogInterface dialog) {
        DeleteDialogHolder.deleteDialog = null;
    }

    //endregion
}
