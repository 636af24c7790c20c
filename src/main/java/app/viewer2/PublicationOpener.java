/*
 * Opens a publication for display on a pool thread. It finds the publication's model, requires it
 * to be synced, and fetches the folder entry for its download id and time. It then records the
 * publication as displayed and starts PublicationOpenTask. Failures are reported to the registered
 * delegates as event 7 unless silent is set.
 */
package app.viewer2;

import com.dratazo.sdk.core.publications.PSCPublicationModel;
import com.dratazo.sdk.external.PSCException;
import com.dratazo.sdk.external.PSCPublication;

import app.publication.FolderState;
import app.publication.PublicationOpenTask;

import app.publication2.PublicationManager;

import app.storage.DelegateRegistry;

import app.util.Threads;

final class PublicationOpener implements Runnable {
    private final PSCPublication publication;
    private final boolean silent;

    public PublicationOpener(PSCPublication publication, boolean silent) {
        this.publication = publication;
        this.silent = silent;
    }

    @Override
    public void run() {
        PublicationManager pubManager = PublicationManager.getInstance();
        PSCPublicationModel project = pubManager.findModel(publication);

        // A missing or unsynced model gives NotAllowed; a null entry from getEntry below gives
        // Unknown.
        if (project != null && project.isSynced()) {
            String downloadId = project.getDownloadId();
            long updatedAt = project.getDownloadTime();

            FolderState openResult = app.publication.PublicationManager.getInstance().getEntry(downloadId, updatedAt, true);
            if (openResult == null) {
                PSCException exception = new PSCException(PSCException.PSCExceptionType.Unknown);
                if (!silent) {
                    DelegateRegistry.getInstance().notifyPublicationEvent(7, publication, exception);
                }
            } else {
                // The displayed fields are set before the open task starts, so
                // getCurrentDisplayingPublication returns this publication at once.
                pubManager.displayed = publication;
                pubManager.displayedProjectId = downloadId;
                pubManager.displayedUpdatedAt = updatedAt;
                Threads.runOnCachedPool(new PublicationOpenTask(openResult, publication, downloadId, updatedAt, false, silent));
            }
        } else {
            PSCException exception = new PSCException(PSCException.PSCExceptionType.NotAllowed);
            if (!silent) {
                DelegateRegistry.getInstance().notifyPublicationEvent(7, publication, exception);
            }
        }
    }
}
