/*
 * Sends publication sync requests to the server and hands each response to a callback object that
 * carries the caller's callback and a retried flag. A result runnable on the other side may sign
 * in again after a 401 and call back into the first two methods with retried set to true, so each
 * call retries at most once. The third method chains per-publication syncs one after another by
 * consuming the list it is given. Every failure found before a request is sent is reported
 * straight to the caller's callback.
 */
package app.sync2;

import app.config.AppGlobals;

import app.account.UserManager;
import app.channels.ChannelManager;
import app.http.BaseRequest;
import app.http.HttpRequest;
import app.http.JsonBody;
import app.http.JsonRequest;
import app.network.NetworkUtils;
import app.config.AppPaths;
import app.publication2.PublicationManager;
import app.user.UserSessionService;
import app.util.JsonBridge;

import com.dratazo.sdk.core.publications.PSCPublicationModel;
import com.dratazo.sdk.core.users.PSCUserModel;
import com.dratazo.sdk.external.PSCChannel;
import com.dratazo.sdk.external.PSCException;
import com.dratazo.sdk.external.PSCPublication;
import com.dratazo.sdk.external.PSCUser;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Helpers for synchronizing publications with the server.
 */
public final class PublicationSyncer extends AppPaths {

    /**
     * Sync a single publication. Depending on {@code AppGlobals.isUserMode()}, the request
     * body carries either the publication's {@code links} (with the
     * session cookie) or the current channel id. On 401, the response
     * handler retries once after re-authenticating via
     * {@link UserSessionService#signIn}; other failures are surfaced as
     * a typed {@link PSCException}.
     */
    public static void synchronizePublication(PSCPublication publication,
                                              PSCPublication.PSPublicationSynchronizeCallback callback,
                                              boolean retried) {
        // The connectivity check comes before the model lookup, so an unknown publication still
        // reports NoInternetConnection while offline.
        if (!NetworkUtils.isOnline()) {
            if (callback != null) {
                callback.onError(publication,
                        new PSCException(PSCException.PSCExceptionType.NoInternetConnection));
            }
        } else {
            // The stored model, not the passed publication, supplies the links sent in user mode.
            // A publication that PublicationManager does not know ends in PublicationsIsNull, and
            // no request is sent.
            PSCPublicationModel model =
                    PublicationManager.getInstance().findModelById(publication.getId());
            if (model != null) {
                try {
                    // For example, a base URL B and a publication id 42 give
                    // B/api/publications/42.json.
                    String url = String.format(
                            "%s/api/publications/%s.json",
                            AppPaths.getBaseUrl(),
                            publication.getId());
                    BaseRequest request = new JsonRequest(url);

                    // The body stays an empty JSON object when user mode has no links, or when no
                    // channel is current; it is still sent.
                    HashMap<String, Object> body = new HashMap<>();
                    if (AppGlobals.isUserMode()) {
                        // Send the session cookie and the publication's
                        // links.
                        String cookie = UserSessionService.getSessionCookie();
                        ArrayList<String> links = model.getLinks();
                        if (cookie != null) {
                            request.addHeader("Cookie", cookie);
                        }
                        if (links != null) {
                            body.put("links", links);
                        }
                    } else {
                        // Include the channel id if one is set.
                        PSCChannel channel = ChannelManager.getInstance().currentChannel;
                        if (channel != null) {
                            body.put("channel_id", channel.getId());
                        }
                    }

                    // The map is turned into a JSON string by JsonBridge and then parsed into a
                    // JSONObject. A failure here falls into the catch below and is reported as
                    // Unknown.
                    request.body = new JsonBody(new JSONObject(JsonBridge.toJson(body, null)));
                    // The retried flag travels with the callback so that the response handler can
                    // tell whether a 401 may still lead to a sign-in and one more call here.
                    AppPaths.send(request,
                            new PublicationSyncCallback(callback, publication, retried));
                } catch (Exception e) {
                    // Only exceptions thrown while building or sending the request end up here.
                    // Failures in the response arrive later through PublicationSyncCallback.
                    if (callback != null) {
                        callback.onError(publication,
                                new PSCException(PSCException.PSCExceptionType.Unknown, e));
                    }
                }
            } else if (callback != null) {
                callback.onError(publication,
                        new PSCException(PSCException.PSCExceptionType.PublicationsIsNull));
            }
        }
    }

    /**
     * Sync the current signed-in user's publications list. Without a
     * current user the callback gets a
     * {@link PSCException.PSCExceptionType#NotAllowed}.
     */
    public static void synchronizeUserPublications(
            PSCUser.PSCUserSynchronizeCallback callback,
            Boolean retried) {
        if (!NetworkUtils.isOnline()) {
            if (callback != null) {
                callback.onError(new PSCException(PSCException.PSCExceptionType.NoInternetConnection));
            }
        } else {
            // A current user is required whatever AppGlobals.isUserMode() returns, unlike the
            // single-publication sync.
            PSCUserModel user = UserManager.getInstance().getCurrentUser();
            if (user != null) {
                String url = AppPaths.getBaseUrl() + "/api/publications/get_by_user.json";
                // A plain HttpRequest with no body is used; only the session cookie is attached,
                // when one exists.
                BaseRequest request = new HttpRequest(url);
                String cookie = UserSessionService.getSessionCookie();
                if (cookie != null) {
                    request.addHeader("Cookie", cookie);
                }
                // The user is captured so that a 401 handler can sign in again with that user's
                // email.
                AppPaths.send(request,
                        new UserPublicationsCallback(callback, retried, user));
            } else if (callback != null) {
                callback.onError(new PSCException(PSCException.PSCExceptionType.NotAllowed));
            }
        }
    }

    /**
     * Recursively drain a queue of publications, syncing each one in
     * sequence and invoking
     * {@link PSCUser.PSCUserSynchronizeCallback#onComplete()} when the
     * queue is empty.
     */
    public static void synchronizePublicationsInSequence(
            final ArrayList<PSCPublication> publications,
            final PSCUser.PSCUserSynchronizeCallback callback) {
        // The head is removed from the caller's own list, so the list is empty once the chain
        // ends. A null list and an empty list both go straight to onComplete.
        if (publications != null && publications.size() > 0) {
            PSCPublication head = publications.remove(0);
            // The next sync starts only from this callback, so at most one request from the chain
            // is in flight at a time. If synchronize never calls back, the chain stops and
            // onComplete never fires.
            head.synchronize(new PSCPublication.PSPublicationSynchronizeCallback() {
                @Override
                public final void onComplete(PSCPublication publication) {
                    synchronizePublicationsInSequence(publications, callback);
                }

                // Errors do not stop the chain. onComplete fires even when every entry failed, and
                // the individual errors are not passed on.
                @Override
                public final void onError(PSCPublication publication, PSCException exception) {
                    // On error, continue with the next entry.
                    synchronizePublicationsInSequence(publications, callback);
                }
            });
        } else if (callback != null) {
            callback.onComplete();
        }
    }
}
