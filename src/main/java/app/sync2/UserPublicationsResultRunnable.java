package app.sync2;

import app.account.UserManager;
import app.config.AppConfig;
import app.http.HttpResponse;
import app.publication2.PublicationManager;
import app.user.UserSessionService;
import app.util.JsonBridge;

import com.dratazo.sdk.core.publications.PSCPublicationModel;
import com.dratazo.sdk.external.PSCException;
import com.dratazo.sdk.external.PSCPublication;
import com.dratazo.sdk.external.PSCUser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Run by {@link UserPublicationsCallback} once a response arrives.
 * Parses a user-publications response: each JSON object becomes a
 * {@link PSCPublicationModel} marked with the {@code shared} flag,
 * concatenated (owned first, shared second). Then diffs the local list
 * of "my" + "debug" publications against the resulting list and
 * deletes local entries that are not present remotely.
 */
public final class UserPublicationsResultRunnable implements Runnable {

    public final UserPublicationsCallback callbackHolder;
    public final Exception error;
    public final HttpResponse response;
    public final String body;

    public UserPublicationsResultRunnable(UserPublicationsCallback callbackHolder, Exception error, HttpResponse response, String body) {
        this.callbackHolder = callbackHolder;
        this.error = error;
        this.response = response;
        this.body = body;
    }

    @Override
    public final void run() {
        // No transport exception? Inspect the HTTP status.
        int status = (error == null) ? response.getStatusCode() : 0;

        // Success here is 200 to 299; a 3xx response carries no publications body.
        if (error != null || status < 200 || status >= 300) {
            // First 401: re-authenticate and retry once; a 401 on the
            // retry pass surfaces as NotAllowed.
            if (error == null && status == 401) {
                // Throws NullPointerException if retried is null.
                if (!callbackHolder.retried) {
                    // Re-authenticate via UserSessionService, then
                    // retry via PublicationSyncer.
                    UserSessionService.signIn(
                            callbackHolder.user.getEmail(),
                            UserManager.getInstance().password,
                            new PSCUser.PSCUserCallback() {
                                @Override
                                public final void onComplete(PSCUser user) {
                                    // Boolean.TRUE makes a second 401 end as NotAllowed.
                                    PublicationSyncer.synchronizeUserPublications(
                                            callbackHolder.callback,
                                            Boolean.TRUE);
                                }

                                @Override
                                public final void onError(PSCException exception) {
                                    PSCUser.PSCUserSynchronizeCallback cb =
                                            callbackHolder.callback;
                                    if (cb != null) {
                                        cb.onError(exception);
                                    }
                                }
                            });
                } else {
                    PSCUser.PSCUserSynchronizeCallback cb = callbackHolder.callback;
                    if (cb != null) {
                        cb.onError(new PSCException(PSCException.PSCExceptionType.NotAllowed));
                    }
                }
            } else {
                // Covers transport errors and every failing status except 401. For HTTP failures
                // the cause is null.
                PSCUser.PSCUserSynchronizeCallback cb = callbackHolder.callback;
                if (cb != null) {
                    cb.onError(new PSCException(PSCException.PSCExceptionType.Unknown, error));
                }
            }
        } else {
            // Success — parse the {publications, shared_publications}
            // shape and concatenate.
            String jsonStr = body;
            ArrayList<PSCPublicationModel> remote = new ArrayList<>();
            HashMap<?, ?> envelope = (HashMap<?, ?>) JsonBridge.fromJson(jsonStr, HashMap.class);
            // If the body parses to null or holds neither list, remote stays empty, and the diff
            // below treats every eligible local entry as an orphan.
            if (envelope != null) {
                ArrayList<?> ownedRaw = (ArrayList<?>) envelope.get("publications");
                ArrayList<?> sharedRaw = (ArrayList<?>) envelope.get("shared_publications");

                if (ownedRaw != null) {
                    Iterator<?> it = ownedRaw.iterator();
                    while (it.hasNext()) {
                        // Each element must be a map. It is mutated in place to carry the shared
                        // flag.
                        HashMap<String, Object> json = (HashMap<String, Object>) it.next();
                        json.put("shared", Boolean.FALSE);
                        remote.add(new PSCPublicationModel(json));
                    }
                }

                if (sharedRaw != null) {
                    Iterator<?> it = sharedRaw.iterator();
                    while (it.hasNext()) {
                        HashMap<String, Object> json = (HashMap<String, Object>) it.next();
                        json.put("shared", Boolean.TRUE);
                        remote.add(new PSCPublicationModel(json));
                    }
                }
            }

            // Build the local "my + debug" list.
            PublicationManager mgr = PublicationManager.getInstance();
            // Captured before any addModel call, so local reflects the state before this sync.
            ArrayList<PSCPublication> all = mgr.getAllPublications();
            ArrayList<PSCPublication> local;
            if (all != null) {
                local = new ArrayList<>();
                for (Object obj : all) {
                    PSCPublication pub = (PSCPublication) obj;
                    // Debug publications are always included; others only when isMy() is true.
                    boolean filter = !pub.isDebug() ? pub.isMy() : true;
                    if (filter) {
                        local.add(pub);
                    }
                }
            } else {
                local = null;
            }

            // Apply each remote model to the manager — preserve the
            // existing entry if it's downloading, otherwise replace.
            // The resolved PSCPublication list is used for the
            // local-orphan diff below.
            ArrayList<PSCPublication> resolved = new ArrayList<>();
            final PublicationManager mgr2 = PublicationManager.getInstance();
            Iterator<?> it = remote.iterator();
            while (it.hasNext()) {
                PSCPublicationModel model = (PSCPublicationModel) it.next();
                PSCPublication existing = mgr2.findPublicationById(model.getId());
                // A downloading entry is kept as-is; any other match is replaced by the remote
                // model.
                if (existing == null) {
                    mgr2.addModel(model);
                } else if (!existing.isDownloading()) {
                    mgr2.addModel(model);
                }
                // Looked up again so resolved holds the manager's PSCPublication objects, the same
                // kind the local list holds.
                PSCPublication published = mgr2.findPublicationById(model.getId());
                if (published != null) {
                    resolved.add(published);
                }
            }

            // Orphan diff — delete local publications not in the
            // remote list. Skips items currently downloading or
            // displaying.
            if (local != null) {
                // Orphans are the local entries absent from resolved.
                ArrayList<PSCPublication> orphans = (ArrayList<PSCPublication>) AppConfig.difference(local, resolved);
                for (Object o : orphans) {
                    PSCPublication local_pub = (PSCPublication) o;
                    // Downloading or displayed publications are kept even when missing remotely.
                    if (!local_pub.isDownloading()) {
                        if (!local_pub.isDisplaying()) {
                            mgr.removePublication(local_pub);
                        }
                    }
                }
            }

            // One notification after all additions and removals.
            mgr.notifyChanged();

            PSCUser.PSCUserSynchronizeCallback cb = callbackHolder.callback;
            if (cb != null) {
                cb.onComplete();
            }
        }
    }
}
