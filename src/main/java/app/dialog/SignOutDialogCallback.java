/*
 * Negative-button handler that dismisses the sign-out dialog itself, since that dialog turns
 * auto-dismiss off.
 */
package app.dialog;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

public final class SignOutDialogCallback implements MaterialDialog.SingleButtonCallback {

    //region SingleButtonCallback

    @Override
    public void onClick(MaterialDialog dialog, DialogAction action) {
        dialog.dismiss();
    }

    //endregion
}
