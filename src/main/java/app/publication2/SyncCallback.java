/*
 * Finishes a sync started by SyncTask: it clears the publication's syncing flag before forwarding
 * the result, so a callback that calls synchronize again is not ignored. A NotAllowed error also
 * marks the sync as failed on the model captured when the task ran.
 */
package app.publication2;

import app.reporting.ErrorReporter;

import com.dratazo.sdk.core.publications.PSCPublicationModel;
import com.dratazo.sdk.external.PSCException;
import com.dratazo.sdk.external.PSCPublication;

import java.util.Objects;

public final class SyncCallback extends PSCPublication.PSPublicationSynchronizeCallback {
    public final SyncTask task;
    public final PSCPublicationModel model;

    public SyncCallback(SyncTask task, PSCPublicationModel model) {
        this.task = task;
        this.model = model;
    }

    @Override
    public void onComplete(PSCPublication publication) {
        this.task.publication.syncing = false;

        if (this.task.callback != null) {
            this.task.callback.onComplete(publication);
        }
    }

    @Override
    public void onError(PSCPublication publication, PSCException e) {
        // Only NotAllowed marks the model; other errors are forwarded without changing it.
        if (e != null && e.getType() == PSCException.PSCExceptionType.NotAllowed) {
            this.model.markSyncFailed();
        }

        this.task.publication.syncing = false;

        if (this.task.callback != null) {
            this.task.callback.onError(publication, e);
        }

        Objects.requireNonNull(ErrorReporter.getInstance());
    }
}
