/*
 * Shows a blocking progress dialog while synchronization runs. It first posts
 * ClearSynchronizeDialogRunnable to the UI thread, then builds a dialog only if the slot is empty
 * at that moment. The dialog cannot be cancelled by the user, so it stays until code dismisses it.
 * SynchronizeDismissListener then empties the slot.
 */
package app.dialog;

import android.content.Context;

import com.afollestad.materialdialogs.MaterialDialog;
import com.beingenious.pandaviewer.R;
import com.dratazo.sdk.external.PSCHelper;

import theme.ThemeManager;

import java.lang.ref.WeakReference;

public final class SynchronizeDialogRunnable implements Runnable {

    //region Constructor

    public SynchronizeDialogRunnable(Context context){
        this.context = context;
    }

    //endregion

    //region Runnable

    @Override
    public void run() {

        PSCHelper.THREAD().runOnUiThread(new ClearSynchronizeDialogRunnable());

        // A dialog is built only when the posted clear has already emptied the slot.
        if(SynchronizeDialogHolder.synchronizeDialog == null){

            MaterialDialog.Builder builder = new MaterialDialog.Builder(context);

            builder.widgetColor(ThemeManager.getInstance().getColor(ThemeManager.ThemeColor.PRIMARY));
            builder.title(PSCHelper.RESOURCE().getString(R.string.synchronize_dialog_title));
            builder.content(PSCHelper.RESOURCE().getString(R.string.synchronize_dialog_message));
            // The back key and outside touches are ignored, so ClearSynchronizeDialogRunnable or
            // other code must close it.
            builder.cancelable(false);
            builder.canceledOnTouchOutside(false);
            // The progress bar is indeterminate, a spinner with no completion value.
            builder.progress(true, -2);

            builder.dismissListener(new SynchronizeDismissListener());

            MaterialDialog dialog = builder.build();
            // A weak reference keeps the holder from holding the dialog and its context reachable.
            SynchronizeDialogHolder.synchronizeDialog = new WeakReference<>(dialog);

            dialog.show();
        }
    }

    //endregion

    //region Attributes

    public final Context context;

    //endregion
}
