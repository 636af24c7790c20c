/*
 * Static entry points for the user session. signIn posts {"user":{"email","password"}} to
 * /users/sign_in.json, and fetchUser GETs /users/get.json with the saved session cookie. Both
 * check connectivity first and report NoInternetConnection without sending. Responses go through
 * SignInContext to LoginResponseTask and through UserFetchCallback to RetryResponseTask, which use
 * parseUser; getSessionCookie reads the cookie that LoginResponseTask saved.
 */
package app.user;

import com.koushikdutta.async.http.AsyncHttpGet;
import com.koushikdutta.async.http.AsyncHttpPost;
import com.koushikdutta.async.http.AsyncHttpRequest;

import app.network.NetworkUtils;

import app.reporting.ErrorReporter;

import app.util.JsonBridge;
import app.util.PrefsStore;

import com.dratazo.sdk.core.users.PSCUserModel;
import com.dratazo.sdk.external.PSCException;
import com.dratazo.sdk.external.PSCUser;

import com.koushikdutta.async.http.body.JSONObjectBody;

import java.util.HashMap;
import java.util.Objects;

import app.config.AppPaths;

import org.json.JSONObject;

public final class UserSessionService extends AppPaths {
    public static void fetchUser(PSCUser user, PSCUser.PSCUserCallback callback, Boolean retry) {
        boolean connected = NetworkUtils.isNetworkAvailable();
        // The wrapper accepts a null caller callback, which is what lets RetryResponseTask call it
        // without checking.
        PSCUser.PSCUserCallback userCallback = new PSCUser.PSCUserCallback() {
            public final void onError(PSCException exc) {
                Objects.requireNonNull(ErrorReporter.getInstance());
                if (callback != null) {
                    callback.onError(exc);
                }
            }

            public final void onComplete(PSCUser user) {
                if (callback != null) {
                    callback.onComplete(user);
                }
            }
        };

        if (!connected) {
            userCallback.onError(new PSCException(PSCException.PSCExceptionType.NoInternetConnection));
        } else {
            AsyncHttpRequest request = new AsyncHttpGet(getBaseUrl() + "/users/get.json");
            // With no saved cookie, the request is sent without a Cookie header.
            String cookie = getSessionCookie();
            if (cookie != null) {
                request.addHeader("Cookie", cookie);
            }

            // The caller's callback is passed twice, once wrapped and once as the original for a
            // retry after a 401.
            send(request, new UserFetchCallback(userCallback, retry, user, callback));
        }
    }

    /**
     * Returns null when JsonBridge yields null. Otherwise it removes the "boot" and
     * "custom_attributes" keys before building the model.
     */
    public static PSCUserModel parseUser(String json) {
        @SuppressWarnings("unchecked")
        HashMap<String, Object> rawData = JsonBridge.fromJson(json, HashMap.class);
        if (rawData == null) return null;

        rawData.remove("boot");
        rawData.remove("custom_attributes");
        return new PSCUserModel(rawData);
    }

    public static void signIn(String email, String password, PSCUser.PSCUserCallback callback) {
        // The request is built before the connectivity check and is simply not used when offline.
        AsyncHttpRequest request = new AsyncHttpPost(getBaseUrl() + "/users/sign_in.json");
        if (!NetworkUtils.isNetworkAvailable()) {
            Objects.requireNonNull(ErrorReporter.getInstance());
            if (callback != null) {
                callback.onError(new PSCException(PSCException.PSCExceptionType.NoInternetConnection));
            }
        } else {
            // If building the body throws, Unknown is reported and nothing is sent.
            try {
                JSONObject credentials = new JSONObject();
                credentials.put("email", email);
                credentials.put("password", password);
                JSONObject body = new JSONObject();
                body.put("user", credentials);
                request.setBody(new JSONObjectBody(body));
            } catch (Exception ex) {
                Objects.requireNonNull(ErrorReporter.getInstance());
                if (callback != null) {
                    callback.onError(new PSCException(PSCException.PSCExceptionType.Unknown, ex));
                }
                return;
            }

            send(request, new SignInContext(password, callback));
        }
    }

    /**
     * Reads the value that LoginResponseTask stored under the same key.
     */
    public static String getSessionCookie() {
        return PrefsStore.getPref("_com.dratazo.dratazo.cookie");
    }
}
