/*
 * Handles the sign-in HTTP result. On a 2xx status it parses the user JSON, saves the session
 * cookie, passes the user and password to UserManager and reports the user. A 401 becomes
 * InvalidUserOrBadPassword, and other statuses and transport errors become Unknown. Each callback
 * use is skipped when the caller gave no callback.
 */
package app.user;

import com.koushikdutta.async.http.AsyncHttpResponse;

import app.reporting.ErrorReporter;

import app.util.PrefsStore;

import app.account.UserManager;

import com.dratazo.sdk.core.users.PSCUserModel;
import com.dratazo.sdk.external.PSCException;
import com.dratazo.sdk.external.PSCUser;

import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

public final class LoginResponseTask implements Runnable {
    public final SignInContext context;
    public final Exception error;
    public final AsyncHttpResponse response;
    public final String userJson;

    public final void run() {
        if (error == null) {
            // The response is read only when error is null.
            final int code = response.code();
            if (code >= 200 && code < 300) {
                String cookie = null;
                PSCUserModel userModel = UserSessionService.parseUser(userJson);
                // The header is looked up by the lowercase name "set-cookie".
                List<String> cookies = response.headers().getAll("Set-Cookie".toLowerCase(Locale.US));
                if (cookies != null) {
                    Iterator<String> iterator = cookies.iterator();
                    while (true) {
                        if (!iterator.hasNext()) {
                            break;
                        }
                        String current = iterator.next();
                        // Only the first matching cookie is kept, cut to its name=value part:
                        // "_dratazo_session=abc; path=/; HttpOnly" becomes "_dratazo_session=abc",
                        // which fetchUser later sends as the Cookie header.
                        if (current.startsWith("_dratazo_session")) {
                            cookie = current.split(";")[0];
                            break;
                        }
                    }

                    // If no session cookie is found, the stored value is left as it was.
                    if (cookie != null) {
                        PrefsStore.putPref("_com.dratazo.dratazo.cookie", cookie);
                    }
                }

                // The cookie is saved even when parsing fails and Unknown is reported.
                if (userModel != null) {
                    // The password is kept so that RetryResponseTask can sign in again after a
                    // 401.
                    UserManager.getInstance().setUser(userModel, context.password);
                    if (context.callback != null) {
                        context.callback.onComplete(userModel.getUser());
                    }
                } else if (context.callback != null) {
                    context.callback.onError(new PSCException(PSCException.PSCExceptionType.Unknown));
                }
            } else if (context.callback != null) {
                PSCException e = new PSCException(PSCException.PSCExceptionType.Unknown, null);
                // For example, status 401 gives InvalidUserOrBadPassword, while 500 keeps Unknown.
                if (code == 401) {
                    e = new PSCException(PSCException.PSCExceptionType.InvalidUserOrBadPassword, null);
                }

                // This throws NullPointerException if no reporter instance exists, before the
                // callback is reached.
                Objects.requireNonNull(ErrorReporter.getInstance());
                context.callback.onError(e);
            }
        } else {
            Objects.requireNonNull(ErrorReporter.getInstance());
            if (context.callback != null) {
                context.callback.onError(new PSCException(PSCException.PSCExceptionType.Unknown, error));
            }
        }

    }

    public LoginResponseTask(SignInContext context, Exception error, AsyncHttpResponse response, String userJson) {
        this.context = context;
        this.error = error;
        this.response = response;
        this.userJson = userJson;
    }
}
