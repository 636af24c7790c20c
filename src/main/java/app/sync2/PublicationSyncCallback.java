package app.sync2;

import app.http.ConfigHolder.RequestCallback;
import app.http.HttpResponse;
import app.util.Threads;

import com.dratazo.sdk.external.PSCPublication;

/**
 * Network callback for a single-publication sync. Holds the original
 * caller's callback, the target publication, and the
 * already-retried-once flag used to cap the 401 retry at one retry per
 * call.
 */
public final class PublicationSyncCallback extends RequestCallback {

    /** The caller's callback — invoked after parse + bookkeeping. */
    public final PSCPublication.PSPublicationSynchronizeCallback callback;

    /** The publication we're syncing. */
    public final PSCPublication publication;

    /** {@code true} on the post-401 retry pass — caps the retry at one
     *  attempt per call. */
    public final boolean retried;

    /**
     * retried is false on a first call and true only on the retry issued after re-authentication.
     */
    public PublicationSyncCallback(PSCPublication.PSPublicationSynchronizeCallback callback, PSCPublication publication, boolean retried) {
        this.callback = callback;
        this.publication = publication;
        this.retried = retried;
    }

    @Override
    public final void onResponse(Exception error, Object response, Object body) {
        // The response must be an HttpResponse and the body a String, or the casts throw. Parsing
        // is handed to a pool thread, away from the network callback.
        Threads.runOnCachedPool(new PublicationSyncResultRunnable(this, error, (HttpResponse) response, (String) body));
    }
}
