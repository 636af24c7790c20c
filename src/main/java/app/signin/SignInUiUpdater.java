/*
 * Applies one fixed loading state to SignInActivity's form as a Runnable that a caller can hand to
 * the UI thread; the state is set at construction and run applies it to the inputs, the progress
 * bar and the keyboard.
 */
package app.signin;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.dratazo.viewer.activity.user.SignInActivity;

/**
 * Enables or disables the sign-in form according to the loading state
 * and hides the soft keyboard.
 *
 * @see SignInActivity
 */
public final class SignInUiUpdater implements Runnable {

    public final SignInActivity activity;
    /**
     * True disables the email field, the password field and the button and shows the progress bar;
     * false does the reverse.
     */
    public final boolean loading;

    public SignInUiUpdater(SignInActivity activity, boolean loading) {
        this.activity = activity;
        this.loading = loading;
    }

    @Override
    public final void run() {
        activity.emailField.setEnabled(!loading);
        activity.passwordField.setEnabled(!loading);
        activity.signInButton.setEnabled(!loading);
        // GONE rather than INVISIBLE, so the hidden bar takes no layout space.
        activity.progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);

        // Automatically remove keyboard
        View currentFocusView = activity.getCurrentFocus();
        // The keyboard is hidden only when some view has focus, because the window token comes
        // from that view.
        if (currentFocusView != null) {
            InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(currentFocusView.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
}
