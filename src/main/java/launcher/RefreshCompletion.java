package launcher;

import com.dratazo.sdk.external.PSCException;
import com.dratazo.sdk.external.PSCHelper;

import app.listeners.DownloadListener;

/**
 * Ends the launcher's user refresh: whether it succeeded or not (offline, say), the link loader
 * runs on the UI thread with the data at hand.
 */
public final class RefreshCompletion extends DownloadListener {

    public final LinkPublicationLoader loader;

    public RefreshCompletion(LinkPublicationLoader loader) {
        this.loader = loader;
    }

    @Override
    public void onComplete() {
        PSCHelper.THREAD().runOnUiThread(loader);
    }

    @Override
    public void onError(PSCException exception) {
        PSCHelper.THREAD().runOnUiThread(loader);
    }
}
