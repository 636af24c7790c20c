/*
 * Hosts one published project folder: onCreate looks up the folder session for the publication id
 * and time in the intent, fixes the screen orientation, styles the window and side drawer, and
 * builds world views whose content is driven by scripts run through the session's script manager.
 * The session field is shared by most methods, and lifecycle callbacks forward activity results,
 * memory pressure and permission answers to it. onDestroy hands the session to a background
 * switcher and then clears it. Back navigation closes the drawer first, then the newest open
 * panel, and only then raises a publication event. The activity also binds billing, registers for
 * push and copies files out for sharing.
 */
package com.dratazo.sdk.core.ui.activity;

import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.Display;
import android.view.Menu;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.GeolocationPermissions;
import android.webkit.MimeTypeMap;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import app.config.AppGlobals;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.core.content.FileProvider;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import app.ui.IdleAwareActivity;
import app.ui.KeyboardVisibilityListener;
import app.ui.ProjectFolderDownloadCallback;
import app.ui.ProjectFolderListener;

import app.billing.BillingManager;
import app.billing.ConnectionStateListener;
import app.billing.PurchasesUpdatedListener;
import app.billing.QueryPurchasesTask;

import app.channels.ChannelManager;

import com.beingenious.pandaviewer.R;
import com.eclipsesource.v8.V8Object;
import com.dratazo.sdk.core.publications.PSCPublicationModel;
import com.dratazo.sdk.core.ui.activity.menu.PSCProjectFolderMenuFragment;
import com.dratazo.sdk.core.ui.manager.RunnableConsumer;
import com.dratazo.sdk.core.ui.manager.ScriptManager;
import com.dratazo.sdk.external.PSCChannel;
import com.dratazo.sdk.external.PSCPublication;
import com.dratazo.sdk.external.PSCViewer;

import app.storage.DelegateRegistry;

import app.io.FileUtils;

import app.files.FileRequestHandler;

import app.publication.FolderState;
import app.publication.PublicationSwitcher;

import app.projectfolder.ProjectFolderSummaryFragment;

import app.reporting.ErrorReporter;

import ui.model.ViewProxy;

import panels.ActivityResultListener;
import panels.OverlayPanel;

import org.jdeferred.Promise;

import app.publication2.PublicationManager;

import app.push.PushRegistrar;

import results.ChannelResultCallback;

import app.util.ActivityUtils;
import app.util.AssetFiles;
import app.util.DeviceInfo;
import app.util.FileResources;
import app.util.NotificationUtils;
import app.util.Threads;

import app.widget.EffectLayout;
import app.widget.FilteredContainer;
import app.widget.SnapScrollContainer;
import app.widget.WorldContainerNode;

import app.world.WorldPositionController;

import app.worlds.WorldFragment;
import app.worlds.WorldPager;

import app.worldview.WorldRecycler;
import app.worldview.WorldViewHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * All lifecycle overrides here are final, so a subclass cannot change how the session, billing and
 * file server are started and stopped.
 */
public class PSCProjectFolderActivity extends IdleAwareActivity implements PSCProjectFolderMenuFragment.BackListener, ProjectFolderListener {

    /**
     * Used as the "not multiple channels" marker in onCreate and as the fallback system UI
     * visibility when session data has none.
     */
    public static final int defaultValue = 0;

    /**
     * Registered in onCreate with the TakePicture contract; a true result is forwarded to the
     * script manager as request code 1 with result -1 (Activity.RESULT_OK) and no data. Null until
     * onCreate runs.
     */
    public ActivityResultLauncher permissionLauncher = null;
    /**
     * Registered in onCreate with the RequestPermission contract; the answer goes to a
     * ChannelResultCallback bound to the channel that was current when onCreate ran.
     */
    public ActivityResultLauncher pickerLauncher = null;

    /**
     * Folder state of the displayed publication. It is null before onCreate, when the lookup finds
     * nothing, and after onDestroy, so callbacks that may run late re-check it before use.
     */
    public FolderState session = null;
    /**
     * Used as a stack: the newest panel is the last element, and back presses remove from the end.
     * onDestroy sets it to null, which closeAllPanels tolerates.
     */
    public ArrayList<ActivityResultListener> openPanels = new ArrayList<>();
    /**
     * Read only in onDestroy, where it is passed with shouldRefresh to the PublicationSwitcher;
     * both stay FALSE unless other code sets them.
     */
    public Boolean shouldReload = Boolean.FALSE;
    public Boolean shouldRefresh = Boolean.FALSE;
    /**
     * Read from session data key "sysUiVisibility" in onCreate and applied again every time the
     * window regains focus.
     */
    public int systemUiVisibility = defaultValue;

