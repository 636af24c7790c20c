package app.sync2;

import app.config.AppGlobals;

import app.account.UserManager;
import app.http.HttpResponse;
import app.publication2.PublicationManager;
import app.user.UserSessionService;
import app.util.JsonBridge;

import com.dratazo.sdk.core.publications.PSCPublicationModel;
import com.dratazo.sdk.core.users.PSCUserModel;
import com.dratazo.sdk.external.PSCException;
import com.dratazo.sdk.external.PSCPublication;
import com.dratazo.sdk.external.PSCUser;

import java.util.HashMap;

/**
 * Run by {@link PublicationSyncCallback} once a response arrives. Parses
 * a single-publication JSON response, updates {@link PublicationManager},
 * and notifies the caller. On a 401 that has not been retried yet,
 * re-authenticates and retries the same single-publication sync once;
 * all other failures are surfaced as a typed {@link PSCException}.
 */
public final class PublicationSyncResultRunnable implements Runnable {

    public final PublicationSyncCallback syncCallback;
    public final Exception error;
    public final HttpResponse response;
    public final String body;
    public PublicationSyncResultRunnable(PublicationSyncCallback syncCallback, Exception error, HttpResponse response, String body) {
        this.syncCallback = syncCallback;
        this.error = error;
        this.response = response;
        this.body = body;
    }

    /**
     * Runs on a cached-pool thread, so every callback below is invoked off the UI thread.
     */
    @Override
    public final void run() {
        // No transport exception? Inspect the HTTP status.
        if (error == null) {
            // When error is null, response must be non-null.
            int status = response.getStatusCode();
            // Only 2xx counts as success here.
            if (status >= 200 && status < 300) {
                // 2xx — parse JSON into a PSCPublicationModel and
                // store/update it.
                HashMap<String, Object> json = (HashMap<String, Object>) JsonBridge.fromJson(body, HashMap.class);
                if (json != null) {
                    // Stored in seconds. For example, 1700000000123 ms becomes 1700000000.
                    json.put("lastSyncTime", System.currentTimeMillis() / 1000L);
                    PSCPublicationModel model = new PSCPublicationModel(json);
                    PublicationManager mgr = PublicationManager.getInstance();
                    PSCPublication existing = mgr.findPublicationById(model.getId());
                    // When the existing entry is downloading, the fresh model is dropped.
                    // Listeners are still notified and onComplete still fires.
                    if (existing == null || !existing.isDownloading()) {
                        // Currently downloading publications are not
                        // overwritten by a fresh sync.
                        mgr.addModel(model);
                    }
                    mgr.notifyChanged();
                    PSCPublication.PSPublicationSynchronizeCallback cb = syncCallback.callback;
                    if (cb != null) {
                        // The caller receives the publication object it passed in, not one rebuilt
                        // from the model.
                        cb.onComplete(syncCallback.publication);
                    }
                } else {
                    PSCPublication.PSPublicationSynchronizeCallback cb = syncCallback.callback;
                    if (cb != null) {
                        cb.onError(syncCallback.publication,
                                new PSCException(PSCException.PSCExceptionType.PublicationsIsNull));
                    }
                }
            } else {
                // Non-2xx — translate 401 / 403 to typed errors; on a
                // first 401, refresh the session and re-run this
                // single-publication sync.
                PSCPublication.PSPublicationSynchronizeCallback cb = syncCallback.callback;
                // With no callback, a failure is dropped entirely, and a 401 triggers no
                // re-authentication.
                if (cb != null) {
                    if (status == 401) {
                        PSCUserModel user = null;
                        // When AppGlobals.isUserMode() is false, user stays null, so a 401 always ends as
                        // NotAllowed.
                        if (AppGlobals.isUserMode()) {
                            user = UserManager.getInstance().getCurrentUser();
                        }
                        if (syncCallback.retried || user == null) {
                            // Already retried or no known user — surface
                            // 401 as permission-denied.
                            syncCallback.callback.onError(syncCallback.publication,
                                    new PSCException(PSCException.PSCExceptionType.NotAllowed));
                        } else {
                            // Re-authenticate, then retry the same
                            // single-publication sync via PublicationSyncer.
                            UserSessionService.signIn(user.getEmail(),
                                    UserManager.getInstance().password,
                                    new PSCUser.PSCUserCallback() {
                                        @Override
                                        public final void onComplete(PSCUser user) {
                                            // Passes retried = true, so a 401 on the retry pass
                                            // ends as NotAllowed instead of looping.
                                            PublicationSyncer.synchronizePublication(
                                                    syncCallback.publication,
                                                    syncCallback.callback,
                                                    true);
                                        }

                                        @Override
                                        public final void onError(PSCException exception) {
                                            // A failed sign-in is reported with the sign-in's own
                                            // exception.
                                            syncCallback.callback.onError(syncCallback.publication, exception);
                                        }
                                    });
                        }
                    } else {
                        // Any status other than 401 or 403 becomes Unknown with no cause attached.
                        // For example, 500 becomes Unknown.
                        PSCException.PSCExceptionType type = PSCException.PSCExceptionType.Unknown;
                        if (status == 403) {
                            type = PSCException.PSCExceptionType.NotAllowed;
                        }
                        cb.onError(syncCallback.publication, new PSCException(type));
                    }
                }
            }
        } else {
            // Transport-level exception — surface as Unknown wrapping
            // the underlying error.
            PSCPublication.PSPublicationSynchronizeCallback cb = syncCallback.callback;
            if (cb != null) {
                // The transport exception is attached as the cause.
                cb.onError(syncCallback.publication,
                        new PSCException(PSCException.PSCExceptionType.Unknown, error));
            }
        }
    }
}
