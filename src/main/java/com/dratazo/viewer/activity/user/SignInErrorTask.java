/*
 * Shows a sign-in error message on the sign-in screen and gives focus back to the password field.
 */
package com.dratazo.viewer.activity.user;

import app.signin.SignInUiUpdater;

public final class SignInErrorTask implements Runnable {

    public final SignInCallback owner;
    public final String errorMessage;

    public SignInErrorTask(SignInCallback owner, String errorMessage) {
        this.owner = owner;
        this.errorMessage = errorMessage;
    }

    @Override
    public void run() {
        // The UI updater runs with false here, the opposite of the true passed when sign-in
        // started.
        owner.activity.runOnUiThread(new SignInUiUpdater(owner.activity, false));
        // The message goes on the password field whatever the failure was, including sync errors.
        owner.activity.passwordField.setError(this.errorMessage);
        owner.activity.passwordField.requestFocus();
    }
}
