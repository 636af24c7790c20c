/*
 * Static weak slot for the synchronize progress dialog that is currently shown.
 */
package app.dialog;

import com.afollestad.materialdialogs.MaterialDialog;

import java.lang.ref.WeakReference;

public final class SynchronizeDialogHolder {
    public static WeakReference<MaterialDialog> synchronizeDialog;
}
