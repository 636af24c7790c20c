/*
 * Static weak slot for the error dialog that is currently shown.
 */
package app.dialog;

import com.afollestad.materialdialogs.MaterialDialog;

import java.lang.ref.WeakReference;

public final class ErrorDialogHolder {
    public static WeakReference<MaterialDialog> errorDialog;
}
