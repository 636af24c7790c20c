/*
 * Static weak slot for the sign-out dialog that is currently shown.
 */
package app.dialog;

import com.afollestad.materialdialogs.MaterialDialog;

import java.lang.ref.WeakReference;

public final class SignOutDialogHolder {
    public static WeakReference<MaterialDialog> signOutDialog;
}
