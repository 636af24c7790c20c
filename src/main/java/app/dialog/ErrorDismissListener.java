/*
 * Empties the error slot only when the dismissed dialog is the one tracked there, so dismissing an
 * older dialog leaves a newer dialog's reference in place.
 */
package app.dialog;

import android.content.DialogInterface;

public final class ErrorDismissListener implements DialogInterface.OnDismissListener {

    //region OnDismissListener

    @Override
    public void onDismiss(DialogInterface dialog) {
        if (ErrorDialogHolder.errorDialog != null && ErrorDialogHolder.errorDialog.get() == dialog) {
            ErrorDialogHolder.errorDialog = null;
        }
    }

    //endregion
}
