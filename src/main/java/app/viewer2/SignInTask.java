/*
 * Carries sign-in credentials and the callback onto a pool thread, where UserSessionService.signIn
 * does the work and reports through the callback.
 */
package app.viewer2;

import com.dratazo.sdk.external.PSCUser;

import app.user.UserSessionService;

final class SignInTask implements Runnable {
    private final String email;
    private final String password;
    private final PSCUser.PSCUserCallback callback;

    public SignInTask(String email, String password, PSCUser.PSCUserCallback callback) {
        this.email = email;
        this.password = password;
        this.callback = callback;
    }

    @Override
    public void run() {
        UserSessionService.signIn(email, password, callback);
    }

}