    /**
     * Either a WorldPager or a WorldRecycler, always cast to WorldPositionController when used; it
     * stays null when the session lists no view folders.
     */
    public ViewGroup navigationView = null;

    /**
     * Keyed by permission request code; each entry is a list of maps holding a "callback" and an
     * "origin". Lookups pass an int, which autoboxes to Integer, so entries must be stored under
     * Integer keys to be found.
     */
    public HashMap<Number, ArrayList<HashMap<String, Object>>> pendingPermissionRequests = new HashMap<>();

    /**
     * Proceeds only when AppGlobals.getBuildMode() returns 2 and a publication is shown and not already downloading. A
     * waiting update starts a download, while an already downloaded one goes straight to
     * onComplete.
     */
    public final void downloadPendingUpdate() {
        int orientation = AppGlobals.getBuildMode();
        if (orientation == 2) {
            PSCPublication publication = PSCViewer.getInstance().getCurrentDisplayingPublication();
            if (publication != null && !publication.isDownloading()) {
                // One callback object serves both branches, so a finished download and an update
                // already waiting to be shown end in the same onComplete path.
                ProjectFolderDownloadCallback callback = new ProjectFolderDownloadCallback(this);
                if (publication.isUpdateWaitingToDownload()) {
                    publication.download(callback, true);
                } else if (publication.isUpdateWaitingToDisplay()) {
                    callback.onComplete(publication);
                }
            }
        }
    }

    /**
     * Removes from the end so each removal does not shift the indices still to visit; with three
     * panels they close in the order 2, 1, 0, newest first. The bounds check skips an index if a
     * close() call has already shrunk the list.
     */
    public final void closeAllPanels() {
        if (openPanels != null && openPanels.size() > 0) {
            for (int i = openPanels.size() - 1; i >= 0; i--) {
                if (i < openPanels.size()) {
                    ActivityResultListener listener = openPanels.remove(i);
                    if (listener != null) {
                        listener.close();
                    }
                }
            }
        }
    }

    /**
     * Reuses the container already registered for the id, or creates one ("overview" gets a
     * FilteredContainer, any other id a WorldContainerNode), then places it in the content layout.
     * Size and margins come from projectMetrics when present, otherwise WRAP_CONTENT.
     */
    public final void addWorldView(final String worldId) {
        final Map<String, Object> metrics = (Map<String, Object>) session.data.get("projectMetrics");

        // Looking the id up first means a second call for the same world reuses and re-places the
        // existing container instead of building a new one.
        EffectLayout worldContainer = (EffectLayout) session.scriptManager.proxyFor(worldId);
        if (worldContainer == null) {
            worldContainer = !worldId.equals("overview") ? new WorldContainerNode(this) : new FilteredContainer(this);
            ((WorldContainerNode) worldContainer).createChildProxy(session.scriptManager, worldId, null);
            worldContainer.setBackgroundColor(Color.TRANSPARENT);
            // Registering under the world id lets later calls to this method and the scripts find
            // this same container.
            session.scriptManager.registerProxy(worldId, worldContainer);
        }
        // Runs for both new and reused containers, before the deferred layout action is set.
        worldContainer.onCreate();
        // The creation script is deferred until the container runs this action. When createWorld
        // returns, two events fire in order: creationCompleted, then WORLD_LOADED. The session is
        // checked again at each step because onDestroy may have cleared it in between.
        worldContainer.pendingLayoutAction = new Runnable() {
            @Override
            public void run() {
                if (session != null && session.scriptManager != null) {
                    // The id is placed inside a single-quoted script string; for id w1 this yields
                    // window.core.createWorld('w1').
                    String script = "window.core.createWorld('" + worldId + "')";
                    session.scriptManager.executeScript(script, new ScriptManager.ScriptCallback() {
                        @Override
                        public void onResult(V8Object result) {
                            if (session != null && session.scriptManager != null) {
                                String script = "window.core.triggerEvent('" + worldId + "', 'creationCompleted')";
                                session.scriptManager.executeScript(script, null);
                                script = "window.core.triggerEvent('" + worldId + "', 'WORLD_LOADED')";
                                session.scriptManager.executeScript(script, null);
                            }
                        }
                    });
                }
            }
        };
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // When metrics are present, all four keys width, height, left and top must hold numbers,
        // because each is unboxed through Number.intValue.
        if (metrics != null) {
            params.width = ((Number) metrics.get("width")).intValue();
            params.height = ((Number) metrics.get("height")).intValue();
            params.leftMargin = ((Number) metrics.get("left")).intValue();
            params.topMargin = ((Number) metrics.get("top")).intValue();
        }
        // An Android view can have only one parent, and adding one that still has a parent throws
        // IllegalStateException, so a reused container is detached first.
        if (worldContainer.getParent() != null) {
            ((ViewGroup) worldContainer.getParent()).removeView(worldContainer);
        }
        ViewGroup contentLayout = (ViewGroup) findViewById(R.id.psc_project_folder_content);
        contentLayout.addView(worldContainer, params);
    }

