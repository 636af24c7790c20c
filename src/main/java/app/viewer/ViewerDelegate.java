/*
 * Single shared receiver for the viewer's channel and publication callbacks, created lazily by the
 * synchronized getInstance so concurrent first calls get the same object. Most callbacks do
 * nothing. The ones that act forward to other parts of the app: a finished channel sync notifies
 * SyncManager, and back press reopens the publications list with reload, then closes the current
 * publication. Display and download finish each send an analytics event, and a reload request
 * posts a ReloadTask to the UI thread.
 */
package app.viewer;

import analytics.AnalyticsManager;

import com.dratazo.sdk.external.PSCChannel;
import com.dratazo.sdk.external.PSCException;
import com.dratazo.sdk.external.PSCHelper;
import com.dratazo.sdk.external.PSCPublication;
import com.dratazo.sdk.external.PSCViewer;
import com.dratazo.viewer.activity.publications.PublicationsActivity;

import app.sync.SyncManager;

import java.util.HashMap;

public final class ViewerDelegate implements PSCViewer.PSCChannelDelegate, PSCViewer.PSCPublicationDelegate
{
    public static ViewerDelegate instance;

    public static synchronized ViewerDelegate getInstance()
    {
        if (instance == null)
            instance = new ViewerDelegate();
        return instance;
    }

    @Override
    public final void onChannelSynchronizationError(PSCChannel channel, PSCException ex)
    {
    }

    @Override
    public final void onChannelSynchronizationFinish(PSCChannel channel)
    {
        SyncManager.getInstance().onSynchronizationFinished();
    }

    @Override
    public final void onChannelSynchronizationStart(PSCChannel channel)
    {
    }

    @Override
    public final void onPublicationBackPressed(PSCPublication pub)
    {
        PublicationsActivity.launchWithReload();
        PSCViewer.getInstance().closeCurrentPublication(false);
    }

    @Override
    public final void onPublicationClosed(PSCPublication pub)
    {
    }

    @Override
    public final void onPublicationDisplayed(PSCPublication pub)
    {
        HashMap<String, Object> event_properties = new HashMap<>();
        // Both analytics events carry the same four properties: the publication id, its name, the
        // fixed source Android, and the current project key stored under device.
        event_properties.put("id", pub.getId());
        event_properties.put("name", pub.getName());
        event_properties.put("source", "Android");
        event_properties.put("device", pub.getCurrentProjectKey());
        AnalyticsManager.getInstance().trackEvent("Viewer Launched", event_properties);
    }

    @Override
    public final void onPublicationDisplayError(PSCPublication pub, PSCException ex)
    {
    }

    @Override
    public final void onPublicationDownloadError(PSCPublication pub, PSCException ex)
    {
    }

    @Override
    public final void onPublicationDownloadFinish(PSCPublication pub)
    {
        HashMap<String, Object> event_properties = new HashMap<>();
        event_properties.put("id", pub.getId());
        event_properties.put("name", pub.getName());
        event_properties.put("source", "Android");
        event_properties.put("device", pub.getCurrentProjectKey());
        AnalyticsManager.getInstance().trackEvent("Viewer Publication Downloaded", event_properties);
    }

    @Override
    public final void onPublicationDownloadProgress(PSCPublication pub)
    {
    }

    @Override
    public final void onPublicationDownloadStart(PSCPublication pub)
    {
    }

    @Override
    public final void onPublicationReloaded(PSCPublication pub)
    {
    }

    @Override
    public final void onPublicationReloading(PSCPublication pub)
    {
        // The ReloadTask's activity launch is run on the UI thread through the viewer's thread
        // helper, whatever thread delivers this callback.
        PSCHelper.THREAD().runOnUiThread(new ReloadTask());
    }

    @Override
    public final void onPublicationUpdated(PSCPublication pub)
    {
    }
}
