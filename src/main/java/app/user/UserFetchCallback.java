/*
 * Holds the state of one user fetch: the wrapped callback, whether this attempt is already a
 * retry, the user being fetched and the caller's original callback. When the response arrives, it
 * queues a RetryResponseTask through Threads.runOnCachedPool.
 */
package app.user;

import com.koushikdutta.async.http.AsyncHttpResponse;

import app.util.Threads;

import com.dratazo.sdk.external.PSCUser;

public final class UserFetchCallback extends com.koushikdutta.async.http.AsyncHttpClient.StringCallback {
    public final PSCUser.PSCUserCallback callback;
    public final Boolean retry;
    public final PSCUser user;
    /**
     * After a re-sign-in this callback is handed to fetchUser again, so it is wrapped once more
     * instead of wrapping the wrapper.
     */
    public final PSCUser.PSCUserCallback originalCallback;

    public final void onCompleted(Exception error, AsyncHttpResponse response, String body) {
        Runnable task = new RetryResponseTask(this, error, response, body);
        Threads.runOnCachedPool(task);
    }

    public UserFetchCallback(PSCUser.PSCUserCallback callback, Boolean retry, PSCUser user, PSCUser.PSCUserCallback originalCallback) {
        this.callback = callback;
        this.retry = retry;
        this.user = user;
        this.originalCallback = originalCallback;
    }
}
