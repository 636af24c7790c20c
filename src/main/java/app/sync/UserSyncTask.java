/*
 * Synchronizes a user through the SDK, then refreshes the sync manager and reports success or
 * failure to an optional DownloadListener.
 */
package app.sync;

import com.dratazo.sdk.external.PSCException;
import com.dratazo.sdk.external.PSCUser;

import app.sync.SyncManager;
import app.listeners.DownloadListener;

public final class UserSyncTask implements Runnable {
    public final DownloadListener callback;
    public final PSCUser user;

    public UserSyncTask(PSCUser user, DownloadListener callback) {
        this.user = user;
        this.callback = callback;
    }

    @Override
    public final void run() {
        if (this.user != null) {
            this.user.synchronize(new PSCUser.PSCUserSynchronizeCallback() {
                @Override
                public final void onComplete() {
                    // The manager's refresh is called before the listener's onComplete.
                    SyncManager.getInstance().refresh();
                    if (UserSyncTask.this.callback != null) {
                        UserSyncTask.this.callback.onComplete();
                    }
                }

                @Override
                public final void onError(PSCException error) {
                    // Failures skip the manager refresh and go only to the listener.
                    if (UserSyncTask.this.callback != null) {
                        UserSyncTask.this.callback.onError(error);
                    }
                }
            }, true);
        } else if (this.callback != null) {
            // A null user counts as nothing to synchronize and completes at once without error.
            this.callback.onComplete();
        }
    }
}
