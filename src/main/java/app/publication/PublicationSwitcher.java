/*
 * Stops a folder entry's running work, then either closes the displayed publication or reopens its
 * synced version. It cancels unfinished download tasks for the same id (compared
 * case-insensitively) and time, disposes the script manager, and clears the page. Without load, it
 * clears the displayed fields and sends event 11. With load and a synced model, it points the
 * display at the model's download id and time and runs PublicationOpenTask as an update on the
 * cached pool. Otherwise it reports NotAllowed (event 7) and then event 11. Events are skipped
 * when silent.
 */
package app.publication;

import com.dratazo.sdk.core.publications.PSCPublicationModel;
import com.dratazo.sdk.core.ui.manager.PSCV8Manager;
import com.dratazo.sdk.external.PSCException;
import com.dratazo.sdk.external.PSCPublication;

import java.util.ArrayList;

import app.registry.ItemRegistry;
import app.storage.DelegateRegistry;
import app.util.Threads;
import app.download.DownloadTask;

public final class PublicationSwitcher implements Runnable {
    public final FolderState entry;
    public final Boolean load;
    public final Boolean silent;

    public PublicationSwitcher(FolderState entry, Boolean load, Boolean silent) {
        super();
        this.entry = entry;
        this.load = load;
        this.silent = silent;
    }

    @Override
    public final void run() {
        // Read before any clearing, so the close event still carries the displayed publication.
        PSCPublication publication = app.publication2.PublicationManager.getInstance().displayed;
        ItemRegistry registry = ItemRegistry.getInstance();
        String folderId = this.entry.id;
        long folderTime = this.entry.time;
        synchronized (registry) {
            // A copy of the task list is iterated, so the registry map itself is not traversed
            // while tasks are cancelled.
            for (DownloadTask task : new ArrayList<>(registry.items.values())) {
                if (!task.finished) {
                    String taskId = task.publicationId;
                    long taskTime = task.publicationTime;
                    // A null id on either side never matches, so such tasks keep running.
                    if (taskId != null && folderId != null && taskId.equalsIgnoreCase(folderId) && taskTime == folderTime) {
                        task.cancel();
                    }
                }
            }
        }
        if (this.entry.scriptManager != null) {
            PSCV8Manager v8Manager = (PSCV8Manager) this.entry.scriptManager;
            v8Manager.dispose();
            // Cleared so a later switch does not dispose the same manager twice.
            this.entry.scriptManager = null;
        }
        this.entry.page = null;
        if (!this.load.booleanValue()) {
            app.publication2.PublicationManager.getInstance().displayed = null;
            app.publication2.PublicationManager.getInstance().displayedProjectId = null;
            app.publication2.PublicationManager.getInstance().displayedUpdatedAt = 0L;
            if (!this.silent.booleanValue()) {
                DelegateRegistry.getInstance().notifyPublicationEvent(11, publication, null);
            }
            return;
        } else {
            PSCPublicationModel model = app.publication2.PublicationManager.getInstance().findModel(publication);
            if (model != null && model.isSynced()) {
                String publicationId = model.getDownloadId();
                long publicationTime = model.getDownloadTime();
                app.publication2.PublicationManager.getInstance().displayedProjectId = publicationId;
                app.publication2.PublicationManager.getInstance().displayedUpdatedAt = publicationTime;
                // The entry is looked up without creating it, and the task is flagged as an update
                // so success reports event 9.
                PublicationOpenTask runnable = new PublicationOpenTask(PublicationManager.getInstance().getEntry(publicationId, publicationTime, false), publication, publicationId, publicationTime, true, this.silent);
                Threads.runOnCachedPool(runnable);
            } else {
                PSCException exception = new PSCException(PSCException.PSCExceptionType.NotAllowed);
                if (!this.silent.booleanValue()) {
                    DelegateRegistry.getInstance().notifyPublicationEvent(7, publication, exception);
                    DelegateRegistry.getInstance().notifyPublicationEvent(11, publication, null);
                }
            }
        }
    }
}
