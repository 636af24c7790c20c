package app.dialog;

import android.content.DialogInterface;

/**
 * Empties the shared holder whenever the error dialog closes, whether by button or by code.
 */
public final class ErrorDismissListener implements DialogInterface.OnDismissListener {

    //region OnDismissListener

    @Override
    public void onDismiss(DialogInterface dialog) {
        ErrorDialogHolder.errorDialog = null;
    }

    //endregion
}
