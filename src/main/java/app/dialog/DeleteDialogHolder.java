/*
 * Static weak slot for the delete dialog that is currently shown.
 */
package app.dialog;

import com.afollestad.materialdialogs.MaterialDialog;

import java.lang.ref.WeakReference;

public final class DeleteDialogHolder {
    public static WeakReference<MaterialDialog> deleteDialog;
}
