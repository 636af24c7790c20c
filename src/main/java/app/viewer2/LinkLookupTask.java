package app.viewer2;

import app.config.AppPaths;

import com.dratazo.sdk.external.PSCException;
import com.dratazo.sdk.external.PSCViewer;

import app.http.HttpRequest;

import viewer.link.LinkCallbackForwarder;
import viewer.link.LinkRequestCallback;

import app.network.NetworkUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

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

        if (!NetworkUtils.isOnline()) {
            callback.onError(new PSCException(PSCException.PSCExceptionType.NoInternetConnection));
            return;
        }

        if (url != null) {
            String encodedUrl;
            try {
                encodedUrl = URLEncoder.encode(url, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                callback.onError(new PSCException(PSCException.PSCExceptionType.Unknown));
                return;
            }
            HttpRequest request = new HttpRequest(AppPaths.getBaseUrl() + "/api/links/get?url=" + encodedUrl);
            AppPaths.send(request, new LinkRequestCallback(callback));
        } else {
            callback.onError(new PSCException(PSCException.PSCExceptionType.Unknown));
        }
    }
}
