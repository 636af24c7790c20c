/*
 * Opens one publication version on a worker thread. It first releases every other open publication
 * id, dropping all their versions and unreferenced resources, and saves the remaining ids under
 * "_g". It then trims the target to the requested version. If the folder is marked, it opens it
 * through FolderState.open. On success it starts the folder activity on the UI thread and notifies
 * delegates (event 9 for an update, 6 otherwise). On failure it sends event 7 with the exception.
 * The silent flag suppresses every notification.
 */
package app.publication;

import com.dratazo.sdk.external.PSCException;
import com.dratazo.sdk.external.PSCPublication;
import com.dratazo.sdk.core.ui.activity.PSCProjectFolderActivity;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import app.storage.DelegateRegistry;
import app.storage.LocalStorage;
import app.util.ActivityUtils;
import app.util.Threads;

public final class PublicationOpenTask implements Runnable {
    public final FolderState folder;
    public final PSCPublication publication;
    public final String publicationId;
    public final long publicationTime;
    public final Boolean isUpdate;
    public final Boolean silent;

    public PublicationOpenTask(FolderState folder, PSCPublication publication, String publicationId, long publicationTime, Boolean isUpdate, Boolean silent) {
        super();
        this.folder = folder;
        this.publication = publication;
        this.publicationId = publicationId;
        this.publicationTime = publicationTime;
        this.isUpdate = isUpdate;
        this.silent = silent;
    }

    @Override
    public final void run() {
        PublicationManager manager = PublicationManager.getInstance();
        List<String> openIds = manager.openIds;
        // Release every other publication that is still open
        if (openIds != null && openIds.size() > 0) {
            ArrayList<String> released = new ArrayList<>();
            for (String existingId : manager.openIds) {
                if (!existingId.equals(this.publicationId)) {
                    manager.releaseVersion(existingId, -1L);
                    released.add(existingId);
                }
            }
            // Released ids are removed after the loop, not while iterating openIds. This task
            // never adds its own id to the list.
            manager.openIds.removeAll(released);
            LocalStorage.getInstance().save("_g", manager.openIds);
        }
        manager.releaseVersion(this.publicationId, this.publicationTime);
        // Uses the folder's own id and time, not the task's fields, to decide whether to open.
        if (PublicationManager.getInstance().isMarked(this.folder.id, this.folder.time)) {
            FolderState.open(this.folder, new OpenCallback(this));
        }
    }

    public final class OpenCallback extends FolderState.OpenListener {
        private final PublicationOpenTask outer;

        public OpenCallback(PublicationOpenTask outer) {
            // OpenListener is an inner class of FolderState, so the task's folder is passed as the
            // enclosing instance.
            outer.folder.super();
            this.outer = outer;
        }

        @Override
        public final void onSuccess() {
            Threads.runOnUiThread(new OpenFolderTask(this));
        }

        @Override
        public final void onError(PSCException e) {
            if (!this.outer.silent) {
                DelegateRegistry.getInstance().notifyPublicationEvent(7, this.outer.publication, e);
            }
        }

        public final class OpenFolderTask implements Runnable {
            private final OpenCallback callback;

            public OpenFolderTask(OpenCallback callback) {
                super();
                this.callback = callback;
            }

            @Override
            public final void run() {
                Context context = ActivityUtils.getCurrentActivity();
                // With no current activity, nothing is started and no success event is sent.
                if (context != null) {
                    Intent intent = new Intent(context, PSCProjectFolderActivity.class);
                    // The activity receives the task's id and time, which may differ from the
                    // folder's.
                    intent.putExtra("psc_p_id", this.callback.outer.publicationId);
                    intent.putExtra("psc_p_time", this.callback.outer.publicationTime);
                    context.startActivity(intent);
                    if (this.callback.outer.isUpdate) {
                        if (!this.callback.outer.silent) {
                            DelegateRegistry.getInstance().notifyPublicationEvent(9, this.callback.outer.publication, null);
                        }
                    } else {
                        if (!this.callback.outer.silent) {
                            DelegateRegistry.getInstance().notifyPublicationEvent(6, this.callback.outer.publication, null);
                        }
                    }
                }
            }
        }
    }
}
