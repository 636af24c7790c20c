/*
 * Runs on the cached pool from LocalPublication.synchronize, resolving the model at run time and
 * handing the publication to PublicationSyncer with a SyncCallback that reports back through the
 * original callback.
 */
package app.publication2;

import app.sync2.PublicationSyncer;

import com.dratazo.sdk.core.publications.PSCPublicationModel;
import com.dratazo.sdk.external.PSCPublication;

public final class SyncTask implements Runnable {
    public final LocalPublication publication;
    public final PSCPublication.PSPublicationSynchronizeCallback callback;

    public SyncTask(LocalPublication publication, PSCPublication.PSPublicationSynchronizeCallback callback) {
        this.publication = publication;
        this.callback = callback;
    }

    @Override
    public void run() {
        // The model may be null when none is linked; it is passed on as it is.
        PSCPublicationModel model = publication.getModel();

        SyncCallback syncCallback = new SyncCallback(this, model);
        PublicationSyncer.synchronizePublication(this.publication, syncCallback, false);
    }
}
