package app.widget;

import android.content.Context;

import app.util.Threads;
import com.dratazo.sdk.core.ui.manager.PSCV8Manager;
import com.dratazo.sdk.core.ui.manager.ScriptManager;
import sync.PropertyHost;
import sync.Syncable;

import java.util.ArrayList;

/**
 * Download supported module
 * <p>
 * Extends a {@link BaseWebModule} to support objects download feature
 */
public final class DownloadableModule extends BaseWebModule implements PropertyHost {

    /**
     * Ids sent to the download task and to the removal scripts.
     */
    public ArrayList<String> downloadIds = new ArrayList<String>();
    public ModuleListener moduleListener = null;
    public Syncable syncable = null;

    // Constructor
    public DownloadableModule(Context context) {
        super(context);
    }

    @Override
    public final boolean syncPosition(boolean notify, boolean force) {
        return false;
    }

    @Override
    public final void applySyncValue(String propertyName, float value, boolean notify) {
        // Noop
    }

    @Override
    public final Syncable getSyncable() {
        // Created lazily; the progress callback uses the same lazy check on this field.
        if (this.syncable == null) {
            this.syncable = new Syncable(this);
        }
        return this.syncable;
    }

    /**
     * Downloads the objects of {@link #downloadIds} through a {@link ModuleDownloadTask}
     * of the {@link ModuleListener}
     */
    public final void downloadModules() {
        // Held in an array so the anonymous callback can change it; it makes the progress event
        // fire once per download.
        final boolean[] isFirstProgress = {true};
        final ModuleListener moduleListener = this.getModuleListener();
        final ArrayList<String> downloadIds = this.downloadIds;

        Runnable callBackSuccessHandler = new Runnable() {
            @Override
            public final void run() {
                // Dispatching events 'OBJECT_DOWNLOAD_COMPLETE' and 'OBJECT_DOWNLOADED'
                final String js1 = "window.core.triggerEvent('" + DownloadableModule.this.proxyId + "', 'OBJECT_DOWNLOAD_COMPLETE')";
                ((ScriptManager) DownloadableModule.this.manager).executeScript(js1, null);

                // OBJECT_DOWNLOAD_COMPLETE is always dispatched before OBJECT_DOWNLOADED.
                final String js2 = "window.core.triggerEvent('" + DownloadableModule.this.proxyId + "', 'OBJECT_DOWNLOADED')";
                ((ScriptManager) DownloadableModule.this.manager).executeScript(js2, null);
            }
        };

        ModuleListener.ProgressCallback callBackProgressHandler = new ModuleListener.ProgressCallback() {
            @Override
            public final void onProgress(float progress) {
                if (isFirstProgress[0]) {
                    // Dispatching event 'OBJECT_DOWNLOAD_PROGRESS' when first progress
                    final String js = "window.core.triggerEvent('" + DownloadableModule.this.proxyId + "', 'OBJECT_DOWNLOAD_PROGRESS')";
                    ((ScriptManager) DownloadableModule.this.manager).executeScript(js, null);

                    isFirstProgress[0] = false;
                }

                if (DownloadableModule.this.syncable == null) {
                    DownloadableModule.this.syncable = new Syncable(DownloadableModule.this);
                }
                DownloadableModule.this.syncable.update("progress", progress, false, false);
            }
        };

        Runnable callbackErrorHandler = new Runnable() {
            @Override
            public final void run() {
                // Dispatching event 'OBJECT_DOWNLOAD_ERROR' when fail
                final String js = "window.core.triggerEvent('" + DownloadableModule.this.proxyId + "', 'OBJECT_DOWNLOAD_ERROR')";
                ((ScriptManager) DownloadableModule.this.manager).executeScript(js, null);
            }
        };

        // The download runs on the cached pool; outcomes come back only through the three
        // callbacks.
        Threads.runOnCachedPool(new ModuleDownloadTask(moduleListener, downloadIds, callBackProgressHandler, callBackSuccessHandler, callbackErrorHandler));
    }

    /**
     * Removes objects download informations
     * <p>
     * Calls the ModuleListener's scripts to remove the ids, update the units and notify the modules,
     * then requests all resource urls
     */
    public final void removeDownloadedModules() {
        final ModuleListener ml = this.getModuleListener();
        final ArrayList<String> ids = this.downloadIds;
        // Null means there are no ids, and no script runs.
        final String idsJsonArray = ml.toJsonArray(ids);

        if (idsJsonArray != null) {
            // Order: remove the ids, recompute unit properties, notify modules, then request
            // resource urls.
            final String js1 = "window.core.triggerFunction('" + ml.proxyId + "', 'removeDownloadedModuleIds', [" + idsJsonArray + "])";
            ((ScriptManager) ml.manager).executeScript(js1, null);

            final String js2 = "window.core.triggerFunction('" + ml.proxyId + "', 'changeUnitsPropertiesByStatus')";
            ((ScriptManager) ml.manager).executeScript(js2, null);

            final String js3 = "window.core.triggerFunction('" + ml.proxyId + "', 'notifyModules', [" + idsJsonArray + "])";
            ((ScriptManager) ml.manager).executeScript(js3, null);

            ((PSCV8Manager) ml.manager).executeScript("window.core.getAllResourceUrls()", new RemovedIdsCallback(ml, ids));
        }
    }

    /**
     * Gets the {@link ModuleListener}.
     * <p>
     * Searchs for 'moduleListener' id if never found
     *
     * @return the moduleListener
     */
    public final ModuleListener getModuleListener() {
        // Cached after the first successful lookup; while it is null, each call searches again.
        if (this.moduleListener == null) {
            this.moduleListener = (ModuleListener) ((ScriptManager) this.manager).proxyFor("moduleListener");
        }
        return this.moduleListener;
    }
}
