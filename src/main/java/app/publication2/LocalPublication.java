/*
 * Adapts a publication model held by PublicationManager to the PSCPublication API: almost every
 * getter looks the model up once through getModel and falls back to null, false, zero or a default
 * when none is linked. Download state and progress come from a DownloadTask registered in
 * ItemRegistry under an id built from the publication id and updated time, so cancel, state and
 * progress all find the same task. downloadInternal first synchronizes through SyncTask when the
 * last sync is stale. It then fetches metadata on a pool thread, starts a FolderState download
 * and, on completion, records ids and sizes on the model. Observers hear of each step through
 * DelegateRegistry events unless the call is quiet.
 */
package app.publication2;

import analytics2.ChangeTracker;

import android.graphics.drawable.Drawable;
import android.net.Uri;

import app.config.AppResources;

import app.callbacks.MetadataCallback;
import app.messaging.ChannelHub;
import app.config.AppPaths;
import app.network.NetworkUtils;
import app.download.DownloadTask;
import app.listeners.DownloadListener;
import app.metadata.MetadataResponseHandler;
import app.http.BaseRequest;
import app.http.ConfigHolder;
import app.http.HttpRequest;
import app.publication.FolderState;
import app.registry.ItemRegistry;
import app.reporting.ErrorReporter;
import app.storage.DelegateRegistry;
import app.storage.LocalStorage;
import app.account.UserManager;
import app.util.AssetFiles;
import app.util.FileResources;
import app.util.Threads;

