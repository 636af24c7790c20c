/*
 * Acts as the launcher screen and decides on start whether to fetch link metadata before the
 * viewer opens a publication from a link. onStart either stores an empty object in linkMetadata,
 * meaning no fetch is needed, or clears it to null and starts a fetch. When the fetch returns
 * while the activity is resumed and not finishing, loadPublicationFromLink refreshes the current
 * user on a background thread and passes the metadata to a LinkPublicationLoader through a
 * RefreshCompletion. Separately, onLoadingReady initializes the viewer with a UnitManager that is
 * told whether the SDK was already initialized.
 */
package com.dratazo.viewer.activity.launch;

import android.content.Intent;

import com.dratazo.sdk.external.PSCHelper;
import com.dratazo.sdk.external.PSCUser;
import com.dratazo.sdk.external.PSCViewer;

import fullscreen.loading.FullscreenLoadingActivity;
import launcher.LinkPublicationLoader;
import launcher.RefreshCompletion;
import launcher.UnitManager;
import links.LinkMetadataFetcher;
import app.network.NetworkUtils;
import app.sync.UserRefreshTask;
import app.viewer2.SdkViewer;

import org.json.JSONObject;

public class LauncherActivity extends FullscreenLoadingActivity {

    @Override
    public final void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        // Replaces the stored intent so that the next onStart reads this intent's skipLinkMetadata
        // extra and categories, not those of the first launch.
        setIntent(intent);
    }

    @Override
    public final void onStart() {
        super.onStart();

        SdkViewer viewer = (SdkViewer) PSCViewer.getInstance();
        boolean sdkIsLoaded = viewer.initialized;

        boolean skipMetadata = getIntent().getBooleanExtra("skipLinkMetadata", false);

        boolean doNotTryInitializeViewerWithLinkData = (skipMetadata || !NetworkUtils.isNetworkAvailable());

        // A start from the launcher category while the SDK is already initialized also skips the
        // fetch.
        doNotTryInitializeViewerWithLinkData |= (getIntent().hasCategory(Intent.CATEGORY_LAUNCHER) && sdkIsLoaded);

        if (doNotTryInitializeViewerWithLinkData) {
            // Skip fetching link metadata
            linkMetadata = new JSONObject();
            return;
        }

        // null means a fetch is pending, which is different from the empty object set on the skip
        // path.
        linkMetadata = null;

        LinkMetadataFetcher.getInstance().fetch(this, new LinkMetadataFetcher.Callback() {
            @Override
            public void onFetched(JSONObject metadata) {
                linkMetadata = metadata;

                // If the activity is not resumed, the metadata is only stored here and no
                // publication is loaded from this callback.
                if ((!isFinishing()) && resumed) {
                    loadPublicationFromLink(linkMetadata);
                }
            }
        });
    }

    public final void loadPublicationFromLink(JSONObject linkMetadata) {
        PSCUser currentUser = PSCViewer.getInstance().getCurrentUser();

        LinkPublicationLoader completion = new LinkPublicationLoader(this, linkMetadata, currentUser);

        UserRefreshTask refreshTask = new UserRefreshTask(currentUser, new RefreshCompletion(completion));

        PSCHelper.THREAD().runOnBackgroundThread(refreshTask);
    }

    @Override
    public final void onLoadingReady() {
        SdkViewer viewer = (SdkViewer) PSCViewer.getInstance();
        boolean sdkIsLoaded = viewer.initialized;

        UnitManager unitManager = new UnitManager(this, sdkIsLoaded);
        PSCViewer.getInstance().initialize(this, unitManager);
    }

    public boolean resumed = false;

    /*
     * Link metadata may take time to be fetched.
     * In this case we use this variable to indicate that metadata are completely fetched
     * and that we can use them to launch the right publication from the link
     */
    public JSONObject linkMetadata = null;

}
