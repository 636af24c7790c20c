package launcher;

import com.dratazo.sdk.external.PSCHelper;
import com.dratazo.viewer.activity.launch.LauncherActivity;

/**
 * Runs once the viewer is initialized: from then on a fetched link may be loaded. When the link
 * metadata is already there, it is loaded now; otherwise the fetch loads it when it arrives. Always
 * posted, so that the launcher's onStart has set its metadata first.
 */
public final class UnitManager implements Runnable {

    public final LauncherActivity activity;
    /**
     * Whether the SDK was already initialized when the launcher asked for it.
     */
    public final boolean sdkWasLoaded;

    public UnitManager(LauncherActivity activity, boolean sdkWasLoaded) {
        this.activity = activity;
        this.sdkWasLoaded = sdkWasLoaded;
    }

    @Override
    public void run() {
        PSCHelper.THREAD().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                activity.resumed = true;
                if (activity.linkMetadata != null && !activity.isFinishing()) {
                    activity.loadPublicationFromLink(activity.linkMetadata);
                }
            }
        }, 0);
    }
}
