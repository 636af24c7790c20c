/*
 * Decides whether a user's data is stale and, when it is, refreshes the user through the SDK. It
 * then queues a UserSyncTask on a background thread to synchronize the refreshed user. The
 * optional listener is told of completion or failure at the end of whichever path runs, and a null
 * user completes at once.
 */
package app.sync;

import com.dratazo.sdk.external.PSCException;
import com.dratazo.sdk.external.PSCHelper;
import com.dratazo.sdk.external.PSCUser;
import com.dratazo.sdk.external.PSCViewer;

import java.util.Objects;

import app.sync.SyncManager;
import app.listeners.DownloadListener;

public final class UserRefreshTask implements Runnable {
    public final DownloadListener callback;
    public final PSCUser user;

    public UserRefreshTask(PSCUser user, DownloadListener callback) {
        this.user = user;
        this.callback = callback;
    }

    @Override
    public final void run() {
        if (this.user != null) {
            // Throws NullPointerException when the sync manager singleton is absent, before any
            // preference is read.
            Objects.requireNonNull(SyncManager.getInstance());
            String key;
            boolean refreshNeeded;
            if (PSCViewer.getInstance().getCurrentUser() != null) {
                key = "pandaKeyPublicationsSynchronizeTimeUser";
            } else {
                key = null;
            }
            long lastSyncTime = 0;
            // Without a current user or before Prefs.init, lastSyncTime stays 0, which forces a
            // refresh.
            if (!(key == null || Prefs.prefs == null)) {
                lastSyncTime = Prefs.prefs.getLong(key, 0L);
            }
            // Refresh when never synchronized or when the last synchronization is older than an hour
            if (lastSyncTime == 0) {
                refreshNeeded = true;
            } else {
                // The stored time is compared in seconds; for example, a stored 1000 with the
                // clock at 4601 s gives 3601, so a refresh runs.
                refreshNeeded = System.currentTimeMillis() / 1000 - lastSyncTime > 3600;
            }
            if (refreshNeeded) {
                this.user.refresh(new PSCUser.PSCUserCallback() {
                    @Override
                    public final void onComplete(PSCUser refreshedUser) {
                        DownloadListener downloadListener = UserRefreshTask.this.callback;
                        PSCHelper.THREAD().runOnBackgroundThread(new UserSyncTask(refreshedUser, downloadListener));
                    }

                    @Override
                    public final void onError(PSCException error) {
                        if (UserRefreshTask.this.callback != null) {
                            UserRefreshTask.this.callback.onError(error);
                        }
                    }
                });
                // Returns early so the listener is notified only from the refresh callbacks.
                return;
            }
            if (this.callback != null) {
                this.callback.onComplete();
                return;
            }
            return;
        }
        if (this.callback != null) {
            this.callback.onComplete();
        }
    }
}
