package viewer.link;

import com.dratazo.sdk.external.PSCViewer;

import app.util.Threads;

public final class LinkRequestCallback extends a9.c_2.j_2 {

	public final PSCViewer.PSCLinkCompleteCallback callback;

	public LinkRequestCallback(final PSCViewer.PSCLinkCompleteCallback callback) {
		super();
		this.callback = callback;
	}

	@Override
	public void a(final Exception connectException, final Object parameter, final Object result) {
		// Parsing and the user callback run on a cached pool, not on the calling thread. A
		// non-String result fails the cast here.
		Threads.runOnCachedPool(new LinkResultRunnable(this, connectException, (String)result));
	}

}