import com.beingenious.pandaviewer.R;
import com.dratazo.sdk.core.publications.PSCPublicationModel;
import com.dratazo.sdk.core.users.PSCUserModel;
import com.dratazo.sdk.external.PSCException;
import com.dratazo.sdk.external.PSCPublication;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class LocalPublication extends PSCPublication {
    /**
     * Icon id the cached iconUri was built from; getIconUri rebuilds the URI only when the model's
     * icon id differs from this.
     */
    public String iconKey;
    public Uri iconUri;
    public PSCPublicationModel model;
    /**
     * Lazily filled list of nine placeholder drawable ids, shared by all instances; getPlaceHolder
     * picks one by index.
     */
    public static ArrayList<Number> placeholderIds;
    /**
     * Set by synchronize and cleared by SyncCallback when the sync ends, so synchronize ignores
     * calls while one is running.
     */
    public boolean syncing = false;

    /**
     * The order matters because getPlaceHolder indexes this list, so reordering changes which
     * placeholder each publication gets.
     */
    public static ArrayList<Number> getPlaceholderIds() {
        if (LocalPublication.placeholderIds == null) {
            LocalPublication.placeholderIds = new ArrayList<>();

            LocalPublication.placeholderIds.add(R.drawable.psc_publication_placeholder_48c17b_70dp);
            LocalPublication.placeholderIds.add(R.drawable.psc_publication_placeholder_6485a0_70dp);
            LocalPublication.placeholderIds.add(R.drawable.psc_publication_placeholder_c6ada8_70dp);
            LocalPublication.placeholderIds.add(R.drawable.psc_publication_placeholder_f4635b_70dp);
            LocalPublication.placeholderIds.add(R.drawable.psc_publication_placeholder_9370d8_70dp);
            LocalPublication.placeholderIds.add(R.drawable.psc_publication_placeholder_f4b44d_70dp);
            LocalPublication.placeholderIds.add(R.drawable.psc_publication_placeholder_1690f5_70dp);
            LocalPublication.placeholderIds.add(R.drawable.psc_publication_placeholder_ff1d89_70dp);
            LocalPublication.placeholderIds.add(R.drawable.psc_publication_placeholder_1ed3a3_70dp);
        }

        return LocalPublication.placeholderIds;
    }

    /**
     * Caches the first non-null lookup; while no model is linked, each call searches
     * PublicationManager again, which scans every model.
     */
    public final PSCPublicationModel getModel() {
        if (model == null) {
            model = PublicationManager.getInstance().findModel(this);
        }

        return model;
    }

    @Override
    public void cancelDownload() {
        PSCPublicationModel model = this.getModel();

        if (model != null) {
            // Same id scheme as downloadInternal, so only the task for the model's current updated
            // time is found.
            String taskId = DownloadTask.createTaskId(null, model.getPublicationId(), model.getUpdatedAt());
            DownloadTask task = ItemRegistry.getInstance().find(taskId);

            if (task != null) {
                task.cancel();
            }
        }
    }

    @Override
    public HashMap getCurrentProject() {
        PSCPublicationModel model = this.getModel();
        return (model != null) ? model.getCurrentProject() : null;
    }

    @Override
    public String getCurrentProjectKey() {
        PSCPublicationModel model = this.getModel();
        // Falls back to the "tablet" key when no model is linked.
        return (model != null) ? model.getCurrentProjectKey() : "tablet";
    }

    @Override
    public PSCPublicationDownloadState getDownloadState() {
        PSCPublicationModel model = this.getModel();

        // A registered task's own state wins over the model's downloaded flag, so an update in
        // progress reports its task state even when an older copy is downloaded; None means
        // neither exists.
        if (model != null) {
            String taskId = DownloadTask.createTaskId(null, model.getPublicationId(), model.getUpdatedAt());
            DownloadTask task = ItemRegistry.getInstance().find(taskId);

            if (task != null) {
                return task.state;
            } else if (model.isDownloaded()) {
                return PSCPublicationDownloadState.Finished;
            }
        }

        return PSCPublicationDownloadState.None;
    }

    @Override
    public float getDownloadingProgress() {
        PSCPublicationModel model = this.getModel();

        if (model != null) {
            String taskId = DownloadTask.createTaskId(null, model.getPublicationId(), model.getUpdatedAt());
            DownloadTask task = ItemRegistry.getInstance().find(taskId);

            if (task != null) {
                return task.progress;
            }
        }

        return 0;
    }

    @Override
    public Uri getIconUri() {
        PSCPublicationModel model = this.getModel();

        if (model != null) {
            String iconId = model.getIconId();

            if (iconId != null) {
                // Rebuilds only when there is no URI yet or the icon id changed, e.g. icon id
                // "abc" gives the base URL plus "/resource/abc-2x_fill_200_200". With no model or
                // icon id the previous URI, possibly null, is returned.
                if (iconUri == null || !iconId.equals(iconKey)) {
                    iconKey = iconId;
                    iconUri = Uri.parse(AppPaths.getBaseUrl() + "/resource/"+iconId+"-2x_fill_200_200");
                }
            }
        }

        return iconUri;
    }

    @Override
    public String getId() {
        PSCPublicationModel model = this.getModel();
        return (model != null) ? model.getId() : null;
    }

    @Override
    public String getName() {
        PSCPublicationModel model = this.getModel();
        return (model != null) ? model.getName() : null;
    }

    @Override
    public Drawable getPlaceHolder() {
        int index = 0;
        PSCPublicationModel model = this.getModel();

        if (model != null) {
            String id = model.getId();

            if (id != null) {
                // Needs an id of at least four characters. The char codes of its last four are
                // summed and reduced modulo the list size: "abcd" gives 97+98+99+100 = 394, and
                // 394 % 9 = 7, the eighth drawable. The same id always maps to the same
                // placeholder.
                String shortId = id.substring(id.length() - 4);
                int value = 0;

                for (int i = 0; i < shortId.length(); i++) {
                    value += shortId.charAt(i);
                }

                index = (value % LocalPublication.getPlaceholderIds().size());
            }
        }

        // With no model or id the index stays 0 and the first drawable is used.
        int idDrawable = LocalPublication.getPlaceholderIds().get(index).intValue();
        return AppResources.getDrawable(idDrawable, false);
    }

    @Override
    public HashMap getProjects() {
        PSCPublicationModel model = this.getModel();
        return (model != null) ? model.getProjects() : null;
    }

    @Override
    public long getUpdatedDate() {
        PSCPublicationModel model = this.getModel();
        // The model time is multiplied by 1000, e.g. 1600 becomes 1600000; 0 when no model is
        // linked.
        return (model != null) ? model.getUpdatedAt() * 1000L : 0;
    }

    /**
     * Gates downloadInternal, which reports NotAllowed while this is false.
     */
    public final boolean isAllowed() {
        PSCPublicationModel model = this.getModel();
        return (model != null) ? model.isSynced() : false;
    }

    @Override
    public boolean isDebug() {
        PSCPublicationModel model = this.getModel();
        return (model != null) ? model.isShared() : false;
    }

    @Override
    public boolean isDisplaying() {
        // Compares with the publication the manager holds as displayed, by model id through
        // isEqual.
        PSCPublication displayed = PublicationManager.getInstance().displayed;
        return (displayed != null) ? displayed.isEqual(this) : false;
    }

    @Override
    public boolean isDownloaded() {
        PSCPublicationModel model = this.getModel();
        return (model != null) ? model.isDownloaded() : false;
    }

    @Override
    public boolean isDownloading() {
        PSCPublicationDownloadState state = this.getDownloadState();
        // Any state other than None and Finished, such as Preparing, counts as downloading.
        return (state != PSCPublicationDownloadState.None && state != PSCPublicationDownloadState.Finished);
    }

    @Override
    public boolean isEqual(PSCPublication publication) {
        if (publication != null) {
            PSCPublicationModel model1 = this.getModel();
            // The other side is looked up through the manager rather than its own getModel, so any
            // PSCPublication can be compared; model ids decide equality, not object identity.
            PSCPublicationModel model2 = PublicationManager.getInstance().findModel(publication);

            if (model1 != null && model2 != null) {
                return model1.getId().equals(model2.getId());
            }
        }

        return false;
    }

    @Override
    public boolean isMy() {
        boolean my = false;
        PSCPublicationModel model = this.getModel();

        if (model != null) {
            PSCUserModel user = UserManager.getInstance().getCurrentUser();

            if (user != null) {
                String userId = user.getId();
                String publicationUserId = model.getUserId();

                if (userId != null && userId.equals(publicationUserId)) {
                    my = true;
                }
            }
        }

        return my;
    }

    @Override
    public boolean isUpdateWaitingToDisplay() {
        // Only the displayed publication can have an update waiting to display, and only once its
        // newer content is downloaded.
        if (isDisplaying()) {
            PSCPublicationModel model = this.getModel();

            if (model != null) {
                if (model.isDownloaded()) {
                    String downloadId = model.getDownloadId();
                    String displayedProjectId = PublicationManager.getInstance().displayedProjectId;

                    // A download id other than the displayed project id means different content is
                    // ready; otherwise a download time later than the displayed one does.
                    if (downloadId != null && !displayedProjectId.equals(downloadId)) {
                        return true;
                    } else {
                        long updatedAt = model.getDownloadTime();
                        return (updatedAt > PublicationManager.getInstance().displayedUpdatedAt);
                    }
                }
            }
        }

        return false;
    }

    @Override
    public boolean isUpdateWaitingToDownload() {
        PSCPublicationModel model = this.getModel();

        if (model != null) {
            if (model.isDownloaded()) {
                String publicationId = model.getPublicationId();
                String downloadId = model.getDownloadId();

                // True when the downloaded content came from another id, or when the updated time
                // is newer than the latest version key: updatedAt 200 against versions {100, 150}
                // gives true. With no version map the key is 0, so any positive updated time
                // counts.
                if (downloadId != null && !publicationId.equals(downloadId)) {
                    return true;
                } else {
                    long updatedAt = model.getUpdatedAt();
                    TreeMap<Long, HashMap> versions = app.publication.PublicationManager.getInstance().getVersionMap(model.getPublicationId(), false);
                    long version = versions != null ? versions.lastKey() : 0;
                    return (updatedAt > version);
                }
            }

            return false;
        }

        return false;
    }

    @Override
    public void synchronize(PSPublicationSynchronizeCallback callback) {
        // A call made while a sync runs or a download is in progress is dropped, and its callback
        // is never invoked.
        if (!this.syncing && !this.isDownloading()) {
            // Set before the task is queued so a second call arriving meanwhile is ignored;
            // SyncCallback clears it on both completion and error.
            this.syncing = true;
            Threads.runOnCachedPool(new SyncTask(this, callback));
        }
    }

    @Override
    public PSCException remove() {
        // The user's own and shared publications cannot be removed; a null result signals success.
        if (this.isMy() || this.isDebug()) {
            return new PSCException(PSCException.PSCExceptionType.NotAllowed);
        }

        PublicationManager.getInstance().removePublication(this);
        PublicationManager.getInstance().notifyChanged();
        return null;
    }

    @Override
    public void setCurrentProjectKey(String projectKey) {
        PSCPublicationModel model = this.getModel();

        if (model != null) {
            // Listeners get event 5 only when the model reports that the key actually changed.
            if (model.changeCurrentProjectKey(projectKey)) {
                PublicationManager.getInstance().notifyChanged();
                DelegateRegistry.getInstance().notifyPublicationEvent(5, this, null);
            }
        }
    }

    @Override
    public void download(PSCPublicationDownloadCallback callback, boolean quiet) {
        this.downloadInternal(callback, quiet, false);
    }

    @Override
    public void download() {
        this.downloadInternal(null, false, false);
    }

    /**
     * alreadySynced is true only on the re-entry from the sync callback, which skips the staleness
     * check so a completed sync does not start another one.
     */
    public final void downloadInternal(PSCPublicationDownloadCallback callback, boolean quiet, boolean alreadySynced) {
        // Get Model
        if (!this.isAllowed()) {
            if (callback != null) {
                callback.onError(this, new PSCException(PSCException.PSCExceptionType.NotAllowed));
            }

            return;
        }

        // Sync
        if (!alreadySynced) {
            final PSCPublicationModel model = this.getModel();
            boolean forceSync = !this.isAllowed() || model == null;

            if (!forceSync) {
                // Current time in seconds; a sync older than 300 seconds forces a new one, e.g.
                // last sync 1000 and now 1301 gives 301 > 300.
                long lastSyncTime = System.currentTimeMillis() / 1000L;
                forceSync = (lastSyncTime - model.getLastSyncTime().longValue() > 5 * 60);

                // A fresh sync is still forced when nothing is downloaded or tracked, or when an
                // update is waiting, so the download works from current data.
                if (!forceSync && (this.getDownloadState() == PSCPublicationDownloadState.None || this.isUpdateWaitingToDownload())) {
                    forceSync = true;
                }
            }

            if (forceSync) {
                this.synchronize(new PSCPublication.PSPublicationSynchronizeCallback() {
                    @Override
                    public void onComplete(PSCPublication publication) {
                        // Re-enters with alreadySynced true so the download proceeds without
                        // checking staleness again.
                        LocalPublication.this.downloadInternal(callback, quiet, true);
                    }

                    @Override
                    public void onError(PSCPublication publication, PSCException e) {
                        if (!quiet) {
                            DelegateRegistry.getInstance().notifyPublicationEvent(4, publication, e);
                        }

                        if (callback != null) {
                            callback.onError(publication, e);
                        }

                        Objects.requireNonNull(ErrorReporter.getInstance());
                    }
                });

                // The download itself starts only from the sync callback; a sync error ends the
                // request there.
                return;
            }
        }

        Threads.runOnCachedPool(new Runnable() {
            @Override
            public void run() {
                // Checked on the pool thread because state may change while queued; an up-to-date
                // or running download is skipped silently, with no callback.
                if (LocalPublication.this.isDownloading() || (LocalPublication.this.isDownloaded() && !LocalPublication.this.isUpdateWaitingToDownload())) {
                    return;
                }

                final PSCPublicationModel model = LocalPublication.this.getModel();
                // Captured before downloading so completion can tell a first download from an
                // update.
                final boolean downloaded = LocalPublication.this.isDownloaded();
                final String publicationId = model.getPublicationId();
                final String projectId = (String)model.getCurrentProjectValue("updated_at");
                // Resource ids of the currently downloaded content, handed to FolderState.start
                // when non-empty.
                final TreeSet resources = app.publication.PublicationManager.getInstance().getMetaIds(model.getDownloadId(), model.getDownloadTime());
                // Fans each download result out to DelegateRegistry, unless quiet, and then to the
                // caller's callback.
                final PSCPublicationDownloadCallback notifier = new PSCPublicationDownloadCallback() {
                    @Override
                    public void onProgress(PSCPublication publication) {
                        if (!quiet) {
                            DelegateRegistry.getInstance().notifyPublicationEvent(2, publication, null);
                        }

                        if (callback != null) {
                            callback.onProgress(publication);
                        }
                    }

                    @Override
                    public void onError(PSCPublication publication, PSCException e) {
                        Objects.requireNonNull(ErrorReporter.getInstance());

                        if (!quiet) {
                            DelegateRegistry.getInstance().notifyPublicationEvent(4, publication, e);
                        }

                        if (callback != null) {
                            callback.onError(publication, e);
                        }
                    }

                    @Override
                    public void onComplete(PSCPublication publication) {
                        ChangeTracker.getInstance().trackEvent((downloaded ? "Update" : "Download"), 1, publication.getName(), null);

                        // A download id that differs from the publication id is added once to the
                        // manager's openIds, and the list is saved under "_g".
                        String downloadId = model.getDownloadId();

                        if (downloadId != null && !downloadId.equals(publicationId)) {
                            app.publication.PublicationManager cache = app.publication.PublicationManager.getInstance();
                            List<String> knownIds = cache.openIds;

                            // Remember the download id and persist the list
                            if (knownIds != null && !knownIds.contains(downloadId)) {
                                cache.openIds.add(downloadId);
                                LocalStorage.getInstance().save("_g", cache.openIds);
                            }
                        }

                        // Stores the publication id and the project's "updated_at" value that were
                        // read before the download started.
                        model.setCurrentProjectValue("d_id", publicationId);
                        model.setCurrentProjectValue("d_updated_at", projectId);

                        long size = 0;
                        long downloadTime = model.getDownloadTime();

                        // The size is the sum over resource ids listed under "r" in the version
                        // for the model's download time; that entry may be an ArrayList or a
                        // TreeSet, and either becomes a TreeSet.
                        TreeMap<Long, HashMap> versions = app.publication.PublicationManager.getInstance().getVersionMap(publicationId, false);
                        HashMap version = versions != null ? versions.get(downloadTime) : null;
                        Object ids = version != null ? version.get("r") : null;
                        TreeSet allIds = null;

                        if (ids != null) {
                            allIds = ids instanceof ArrayList ? new TreeSet((ArrayList)ids) : (TreeSet)ids;
                        }

                        if (allIds != null) {
                            for (Object id: allIds) {
                                String idString = (String)id;
                                long size2 = 0;

                                Pattern p = Pattern.compile(".*(extracts|textures)/(.+)\\.zip");
                                Matcher m = p.matcher(idString);

                                // Ids such as "x/extracts/a.zip" or "y/textures/b.zip" are
                                // measured with directorySize on their cache path, other ids by
                                // file length; missing cache files add nothing.
                                if (m.matches()) {
                                    File file = AssetFiles.getCacheFile(idString);

                                    if (!file.exists()) {
                                        continue;
                                    }

                                    size2 = FileResources.directorySize(file);
                                } else {
                                    File file = AssetFiles.getCacheFile(idString);

                                    if (!file.exists()) {
                                        continue;
                                    }

                                    size2 = file.length();
                                }

                                size += size2;
                            }
                        }

                        // Stored even when no version data was found, in which case it is 0.
                        model.setCurrentProjectValue("d_size", size);
                        PublicationManager.getInstance().notifyChanged();

                        // Only a first download registers the model id with ChannelHub; addModel
                        // does the same for models that arrive already downloaded.
                        if (!downloaded) {
                            ChannelHub.getInstance().add(model.getId());
                        }

                        if (!quiet) {
                            DelegateRegistry.getInstance().notifyPublicationEvent(3, publication, null);
                        }

                        if (callback != null) {
                            callback.onComplete(publication);
                        }
                    }
                };

                if (!quiet) {
                    DelegateRegistry.getInstance().notifyPublicationEvent(1, LocalPublication.this, null);
                }

                // Rechecked because the sync may have changed the model; the start event has
                // already gone out, so listeners then see an error.
                if (!LocalPublication.this.isAllowed()) {
                    notifier.onError(LocalPublication.this, new PSCException(PSCException.PSCExceptionType.NotAllowed));
                    return;
                }

                if (model.hasNoProjects()) {
                    notifier.onError(LocalPublication.this, new PSCException(PSCException.PSCExceptionType.NoFolders));
                    return;
                }

                // An existing task for this publication id and updated time means a download is
                // under way, so nothing more is done.
                final String taskId = DownloadTask.createTaskId(null, model.getPublicationId(), model.getUpdatedAt());

                if (ItemRegistry.getInstance().find(taskId) != null) {
                    return;
                }

                final DownloadTask task = new DownloadTask(taskId, model.getPublicationId(), model.getUpdatedAt(), true);
                // Registered before metadata is fetched, so getDownloadState reports this task's
                // state, Preparing below, from now on.
                ItemRegistry.getInstance().register(task);
                task.listener = new DownloadListener() {
                    @Override
                    public void onProgress(float progress) {
                        notifier.onProgress(LocalPublication.this);
                    }
                    @Override
                    public void onError(PSCException e) {
                        notifier.onError(LocalPublication.this, e);
                    }
                    @Override
                    public void onComplete() {
                        notifier.onComplete(LocalPublication.this);
                    }
                };

                task.updateState(PSCPublicationDownloadState.Preparing, 0);

                MetadataCallback metadataCallback = new MetadataCallback() {
                    @Override
                    public void onSuccess() {
                        final FolderState entry = app.publication.PublicationManager.getInstance().getEntry(model.getPublicationId(), model.getUpdatedAt(), true);
                        // Starts the folder download for this publication version, passing the
                        // prior resource ids, or null when there are none.
                        entry.start((resources != null && resources.size() > 0) ? new ArrayList(resources) : null, task);
                    }

                    @Override
                    public void onError(PSCException e) {
                        // Unregistering lets a later download create a new task and returns the
                        // reported state to the model's own flags.
                        final DownloadTask task3 = ItemRegistry.getInstance().find(taskId);
                        ItemRegistry.getInstance().unregister(task3);
                        notifier.onError(LocalPublication.this, e);
                    }
                };

                final String pubId = model.getPublicationId();
                final long time = model.getUpdatedAt();
                // Marked versions skip the metadata request and go straight to the folder
                // download.
                final boolean marked = app.publication.PublicationManager.getInstance().isMarked(pubId, time);

                if (!marked) {
                    if (!NetworkUtils.isConnected()) {
                        metadataCallback.onError(new PSCException(PSCException.PSCExceptionType.NoInternetConnection));
                    } else {
                        // The response is cached in a file keyed by publication id and updated
                        // time, e.g. "p1" and 42 give "metadataResultp142".
                        final String cacheFile = app.config.AppGlobals.getApplication().getCacheDir().getAbsolutePath() + "/metadataResult" + pubId + time;
                        // Legacy URL, without the time, unless build mode is 2 and the time is
                        // positive: "p1" and 42 give ".../assets/get_all/p1/42.json", otherwise
                        // ".../assets/get_all/p1.json"; Locale.ENGLISH keeps %d in ASCII digits.
                        final boolean legacy = (app.config.AppGlobals.getBuildMode() != 2) || time <= 0;
                        final String url = legacy ? String.format(Locale.ENGLISH, "%s/assets/get_all/%s.json", AppPaths.getLegacyBaseUrl(), pubId) : String.format(Locale.ENGLISH, "%s/assets/get_all/%s/%d.json", AppPaths.getBaseUrl(), pubId, time);

                        BaseRequest request = new HttpRequest(url);
                        request.timeout = 60000;

                        // The token header is sent only when the model holds one.
                        if (model.getToken() != null) {
                            request.addHeader("X-PS-Token", model.getToken());
                        }

                        ConfigHolder.getInstance().download(request, cacheFile, new MetadataResponseHandler(pubId, time, metadataCallback));
                    }
                } else {
                    metadataCallback.onSuccess();
                }
            }
        });
    }

    @Override
    public void cleanCache(PSCPublicationCacheCallback cacheCallback) {
        final LocalPublication self = this;

        Threads.runOnCachedPool(new Runnable() {
            @Override
            public void run() {
                PSCPublicationModel model = LocalPublication.this.getModel();

                if (model != null) {
                    // Event 5 is sent only when clearing reports a change; the callback runs
                    // whenever a model exists, and not at all without one.
                    if (model.clearCachedProjects(Boolean.TRUE)) {
                        DelegateRegistry.getInstance().notifyPublicationEvent(5, self, null);
                    }

                    if (cacheCallback != null) {
                        cacheCallback.onComplete(self);
                    }
                }
            }
        });
    }
}
