/*
 * Reloads the viewer's current publication on tap; it is the action of the download-finished
 * notification.
 */
package app.projectfolder;

import android.view.View;

import com.dratazo.sdk.external.PSCViewer;

public final class ReloadClickListener implements View.OnClickListener {

    @Override
    public void onClick(View view) {

        PSCViewer.getInstance().reloadCurrentPublication(false);
    }

}
