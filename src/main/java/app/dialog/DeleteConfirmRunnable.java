/*
 * Shows a delete confirmation dialog and keeps a weak reference to it in DeleteDialogHolder. Any
 * dialog already tracked there is dismissed first. Auto-dismiss is off, so the buttons do not
 * close the dialog themselves. Cancel closes it through DeleteDialogCallback, while confirm
 * disables its button and runs onConfirm with the dialog still open. DeleteDismissListener empties
 * the slot on any dismissal.
 */
package app.dialog;

import android.content.Context;
import android.graphics.Color;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.internal.MDButton;
import com.beingenious.pandaviewer.R;
import com.dratazo.sdk.external.PSCHelper;

import androidx.core.content.ContextCompat;

import java.lang.ref.WeakReference;

public final class DeleteConfirmRunnable implements Runnable {

    //region Constructor

    public DeleteConfirmRunnable(Context context, Runnable onConfirm){
        this.context = context;
        this.onConfirm = onConfirm;
    }

    //endregion

    //region Runnable

    @Override
    public void run() {

        if(DeleteDialogHolder.deleteDialog != null){

            MaterialDialog deleteDialog = DeleteDialogHolder.deleteDialog.get();
            if(deleteDialog != null){
                // Dismissing runs the old dialog's DeleteDismissListener, which also empties the
                // slot.
                deleteDialog.dismiss();
            }

            DeleteDialogHolder.deleteDialog = null;
        }

        // Both branches above leave the slot null, so this block runs on every call.
        if(DeleteDialogHolder.deleteDialog == null){

            MaterialDialog.Builder builder = new MaterialDialog.Builder(context);
            builder.widgetColor(ContextCompat.getColor(context, R.color.red));
            builder.negativeColor(Color.GRAY);
            builder.title(PSCHelper.RESOURCE().getString(R.string.delete_dialog_title));
            builder.content(PSCHelper.RESOURCE().getString(R.string.delete_dialog_content));
            // The back key and touches outside cannot close the dialog; only the buttons or code
            // can.
            builder.cancelable(false);
            builder.canceledOnTouchOutside(false);
            // With auto-dismiss off, a positive press leaves the dialog showing. In this class
            // only the negative callback dismisses it.
            builder.autoDismiss(false);
            builder.dismissListener(new DeleteDismissListener());
            builder.negativeText(PSCHelper.RESOURCE().getString(R.string.global_cancel));
            builder.positiveText(PSCHelper.RESOURCE().getString(R.string.global_delete));
            builder.positiveColor(ContextCompat.getColor(context, R.color.red));

            // When onConfirm is null, the Delete button is still shown but has no handler.
            if(onConfirm != null){
                builder.onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(MaterialDialog dialog, DialogAction which) {

                        MDButton positiveButton = dialog.getActionButton(which);
                        // The button is disabled before onConfirm runs, so repeated taps cannot
                        // run it twice.
                        positiveButton.setEnabled(false);

                        onConfirm.run();
                    }
                });
            }

            builder.onNegative(new DeleteDialogCallback());

            MaterialDialog dialog = builder.build();
            // The weak reference means the holder does not keep the dialog, or the context it was
            // built with, reachable.
            DeleteDialogHolder.deleteDialog = new WeakReference<>(dialog);
            dialog.show();
        }
    }

    //endregion

    //region Attributes

    public final Context context;
    public final Runnable onConfirm;

    //endregion
}
