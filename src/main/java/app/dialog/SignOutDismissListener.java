/*
 * Empties the sign-out slot whenever a dialog it is attached to is dismissed.
 */
package app.dialog;

import android.content.DialogInterface;

public final class SignOutDismissListener implements DialogInterface.OnDismissListener {

    //region OnDismissListener

    @Override
    public void onDismiss(DialogInterface dialog) {
        SignOutDialogHolder.signOutDialog = null;
    }

    //endregion
}
