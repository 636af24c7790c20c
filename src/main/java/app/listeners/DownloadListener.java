package app.listeners;

import com.dratazo.sdk.external.PSCException;

/** Hears how a download or synchronization goes; progress and errors are optional. */
public abstract class DownloadListener {
    public void onProgress(float progress) {
    }

    public void onError(PSCException exception) {
    }

    public abstract void onComplete();
}
