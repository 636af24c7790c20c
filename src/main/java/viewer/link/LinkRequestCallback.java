package viewer.link;

import com.dratazo.sdk.external.PSCViewer;

import app.util.Threads;

public final class LinkRequestCallback extends com.koushikdutta.async.http.AsyncHttpClient.StringCallback {

	public final PSCViewer.PSCLinkCompleteCallback callback;

	public LinkRequestCallback(final PSCViewer.PSCLinkCompleteCallback callback) {
		super();
		this.callback = callback;
	}

	@Override
	public void onCompleted(final Exception connectException, final com.koushikdutta.async.http.AsyncHttpResponse parameter, final String result) {
		// Parsing and the user callback run on a cached pool, not on the calling thread.
		Threads.runOnCachedPool(new LinkResultRunnable(this, connectException, result));
	}

}
