package app.sync2;

import app.http.ConfigHolder.RequestCallback;
import app.http.HttpResponse;
import app.util.Threads;

import com.dratazo.sdk.core.users.PSCUserModel;
import com.dratazo.sdk.external.PSCUser;

/**
 * Network callback for a user-publications sync. Holds the original
 * caller's callback, the already-retried-once flag, and the user
 * whose email is used to re-authenticate on 401. The
 * {@code retried} flag caps the retry at one per call —
 * a second 401 surfaces as a typed
 * {@link com.dratazo.sdk.external.PSCException}.
 */
public final class UserPublicationsCallback extends RequestCallback {

    /** The caller's callback — invoked after parse + bookkeeping. */
    public final PSCUser.PSCUserSynchronizeCallback callback;

    /** {@code true} on the post-401 retry pass — passed through to
     *  {@link PublicationSyncer#synchronizeUserPublications}. */
    public final Boolean retried;

    /** The user whose email we use to re-authenticate on 401. */
    public final PSCUserModel user;

    /**
     * retried must be non-null, because it is unboxed when a 401 arrives.
     */
    public UserPublicationsCallback(PSCUser.PSCUserSynchronizeCallback callback, Boolean retried, PSCUserModel user) {
        this.callback = callback;
        this.retried = retried;
        this.user = user;
    }

    @Override
    public final void onResponse(Exception error, Object response, Object body) {
        // The response must be an HttpResponse and the body a String. Result handling runs on a
        // pool thread, as for single-publication syncs.
        Threads.runOnCachedPool(new UserPublicationsResultRunnable(this, error, (HttpResponse) response, (String) body));
    }
}
