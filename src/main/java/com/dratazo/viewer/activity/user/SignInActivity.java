/*
 * Handles the sign-in screen: it checks the email and password fields on the client side, then
 * starts the viewer's sign-in with a SignInCallback. That callback and SignInErrorTask reach back
 * into this activity's public fields to show the result. Back leaves for the publications list or
 * exits the app, depending on whether the current user has publications.
 */
package com.dratazo.viewer.activity.user;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatEditText;

import com.beingenious.pandaviewer.R;
import com.google.android.material.button.MaterialButton;
import com.dratazo.sdk.external.PSCHelper;
import com.dratazo.sdk.external.PSCPublication;
import com.dratazo.sdk.external.PSCViewer;
import com.dratazo.viewer.activity.publications.PublicationsActivity;
import com.dratazo.viewer.application.Application;

import java.util.ArrayList;

import app.dialog.ClearSignOutDialogRunnable;
import app.signin.SignInUiUpdater;
import fullscreen.loading.BaseActivity;

public class SignInActivity extends BaseActivity {

    public AppCompatEditText emailField;
    public AppCompatEditText passwordField;
    public MaterialButton signInButton;
    public ProgressBar progressBar;

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_login_activity);

        this.emailField = findViewById(R.id.login_email_edit_text);
        this.passwordField = findViewById(R.id.login_password_edit_text);
        this.signInButton = findViewById(R.id.login_valid_button);
        this.progressBar = findViewById(R.id.login_valid_progress_bar);

        // The progress bar's indeterminate drawable is tinted white.
        this.progressBar.getIndeterminateDrawable().setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_ATOP);
        this.signInButton.setText(getResources().getString(R.string.sign_action_sign_in).toUpperCase());
        this.signInButton.setBackgroundColor(Color.TRANSPARENT);

        this.passwordField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
                // IME_NULL is what Android passes when the enter key, not an IME action button,
                // triggers the editor action, so that key submits the form.
                if (id == EditorInfo.IME_NULL) {
                    attemptSignIn(SignInActivity.this);
                    return true;
                }
                return false;
            }
        });

        this.signInButton.setOnClickListener(
            new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    attemptSignIn(SignInActivity.this);
                }
            }
        );
    }

    @Override
    public final void onBackPressed() {
        // A missing current user counts the same as one with no publications.
        ArrayList<PSCPublication> publications = PSCViewer.getInstance().getCurrentUser() != null
                ? PSCViewer.getInstance().getCurrentUser().getPublications() : null;

        if (publications != null && publications.size() != 0) {
            PublicationsActivity.launchWithReload();
        } else {
            Application.instance.exit();
        }
    }

    /**
     * Static, and it takes the activity as a parameter, so the listeners and other classes can run
     * it on any instance. The password is checked before the email, so when both fail the focus
     * lands on the email field. For example, an empty email with the password "abc" marks both
     * fields and focuses the email; a valid email with "abc" marks only the password and starts no
     * sign-in.
     */
    public static void attemptSignIn(SignInActivity activity) {
        // Earlier errors are cleared first, so only the problems found in this attempt are shown.
        activity.emailField.setError(null);
        activity.passwordField.setError(null);

        String email = activity.emailField.getText().toString().trim();
        String password = activity.passwordField.getText().toString();

        boolean cancel = false;
        View focusView = null;

        // Only a non-empty password is length-checked, and it must have at least 6 characters.
        if (!TextUtils.isEmpty(password)) {
            boolean passwordMinLength = false;

            if (password.length() > 5) {
                passwordMinLength = true;
            }
            if (!passwordMinLength) {
                activity.passwordField.setError(activity.getString(R.string.sign_error_invalid_password));
                focusView = activity.passwordField;
                cancel = true;
            }
        }

        if (TextUtils.isEmpty(email)) {
            activity.emailField.setError(activity.getString(R.string.sign_error_field_required));
            focusView = activity.emailField;
            cancel = true;
        } else {
            if (!Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
                activity.emailField.setError(activity.getString(R.string.sign_error_invalid_email));
                focusView = activity.emailField;
                cancel = true;
            } else {
                // Sign-in starts only when the email is valid and the password check did not fail;
                // the UI updater runs with true before the request is made.
                if (!cancel) {
                    activity.runOnUiThread(new SignInUiUpdater(activity, true));
                    SignInCallback authCallback = new SignInCallback(activity);
                    PSCViewer.getInstance().signIn(email, password, authCallback);
                }
            }
        }
        if (cancel) {
            View view = focusView;
            view.requestFocus();

            if (activity.getCurrentFocus() != null) {
                InputMethodManager keyboard = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
                keyboard.toggleSoftInput(2, 1);
            }
        }
    }

    /**
     * The application context is not an activity, so FLAG_ACTIVITY_NEW_TASK is needed, and
     * CLEAR_TASK with CLEAR_TOP leaves sign-in as the only activity in its task.
     */
    public static void startSignInActivity() {
        Context context = Application.instance.getContext();
        Intent intent = new Intent(context, SignInActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    @Override
    public final void onResume() {
        super.onResume();
        PSCHelper.THREAD().runOnUiThread(new ClearSignOutDialogRunnable());
    }
}
