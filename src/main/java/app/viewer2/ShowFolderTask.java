/*
 * Closes the activity that shows the current publication with shouldReload set, and passes the
 * refresh flag through shouldRefresh. It needs the same chain as HideFolderTask, from the
 * displayed publication through folder state and script manager to the activity, and does nothing
 * if any link is null.
 */
package app.viewer2;

import android.os.Build;

import com.dratazo.sdk.core.ui.activity.PSCProjectFolderActivity;
import com.dratazo.sdk.core.ui.manager.ScriptManager;
import com.dratazo.sdk.external.PSCPublication;

import compat.ActivityHelper;

import app.publication.FolderState;

import app.publication2.PublicationManager;

import app.storage.DelegateRegistry;

final class ShowFolderTask implements Runnable {
    private final boolean refresh;

    public ShowFolderTask(boolean refresh) {
        this.refresh = refresh;
    }

    @Override
    public void run() {
        PSCPublication publication = PublicationManager.getInstance().displayed;
        if (publication != null) {
            FolderState state = app.publication.PublicationManager.getInstance().getCurrent();
            if (state != null) {
                ScriptManager manager = state.scriptManager;
                if (manager != null) {
                    PSCProjectFolderActivity activity = manager.activity;
                    if (activity != null) {
                        // reloadCurrentPublication passes its silentDownload flag here, so event 8
                        // reaches the delegates only for a non-silent reload, and it does so
                        // before the activity starts finishing.
                        if (!refresh) {
                            DelegateRegistry.getInstance().notifyPublicationEvent(8, publication, null);
                        }

                        activity.shouldReload = true;
                        activity.shouldRefresh = refresh;
                        int helperFlags = ActivityHelper.flags;
                        // From API 21 the finish waits for the activity transition.
                        if (Build.VERSION.SDK_INT >= 21) {
                            ActivityHelper.Api21.finishAfterTransition(activity);
                        } else {
                            activity.finish();
                        }
                    }
                }
            }
        }
    }
}
