/*
 * Holds the password and the caller's callback for one sign-in request. When the HTTP response
 * string arrives, it wraps the result in a LoginResponseTask and hands it to
 * Threads.runOnCachedPool.
 */
package app.user;

import com.koushikdutta.async.http.AsyncHttpResponse;

import app.util.Threads;

import com.dratazo.sdk.external.PSCUser;

final class SignInContext extends com.koushikdutta.async.http.AsyncHttpClient.StringCallback {
    final String password;
    final PSCUser.PSCUserCallback callback;

    @Override
    public final void onCompleted(Exception error, AsyncHttpResponse response, String userJson) {
        Runnable task = new LoginResponseTask(this, error, response, userJson);
        Threads.runOnCachedPool(task);
    }

    SignInContext(String password, PSCUser.PSCUserCallback callback) {
        this.password = password;
        this.callback = callback;
    }
}