    /**
     * Finds the first view folder whose world list contains worldId and moves the navigation view
     * to that folder's index. Example: viewFolderIds [a, b] and worldIds {a: [w1], b: [w2, w3]}
     * with worldId w3 give position 1. If no folder matches, or either map is missing, nothing
     * changes.
     */
    public final void selectWorldPosition(String worldId) {
        ArrayList<String> viewFolderIds = (ArrayList<String>) session.data.get("viewFolderIds");
        Map<String, ArrayList<String>> worldIds = (Map<String, ArrayList<String>>) session.data.get("worldIds");
        if (viewFolderIds != null && worldIds != null) {
            for (int i = 0; i < viewFolderIds.size(); i++) {
                String id = viewFolderIds.get(i);
                ArrayList<String> worlds = worldIds.get(id);
                if (worlds != null && worlds.indexOf(worldId) != -1) {
                    // Copied into a final local because the anonymous Runnable can only capture
                    // effectively final variables.
                    final int position = i;
                    // Posted to the UI thread because the navigation view is a view.
                    // navigationView must be non-null by the time this runs.
                    Threads.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ((WorldPositionController) navigationView).setCurrentPosition(position);
                        }
                    });
                    break;
                }
            }
        }
    }

    /**
     * Takes the target world and state from the publication model's extras, using the keys for the
     * current project key: "mobile", "tablet" or "desktop". Any other key gives no target. It then
     * fires a GotoviewActionEvent script and clears the extras, so a second call, such as from
     * onNewIntent, does nothing until the extras are set again.
     */
    public final void launchInitialView() {
        PSCPublication publication = PSCViewer.getInstance().getCurrentDisplayingPublication();

        Map<String, String> meta = null;
        if (publication != null) {
            PSCPublicationModel model = PublicationManager.getInstance().findModelById(publication.getId());
            if (model != null) {
                HashMap extras = model.extras;
                if (extras != null) {
                    String mode = publication.getCurrentProjectKey();
                    String worldId = null;
                    String stateId = null;
                    if ("mobile".equals(mode)) {
                        worldId = (String) extras.get("mobile_world_id");
                        stateId = (String) extras.get("mobile_state_id");
                    } else if ("tablet".equals(mode)) {
                        worldId = (String) extras.get("tablet_world_id");
                        stateId = (String) extras.get("tablet_state_id");
                    } else if ("desktop".equals(mode)) {
                        worldId = (String) extras.get("desktop_world_id");
                        stateId = (String) extras.get("desktop_state_id");
                    }
                    // An empty world id means no target. The state is added only when it is
                    // non-empty too.
                    if (worldId != null && !TextUtils.isEmpty(worldId)) {
                        meta = new HashMap<>();
                        meta.put("world", worldId);
                        if (stateId != null && !TextUtils.isEmpty(stateId)) {
                            meta.put("state", stateId);
                        }
                    }
                }
            }
            // The extras are cleared even when no target was found, so stale entries are not read
            // on a later call.
            PSCPublicationModel currentModel = PublicationManager.getInstance().findModelById(publication.getId());
            if (currentModel != null) {
                currentModel.extras = null;
            }
        }

        // Example: world w1 with state s2 produces params { actionType: 1, targetUID: 'w1',
        // stateId: 's2'}; without a state, the stateId field is left out.
        if (meta != null && session != null && session.scriptManager != null) {
            final String worldId = meta.get("world");
            if (worldId != null) {
                final String stateId = meta.get("state");
                if (stateId != null) {
                    final String script = "window.core.triggerFunction('eventsListener', 'launchActions', [[{ event: 'GotoviewActionEvent', params: { actionType: 1, targetUID: '" + worldId + "', stateId: '" + stateId + "'} }]])";
                    session.scriptManager.executeScript(script, null);
                } else {
                    final String script = "window.core.triggerFunction('eventsListener', 'launchActions', [[{ event: 'GotoviewActionEvent', params: { actionType: 1, targetUID: '" + worldId + "'} }]])";
                    session.scriptManager.executeScript(script, null);
                }
            }
        }
    }

    /**
     * Result of prepareShareFile: the MIME type of the copied file and its FileProvider content
     * Uri. mimeType may be null when the extension is unknown.
     */
    public static final class SharedFile {
        public String mimeType;
        public Uri uri;

        public SharedFile(String mimeType, Uri uri) {
            this.mimeType = mimeType;
            this.uri = uri;
        }
    }

    /**
     * Resolves the path to a local file, copies it to a fresh temp file in the app's external
     * pictures directory, and returns its FileProvider Uri. Example: "docs/a-extract/img/p.png"
     * maps to the cache file for "docs/a.zip" plus "/img/p.png". Returns null when no candidate
     * file exists or any step throws.
     */
    public final SharedFile prepareShareFile(String filePath) {
        File file = null;
        int index = filePath.indexOf("-extract/");
        if (index != -1) {
            String argument = filePath.substring(index + "-extract/".length());
            File cacheFile = AssetFiles.getCacheFile(filePath.substring(0, index) + ".zip");
            file = new File(cacheFile.getPath() + "/" + argument);
        } else {
            file = AssetFiles.getCacheFile(filePath);
        }
        if (!file.exists()) {
            // If the cache location does not exist, this falls back to the files directory path
            // joined directly with filePath.
            file = new File(FileResources.getFilesDirPath() + filePath);
        }
        if (file.exists()) {
            try {
                // getFileExtensionFromUrl returns an empty string when it finds no extension, so
                // such paths are shared as jpg.
                String extension = MimeTypeMap.getFileExtensionFromUrl(filePath);
                if (extension == null || extension.isEmpty()) {
                    extension = "jpg";
                }
                String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
                String shareFileSuffix = "." + extension;
                File shareFile = null;
                try {
                    File picturesDirectory = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                    if (!picturesDirectory.exists()) {
                        picturesDirectory.mkdirs();
                    }
                    // createTempFile picks a unique name starting with "share" and ending with the
                    // extension, so repeated shares do not overwrite each other.
                    shareFile = File.createTempFile("share", shareFileSuffix, picturesDirectory);
                } catch (Exception e) {
                }
                FileUtils.copy(file, shareFile);

                // getUriForFile throws IllegalArgumentException for a file outside the paths the
                // provider declares; the outer catch turns that into a null result.
                String provider = AppGlobals.getPackageName() + ".fileprovider";
                Uri uri = FileProvider.getUriForFile(this, provider, shareFile);
                return new SharedFile(mimeType, uri);
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    // Event Listeners ---------------------------------------------------------------------------

    @Override
    public final void onBackClicked() {
        // The displayed publication is read before the panels close and is then passed with event
        // 10 to the registered delegates.
        PSCPublication publication = PublicationManager.getInstance().displayed;
        closeAllPanels();
        DelegateRegistry.getInstance().notifyPublicationEvent(10, publication, null);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are forwarded only while a session with a script manager exists; otherwise they
        // are dropped after super runs.
        if (session != null && session.scriptManager != null) {
            session.scriptManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public final void onBackPressed() {
        // Each press does one thing: close an open drawer, else close only the newest panel, else
        // raise event 10 when no panel is open. super.onBackPressed is never called, so the
        // activity is not finished here. Without the drawer view, nothing happens.
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.psc_project_folder_drawer_layout);
        if (drawer != null) {
            if (drawer.isDrawerOpen(GravityCompat.START)) {
                drawer.closeDrawers();
            } else if (openPanels.size() == 0) {
                PSCPublication publication = PublicationManager.getInstance().displayed;
                DelegateRegistry.getInstance().notifyPublicationEvent(10, publication, null);
            } else {
                ActivityResultListener listener = openPanels.remove(openPanels.size() - 1);
                listener.close();
            }
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // psc_p_id and psc_p_time identify the session entry; the time defaults to 0 when absent.
        String publicationId = intent.getStringExtra("psc_p_id");
        long displayedSinceMs = intent.getLongExtra("psc_p_time", 0);

        // The local file server starts before the session lookup; a failure is caught so creation
        // continues.
        try {
            FileRequestHandler.getInstance().start();
        } catch (Exception e) {
            ErrorReporter.getInstance();
        }

        // May return null; that case skips all view setup and reloads the current publication
        // instead.
        session = app.publication.PublicationManager.getInstance().getEntry(publicationId, displayedSinceMs, false);
        setContentView(R.layout.psc_project_folder_activity);

        PSCChannel channel = ChannelManager.getInstance().currentChannel;
        ChannelManager channelManager = ChannelManager.getInstance();
        // A copy of the registered channels, or null when the map is null; only its size is used
        // below.
        ArrayList<Object> channels = (channelManager.channelsByModel != null) ? new ArrayList<Object>(channelManager.channelsByModel.values()) : null;
        // The drawer is unlocked when AppGlobals.isUserMode() is true, when the current channel is of Multiple type,
        // or when more than one channel is registered.
        int tmp = (AppGlobals.isUserMode().booleanValue() || (channel != null && channel.getType() == PSCChannel.PSCChannelType.Multiple) || (channels != null && channels.size() > 1)) ? 1 : defaultValue;
        // True exactly when tmp was set to 1; it decides whether the drawer can be opened.
        boolean isMultipleChannels = (tmp != defaultValue);
        final ViewGroup contentLayout = (ViewGroup) findViewById(R.id.psc_project_folder_content);
        DrawerLayout drawer = (DrawerLayout) findViewById(R.id.psc_project_folder_drawer_layout);

        // Stays false unless session data holds a Boolean under "preventScreenLock".
        boolean preventScreenLock = false;
        if (session != null && session.scriptManager != null) {

            // Set orientation
            int deviceOrientation = getResources().getConfiguration().orientation;
            // Portrait on screens that are not large, landscape otherwise. Project metrics
            // override this: width >= height gives landscape, so 1024x768 is landscape, 768x1024
            // is portrait and a square is landscape. Missing metrics or keys throw inside the try
            // and restore the screen-size default.
            int defaultOrientation = (DeviceInfo.isNotLargeScreen()) ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
            if (session.data != null) {
                try {
                    Map<String, Object> metrics = (Map<String, Object>) session.data.get("projectMetrics");
                    defaultOrientation = (((Number) metrics.get("width")).intValue() >= ((Number) metrics.get("height")).intValue()) ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
                } catch (Exception e) {
                    defaultOrientation = (DeviceInfo.isNotLargeScreen()) ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
                }
            }

            // When the device orientation differs, the project's orientation is requested.
            // Otherwise the current orientation is locked, including reversed variants taken from
            // display rotation. Example: landscape at ROTATION_270 locks REVERSE_LANDSCAPE, and
            // portrait at ROTATION_180 locks REVERSE_PORTRAIT.
            if (deviceOrientation != defaultOrientation) {
                if (defaultOrientation == Configuration.ORIENTATION_PORTRAIT) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
            } else {
                WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
                // Falls back to the activity's own window manager when the system service is
                // unavailable.
                Display display = (wm != null) ? wm.getDefaultDisplay() : null;

                int rotation = (display != null) ? display.getRotation() : getWindowManager().getDefaultDisplay().getRotation();

                int orientation = getResources().getConfiguration().orientation;
                if (orientation == Configuration.ORIENTATION_PORTRAIT) {
                    if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_270) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    } else {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                    }
                }
                if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90) {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    } else {
                        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                    }
                }
            }

            session.scriptManager.activity = this;

            // Keeps only the red, green and blue bytes of the stored int, and Color.rgb makes the
            // result opaque: 0x80336699 becomes 0xFF336699. A missing or non-Integer value throws
            // before the assignment, leaving black.
            int bgColor = Color.BLACK;
            try {
                bgColor = (Integer) session.data.get("bgColor");
                bgColor = Color.rgb(
                        (bgColor & 0x00FF0000) >> 16,
                        (bgColor & 0x0000FF00) >> 8,
                        (bgColor & 0x000000FF)
                );
            } catch (Throwable t) {
            }

            try {
                preventScreenLock = (Boolean) session.data.get("preventScreenLock");
            } catch (Throwable t) {
            }

            ArrayList<String> viewFolderIds = (ArrayList<String>) session.data.get("viewFolderIds");
            Map<String, ArrayList<String>> worldIds = (Map<String, ArrayList<String>>) session.data.get("worldIds");

            if (contentLayout != null) {
                contentLayout.setBackgroundColor(bgColor);
            }
            if (drawer != null) {

                try {
                    // The check is exact equality, so any other value, including HIDE_NAVIGATION
                    // combined with other flags, turns off fitsSystemWindows on the drawer.
                    systemUiVisibility = (Integer) session.data.get("sysUiVisibility");
                } catch (Throwable t) {
                    systemUiVisibility = defaultValue;
                }
                if (systemUiVisibility != View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) {
                    drawer.setFitsSystemWindows(false);
                }
                // The drawer stays locked closed unless the multiple-channel condition above held.
                drawer.setDrawerLockMode(!isMultipleChannels ? DrawerLayout.LOCK_MODE_LOCKED_CLOSED : DrawerLayout.LOCK_MODE_UNLOCKED);
                // When the drawer opens, the menu entry at the navigation view's current position
                // is checked (0 if there is no navigation view). When it closes, the choices are
                // cleared and a relayout is requested so no entry stays highlighted.
                drawer.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
                    @Override
                    public void onDrawerOpened(View drawerView) {
                        PSCProjectFolderMenuFragment fragment = (PSCProjectFolderMenuFragment) PSCProjectFolderActivity.this.getSupportFragmentManager().findFragmentById(R.id.psc_project_folder_menu_fragment);
                        if (fragment != null) {
                            Object child = fragment.getChildFragmentManager().findFragmentByTag("psc_m_f_tag");
                            if (child instanceof ProjectFolderSummaryFragment) {
                                ProjectFolderSummaryFragment summary = (ProjectFolderSummaryFragment) child;
                                if (summary.menuList != null) {
                                    Object activity = summary.getActivity();
                                    if (activity instanceof PSCProjectFolderActivity) {
                                        ViewGroup container = ((PSCProjectFolderActivity) activity).navigationView;
                                        int position = (container != null) ? ((WorldPositionController) container).getCurrentPosition() : 0;
                                        summary.menuList.setItemChecked(position, true);
                                    }
                                }
                            }
                        }
                    }

                    @Override
                    public void onDrawerClosed(View drawerView) {
                        PSCProjectFolderMenuFragment fragment = (PSCProjectFolderMenuFragment) PSCProjectFolderActivity.this.getSupportFragmentManager().findFragmentById(R.id.psc_project_folder_menu_fragment);
                        if (fragment != null) {
                            Object child = fragment.getChildFragmentManager().findFragmentByTag("psc_m_f_tag");
                            if (child instanceof ProjectFolderSummaryFragment) {
                                ProjectFolderSummaryFragment summary = (ProjectFolderSummaryFragment) child;
                                if (summary.menuList != null) {
                                    summary.menuList.clearChoices();
                                    summary.menuList.requestLayout();
                                }
                            }
                        }
                    }
                });
            }

            ActivityUtils.applyWindowStyle(PSCProjectFolderActivity.this, systemUiVisibility);

            // Rebinding happens only when billing points at another activity: the old connection
            // ends, a new client is built with this activity as context and the billing manager as
            // purchases listener, and then it connects.
            BillingManager billing = BillingManager.getInstance();
            if (billing.activity != this) {
                billing.endConnection(this);
                billing.activity = this;
                billing.billingClient = com.android.billingclient.api.BillingClient.newBuilder(this).enablePendingPurchases().setListener(billing).build();
                billing.startConnection(new ConnectionStateListener(billing));
            }

            // Lets this activity's onTrimMemory and onLowMemory also receive application-level
            // callbacks; onDestroy unregisters it.
            AppGlobals.getApplication().registerComponentCallbacks(this);

            // Attaches keyboard visibility tracking to the first child of the content root.
            View rootView = ((ViewGroup) findViewById(android.R.id.content)).getChildAt(0);
            rootView.getViewTreeObserver().addOnGlobalLayoutListener(new KeyboardVisibilityListener(rootView, this));

            // Worlds are built only when both the view folder list and the world map have entries.
            if (viewFolderIds != null && viewFolderIds.size() > 0 && worldIds != null && worldIds.size() > 0) {
                // Reset to zero before any world view is created.
                DeviceInfo.totalRequestedBytes = 0L;

                viewFolderIds = (ArrayList<String>) session.data.get("viewFolderIds");
                worldIds = (Map<String, ArrayList<String>>) session.data.get("worldIds");
                // The first world of the first view folder: with viewFolderIds [a] and worldIds
                // {a: [w1, w2]}, WORLD_DISPLAYED fires for w1 before any view is built.
                final String initialUid = (String) ((ArrayList<String>) worldIds.get(viewFolderIds.get(0))).get(0);
                session.scriptManager.executeScript("window.core.triggerEvent('" + initialUid + "', 'WORLD_DISPLAYED')", null);

                Map<String, Object> metrics = (Map<String, Object>) session.data.get("projectMetrics");

                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

                // A true "navigation" value selects the pager; a false or missing value selects
                // the recycler.
                if (session.data.get("navigation") != null && (boolean) session.data.get("navigation")) {
                    navigationView = new WorldPager(this, session);
                } else {
                    navigationView = new WorldRecycler(this, session);
                }

                if (metrics != null) {
                    params.width = ((Number) metrics.get("width")).intValue();
                    params.height = ((Number) metrics.get("height")).intValue();
                    params.leftMargin = ((Number) metrics.get("left")).intValue();
                    params.topMargin = ((Number) metrics.get("top")).intValue();
                }

                // FrameLayout draws later children on top, so the back world sits beneath the
                // navigation view, while master and overview sit above it.
                addWorldView((String) session.data.get("backId"));
                contentLayout.addView(navigationView, params);

                addWorldView((String) session.data.get("masterId"));
                addWorldView("overview");

                // Runs after the views exist, so any target view and pending update apply to a
                // built layout.
                launchInitialView();
                downloadPendingUpdate();

            }

            // The overlay and progress spinner are shown only if at least one registered proxy is
            // an OverlayPanel.
            boolean hasOverlay = false;
            for (final ViewProxy model : session.scriptManager.proxies.values()) {
                if (model instanceof OverlayPanel) {
                    hasOverlay = true;
                    break;
                }
            }


            if (hasOverlay) {
                final FrameLayout overlay = (FrameLayout) findViewById(R.id.psc_project_folder_overlay);
                ProgressBar progressBar = findViewById(R.id.psc_project_folder_overlay_progressbar);
                if (progressBar != null) {
                    // Tints the indeterminate spinner solid white.
                    progressBar.getIndeterminateDrawable().setColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_IN);
                }
                overlay.setVisibility(View.VISIBLE);
                // The completion callback may come from a deferred callback rather than the UI
                // thread, so hiding the overlay is posted to the UI thread.
                Runnable onComplete = new Runnable() {
                    @Override
                    public void run() {
                        PSCProjectFolderActivity.this.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                overlay.setVisibility(View.GONE);
                            }
                        });
                        ErrorReporter.getInstance();
                    }
                };

                // One load promise is collected for each overlay panel.
                ArrayList<Promise> resultCollectors = new ArrayList<>();
                for (final ViewProxy model : session.scriptManager.proxies.values()) {
                    if (model instanceof OverlayPanel) {
                        OverlayPanel overlayPanel = (OverlayPanel) model;
                        resultCollectors.add(overlayPanel.loadResult());
                    }
                }

                if (resultCollectors.isEmpty()) {
                    onComplete.run();
                } else {
                    org.slf4j.LoggerFactory.getLogger(org.jdeferred.impl.AbstractDeferredManager.class);
                    Executors.newCachedThreadPool();

                    Promise[] results = resultCollectors.toArray(new Promise[resultCollectors.size()]);
                    if (results == null || results.length == 0) {
                        throw new IllegalArgumentException("Arguments is null or its length is empty");
                    }
                    // Hide the overlay once every overlay panel has finished loading
                    new org.jdeferred.multiple.MasterDeferredObject(results).done(new RunnableConsumer(onComplete));
                }
            }

        } else {
            // With no session, the viewer is asked to reload the current publication; launchers
            // and push registration below still run.
            PSCViewer.getInstance().reloadCurrentPublication(false);
        }

        if (preventScreenLock) {
            // Keeps the screen on for as long as this window is visible.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }

        // Activity result launchers must be registered before the activity reaches STARTED, which
        // is why this happens in onCreate.
        permissionLauncher = registerForActivityResult(
                new ActivityResultContracts.TakePicture(), new ActivityResultCallback<Boolean>() {
                    @Override
                    public void onActivityResult(Boolean granted) {
                        if (granted && session != null && session.scriptManager != null) {
                            session.scriptManager.onActivityResult(1, -1, null);
                        }
                    }
                });
        pickerLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestPermission(), new ChannelResultCallback(channel));

        // Registration runs only when the viewer reports a current channel; false is passed
        // through as given.
        PushRegistrar pushRegistrar = PushRegistrar.getInstance();
        PSCChannel currentChannel = PSCViewer.getInstance().getCurrentChannel();
        if (currentChannel != null) {
            pushRegistrar.registerForPSCChannel(currentChannel, false);
        }
    }

    @Override
    public final void onDestroy() {
        ErrorReporter.getInstance();

        // Runs whether or not onCreate registered the callbacks, which it does only when a session
        // exists.
        AppGlobals.getApplication().unregisterComponentCallbacks(this);

        NotificationUtils.dismissNotifications(this);

        // Final copies are taken because the fields are cleared right below on this thread while
        // the switcher runs on a cached pool.
        if (session != null) {
            final FolderState finalSession = session;
            final Boolean finalShouldReload = shouldReload;
            final Boolean finalShouldRefresh = shouldRefresh;
            Threads.runOnCachedPool(new PublicationSwitcher(finalSession, finalShouldReload, finalShouldRefresh));
        }

        if (navigationView != null) {
            ((WorldPositionController) navigationView).clear();
        }

        // Clearing these makes late callbacks and deferred runnables that check session find
        // nothing to act on.
        session = null;
        navigationView = null;
        openPanels = null;

        // Static state is reset so the next instance of this activity starts as if on a first
        // creation, with no saved scroll offsets.
        WorldFragment.firstCreation = true;
        WorldViewHolder.firstLoad = true;
        SnapScrollContainer.savedOffsets = new HashMap<>();

        BillingManager.getInstance().endConnection(this);

        // Stop the local file server: it closes its socket and open connections and waits for its
        // thread.
        FileRequestHandler.getInstance().stop();

        // super runs last, after the session, billing and file server are released.
        super.onDestroy();
    }

    @Override
    public final void onLowMemory() {
        if (session != null && session.scriptManager != null) {
            // Always trims here, while onTrimMemory trims only at TRIM_MEMORY_RUNNING_CRITICAL.
            session.scriptManager.trimMemory();
        }
        super.onLowMemory();
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Both calls run again for the new intent; setIntent is last, so getIntent returns the new
        // intent only after they finish.
        launchInitialView();
        downloadPendingUpdate();
        setIntent(intent);
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Requests stored under another code, or none at all, are ignored.
        ArrayList<HashMap<String, Object>> requests = pendingPermissionRequests.get(requestCode);

        if (requests != null) {
            // Only the first result decides the answer; an empty array, as when the request is
            // cancelled, counts as denied.
            boolean permissionAllowed = (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
            for (HashMap<String, Object> request : requests) {
                Object object = request.get("callback");
                String origin = (String) request.get("origin");
                if (object instanceof GeolocationPermissions.Callback) {
                    GeolocationPermissions.Callback callback = (GeolocationPermissions.Callback) object;
                    // The third argument, retain, is false, so the decision applies only to this
                    // request. Entries whose callback is not a geolocation callback are skipped.
                    callback.invoke(origin, permissionAllowed, false);
                }
            }
            // Replacing the list with an empty one means answered callbacks are not invoked again
            // by a later result for the same code.
            pendingPermissionRequests.put(requestCode, new ArrayList<HashMap<String, Object>>());
        }
    }

    @Override
    public final void onResume() {
        super.onResume();

        BillingManager billing = BillingManager.getInstance();
        // Purchases are queried only when billing is bound to this activity.
        if (this == billing.activity) {
            PurchasesUpdatedListener listener = new PurchasesUpdatedListener(billing);
            billing.queryPurchases(new QueryPurchasesTask(billing, listener));
        }
    }

    @Override
    public final void onTrimMemory(int level) {
        if (level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL) {
            if (session != null && session.scriptManager != null) {
                session.scriptManager.trimMemory();
            }
        }
        super.onTrimMemory(level);
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            // Applies again the same value read in onCreate each time the window regains focus.
            ActivityUtils.applyWindowStyle(this, systemUiVisibility);
        }
    }

    @Override
    public final boolean onCreateOptionsMenu(Menu menu) {

        // Returning false means the options menu is never shown.
        return false;
    }
}
