/*
 * Abstract publication handed to SDK clients. It covers identity and display state, downloading
 * with progress, state and cancel, choosing the current project by key, synchronizing, cleaning
 * the cache and removal. Long operations report back through the callback classes at the end of
 * the file.
 */
package com.dratazo.sdk.external;

import android.graphics.drawable.Drawable;
import android.net.Uri;

import java.util.HashMap;

public abstract class PSCPublication {

    public enum PSCPublicationDownloadState {
        None, Preparing, Downloading, Caching, Finished
    }

    public abstract String getId();
    public abstract boolean isEqual(PSCPublication publication);

    public abstract boolean isMy();

    public abstract String getName();
    public abstract boolean isDebug();
    public abstract Uri getIconUri();

    public abstract void download();
    public abstract void download(PSCPublicationDownloadCallback callback, boolean withZip);
    public abstract void cancelDownload();

    public abstract boolean isDownloaded();
    public abstract boolean isUpdateWaitingToDisplay();
    public abstract boolean isDisplaying();

    public abstract HashMap getProjects();
    public abstract HashMap getCurrentProject();
    public abstract String getCurrentProjectKey();
    public abstract void setCurrentProjectKey(String projectKey);

    public abstract long getUpdatedDate();

    public abstract void synchronize(PSPublicationSynchronizeCallback callback);

    public abstract void cleanCache(PSCPublicationCacheCallback callback);
    public abstract Drawable getPlaceHolder();

    public abstract boolean isDownloading();
    public abstract float getDownloadingProgress();
    /**
     * Values come from PSCPublicationDownloadState.
     */
    public abstract PSCPublicationDownloadState getDownloadState();
    public abstract boolean isUpdateWaitingToDownload();

    /**
     * Reports failure by returning a PSCException instead of throwing one.
     */
    public abstract PSCException remove();

    /**
     * onProgress and onError do nothing by default, but onComplete throws (throw null raises a
     * NullPointerException), so any callback passed to download must override onComplete.
     */
    public static class PSCPublicationDownloadCallback {
        public void onProgress(PSCPublication publication) {}
        public void onError(PSCPublication publication, PSCException exception) {}
        public void onComplete(PSCPublication publication) { throw null; }
    }

    /**
     * onComplete throws by default, so a callback passed to cleanCache must override it.
     */
    public static class PSCPublicationCacheCallback {
        public void onComplete(PSCPublication publication) { throw null; }
    }

    /**
     * Both methods throw by default, so a callback passed to synchronize must override both.
     */
    public static class PSPublicationSynchronizeCallback {
        public void onComplete(PSCPublication publication) { throw null; }
        public void onError(PSCPublication publication, PSCException exception) { throw null; }
    }
}
