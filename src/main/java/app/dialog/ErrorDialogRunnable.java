/*
 * Shows one error dialog at a time, dismissing any dialog already tracked in ErrorDialogHolder
 * before building the next. When no message is given, the text comes from
 * ErrorMessages.getErrorMessage(null). Retry and cancel buttons appear only when their callbacks
 * are supplied. Auto-dismiss is left on, so each button closes the dialog as well as running its
 * callback. ErrorDismissListener empties the slot only when the dismissed dialog is the tracked
 * one.
 */
package app.dialog;

import android.content.Context;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.beingenious.pandaviewer.R;
import com.dratazo.sdk.external.PSCHelper;

import androidx.core.content.ContextCompat;
import app.sync.ErrorMessages;

import java.lang.ref.WeakReference;

public final class ErrorDialogRunnable implements Runnable {

    //region Constructor

    public ErrorDialogRunnable(Context context, String message, Runnable onRetry, Runnable onCancel){
        this.context = context;
        this.message = message;
        this.onRetry = onRetry;
        this.onCancel = onCancel;
    }

    //endregion

    //region Runnable

    @Override
    public void run() {

        if(ErrorDialogHolder.errorDialog != null) {

            MaterialDialog errorDialog = ErrorDialogHolder.errorDialog.get();
            if(errorDialog != null) {
                // The old dialog is still the tracked one here, so its ErrorDismissListener
                // empties the slot.
                errorDialog.dismiss();

            }

            ErrorDialogHolder.errorDialog = null;
        }

        // The block above always leaves the slot null, so a new dialog is built on every call.
        if(ErrorDialogHolder.errorDialog == null){

            MaterialDialog.Builder builder = new MaterialDialog.Builder(context);
            builder.widgetColor(ContextCompat.getColor(context, R.color.red));
            builder.title(PSCHelper.RESOURCE().getString(R.string.error_dialog_title));
            builder.content(message != null ?  message : ErrorMessages.getErrorMessage(null));
            // The dialog cannot be cancelled. If onRetry and onCancel are both null, it has no
            // buttons and only code can close it.
            builder.cancelable(false);
            builder.canceledOnTouchOutside(false);
            builder.dismissListener(new ErrorDismissListener());

            // Without onRetry, no positive button is added.
            if(onRetry != null){
                builder.positiveText(PSCHelper.RESOURCE().getString(R.string.global_retry));
                builder.positiveColor(ContextCompat.getColor(context, R.color.colorPrimary));
                builder.onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        onRetry.run();
                    }
                });
            }

            // Without onCancel, no negative button is added.
            if(onCancel != null){
                builder.negativeText(PSCHelper.RESOURCE().getString(R.string.global_cancel));
                builder.negativeColor(ContextCompat.getColor(context, R.color.black));
                builder.onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {
                        onCancel.run();
                    }
                });
            }

            MaterialDialog dialog = builder.build();
            // A weak reference keeps the holder from holding the dialog and its context reachable.
            ErrorDialogHolder.errorDialog = new WeakReference<>(dialog);

            dialog.show();
        }
    }

    //endregion

    //region Attributes

    public final Context context;
    public final String message;
    public final Runnable onRetry;
    public final Runnable onCancel;

    //endregion
}
