/*
 * Forwards link completion and error results to a wrapped callback, doing nothing when the
 * delegate is null. onError first requires an ErrorReporter instance, throwing
 * NullPointerException if there is none, before forwarding.
 */
package viewer.link;

import com.dratazo.sdk.external.PSCException;
import com.dratazo.sdk.external.PSCViewer;

import java.util.Objects;

import app.reporting.ErrorReporter;

public final class LinkCallbackForwarder extends PSCViewer.PSCLinkCompleteCallback {

	public final PSCViewer.PSCLinkCompleteCallback delegate;

	public LinkCallbackForwarder(final PSCViewer.PSCLinkCompleteCallback delegate) {
		super();
		this.delegate = delegate;
	}

	@Override
	public void onComplete(final Object result) {
		if (delegate != null) {
			delegate.onComplete(result);
		}
	}

	@Override
	public void onError(final PSCException error) {
		Objects.requireNonNull(ErrorReporter.getInstance());
		if (delegate != null) {
			delegate.onError(error);
		}
	}
}
