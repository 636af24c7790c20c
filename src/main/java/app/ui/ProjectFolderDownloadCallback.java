/*
 * Reacts to a finished publication download by posting UI work to the main thread. It clears the
 * notifications shown for the folder activity, then shows a success notification inside the
 * activity's content view, and a tap on it reloads the current publication. The downloaded
 * publication argument itself is not used.
 */
package app.ui;

import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;
import app.util.NotificationUtils;
import app.util.Threads;

import com.beingenious.pandaviewer.R;
import com.dratazo.sdk.core.ui.activity.PSCProjectFolderActivity;
import com.dratazo.sdk.external.PSCHelper;
import com.dratazo.sdk.external.PSCPublication;
import com.dratazo.sdk.external.PSCViewer;

/**
 * SDK callback fired when a publication download completes. Dismisses
 * the shown notifications and shows the "updated" notification with a
 * tap-to-reload action.
 */
public final class ProjectFolderDownloadCallback extends PSCPublication.PSCPublicationDownloadCallback {

    public final PSCProjectFolderActivity folderActivity;
    public ProjectFolderDownloadCallback(PSCProjectFolderActivity folderActivity) {
        this.folderActivity = folderActivity;
    }

    @Override
    public final void onComplete(PSCPublication publication) {
        // Notification display touches views, so it is posted to the UI thread rather than run on
        // the thread that delivers the callback.
        Threads.runOnUiThread(new Runnable() {
            @Override
            public final void run() {
                // Clearing first keeps the new notification from stacking on earlier ones in the
                // same content view.
                NotificationUtils.dismissNotifications(folderActivity);
                final AppCompatActivity holder = folderActivity;
                NotificationUtils.showNotification(holder,
                        PSCHelper.PSCNotificationType.Success,
                        holder.getResources().getString(R.string.updated_notification_message),
                        -1,
                        (ViewGroup) folderActivity.findViewById(R.id.psc_project_folder_content),
                        new View.OnClickListener() {
                            @Override
                            public final void onClick(View v) {
                                PSCViewer.getInstance().reloadCurrentPublication(false);
                            }
                        });
            }
        });
    }
}
