/*
 * Looks up data for a link on the server and reports the outcome through the caller's completion
 * callback, wrapped in a LinkCallbackForwarder.
 */
package app.viewer2;

import android.net.Uri;

import app.config.AppPaths;

import com.dratazo.sdk.external.PSCException;
import com.dratazo.sdk.external.PSCViewer;

import app.http.HttpRequest;

import viewer.link.LinkCallbackForwarder;
import viewer.link.LinkRequestCallback;

import app.network.NetworkUtils;

final class LinkLookupTask implements Runnable {
    private final String url;
    private final PSCViewer.PSCLinkCompleteCallback callback;

    public LinkLookupTask(String url, PSCViewer.PSCLinkCompleteCallback completeCallback) {
        this.url = url;
        this.callback = completeCallback;
    }

    @Override
    public void run() {
        String url = this.url;
        LinkCallbackForwarder callback = new LinkCallbackForwarder(this.callback);

        // Checked before the url, so a null url while offline is reported as NoInternetConnection,
        // not Unknown.
        if (!NetworkUtils.isOnline()) {
            callback.onError(new PSCException(PSCException.PSCExceptionType.NoInternetConnection));
            return;
        }

        if (url != null) {
            // Uri.encode keeps the whole url as one query value; for example, a b&c becomes
            // a%20b%26c.
            HttpRequest request = new HttpRequest(AppPaths.getBaseUrl() + "/api/links/get?url=" + Uri.encode(url));
            AppPaths.send(request, new LinkRequestCallback(callback));
        } else {
            callback.onError(new PSCException(PSCException.PSCExceptionType.Unknown));
        }
    }
}
