/*
 * Handles the user-fetch HTTP result. Statuses from 200 to 399 parse and store the user and report
 * it. A first 401 signs in again with the stored email and password and then fetches again with
 * retry set, so a second 401 ends in NotAllowed. Other statuses give NotAllowed and transport
 * errors give Unknown. context.callback is used without a null check because fetchUser always
 * passes its own wrapper callback.
 */
package app.user;

import com.koushikdutta.async.http.AsyncHttpResponse;

import app.account.UserManager;

import com.dratazo.sdk.core.users.PSCUserModel;
import com.dratazo.sdk.external.PSCException;
import com.dratazo.sdk.external.PSCUser;

public final class RetryResponseTask implements Runnable {
    public final UserFetchCallback context;
    public final Exception error;
    public final AsyncHttpResponse response;
    public final String userJson;

    public final void run() {
        if (error == null) {
            final int code = response.code();
            // Unlike the sign-in path, which accepts only 2xx, 3xx statuses count as success here.
            if (code >= 200 && code < 400) {
                PSCUserModel userModel = UserSessionService.parseUser(userJson);
                if (userModel != null) {
                    // null is passed as the password on this path.
                    UserManager.getInstance().setUser(userModel, null);
                    context.callback.onComplete(userModel.getUser());
                } else {
                    context.callback.onError(new PSCException(PSCException.PSCExceptionType.Unknown));
                }
            } else if (code == 401) {
                if (!context.retry) {
                    // Signs in again using the password that LoginResponseTask stored in
                    // UserManager.
                    UserSessionService.signIn(context.user.getEmail(), UserManager.getInstance().password,
                            new PSCUser.PSCUserCallback() {
                                // A failed re-sign-in is reported through the wrapper callback.
                                public final void onError(PSCException exc) {
                                    context.callback.onError(exc);
                                }

                                public final void onComplete(PSCUser user) {
                                    // The new fetch gets the caller's original callback and retry
                                    // set to true, so a second 401 stops at NotAllowed instead of
                                    // looping.
                                    UserSessionService.fetchUser(user, context.originalCallback, true);
                                }
                            });
                } else {
                    context.callback.onError(new PSCException(PSCException.PSCExceptionType.NotAllowed));
                }
            } else {
                context.callback.onError(new PSCException(PSCException.PSCExceptionType.NotAllowed));
            }
        } else {
            context.callback.onError(new PSCException(PSCException.PSCExceptionType.Unknown, error));
        }

    }

    public RetryResponseTask(UserFetchCallback context, Exception error, AsyncHttpResponse response, String userJson) {
        this.context = context;
        this.error = error;
        this.response = response;
        this.userJson = userJson;
    }
}
