/*
 * Turns an HTTP link response into a callback result: a connection error becomes a
 * WebServiceFailed error wrapping it, JSON parsed to a map goes to onComplete, and JSON that
 * yields null becomes a ParsingJSON error.
 */
package viewer.link;

import com.dratazo.sdk.external.PSCException;

import java.util.HashMap;

import app.util.JsonBridge;

public final class LinkResultRunnable implements Runnable {

	public final LinkRequestCallback owner;
	public final Exception error;
	public final String json;

	public LinkResultRunnable(final LinkRequestCallback owner, final Exception error, final String json) {
		this.owner = owner;
		this.error = error;
		this.json = json;
	}

	@Override
	public void run() {
		if (this.error == null) {
			final HashMap dataParams = JsonBridge.fromJson(this.json, HashMap.class);

			if (dataParams != null) {
				this.owner.callback.onComplete(dataParams);
			} else {
				this.owner.callback.onError(new PSCException(PSCException.PSCExceptionType.ParsingJSON));
			}
		} else {
			this.owner.callback.onError(new PSCException(PSCException.PSCExceptionType.WebServiceFailed, this.error));
		}
	}
}
