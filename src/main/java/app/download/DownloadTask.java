package app.download;

import app.listeners.DownloadListener;
import app.registry.ItemRegistry;

import com.dratazo.sdk.external.PSCException;
import com.dratazo.sdk.external.PSCPublication.PSCPublicationDownloadState;

import java.util.List;

/**
 * One running download, registered in ItemRegistry under its key: its state and progress (in
 * percent) and the listener told of progress, errors and the end.
 */
public final class DownloadTask {
    public final String key;
    public final String publicationId;
    public final long publicationTime;
    /** Whether the whole publication version is downloaded (and marked complete at the end). */
    public final boolean publication;
    public volatile PSCPublicationDownloadState state = PSCPublicationDownloadState.None;
    public volatile float progress;
    public volatile boolean finished;
    public volatile boolean cancelled;
    public DownloadListener listener;

    public DownloadTask(String key, String publicationId, long publicationTime, boolean publication) {
        this.key = key;
        this.publicationId = publicationId;
        this.publicationTime = publicationTime;
        this.publication = publication;
    }

    /** "<ids joined by ,>_<time>" when ids are given, else "<id>_<time>". */
    public static String createTaskId(List<String> ids, String id, long time) {
        String name = ids != null ? android.text.TextUtils.join(",", ids) : id;
        return name + "_" + time;
    }

    public void updateState(PSCPublicationDownloadState newState, float newProgress) {
        state = newState;
        progress = newProgress;
        if (newState == PSCPublicationDownloadState.Downloading && listener != null) {
            listener.onProgress(newProgress);
        }
    }

    public void cancel() {
        cancelled = true;
    }

    public void complete() {
        finished = true;
        state = PSCPublicationDownloadState.Finished;
        progress = 100f;
        ItemRegistry.getInstance().unregister(this);
        if (listener != null) {
            listener.onComplete();
        }
    }

    public void fail(PSCException error) {
        finished = true;
        ItemRegistry.getInstance().unregister(this);
        if (listener != null) {
            listener.onError(error);
        }
    }

    /** Called when the registry lets the task go: a cancelled task stops there. */
    public void release() {
        if (!finished) {
            cancelled = true;
        }
    }
}
