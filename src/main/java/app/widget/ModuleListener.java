/*
 * Module that, on creation, restores the downloaded-object ids saved for the current project and
 * pushes them to its web counterpart. createChildProxy first stores the identity fields through
 * the superclass. It then finds the folder state, reads its saved meta ids and runs two scripts in
 * order: add the ids, then recompute unit properties. DownloadableModule also uses toJsonArray and
 * the proxy id and manager fields here for its own scripts.
 */
package app.widget;

import android.content.Context;

import app.publication.FolderState;
import app.publication.PublicationManager;
import app.util.JsonBridge;
import com.dratazo.sdk.core.ui.activity.PSCProjectFolderActivity;
import com.dratazo.sdk.core.ui.manager.ScriptManager;
import com.dratazo.sdk.core.ui.manager.WorldManager;
import org.jdeferred.Promise;
import ui.model.ViewProxy;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeSet;

public final class ModuleListener extends BaseWebModule {

    // Constructor
    public ModuleListener(Context context) {
        super(context);
    }

    @Override
    public final Promise createChildProxy(WorldManager manager, String proxyId, Map data) {
        // Must run first, because findModuleInfo compares against this.manager and the scripts use
        // the stored proxy id.
        super.createChildProxy(manager, proxyId, data);

        final FolderState projectFolderState = this.findModuleInfo();

        if (projectFolderState != null) {
            // Retrieve saved meta ids if there's any
            final TreeSet<String> objectMetaIds = PublicationManager.getInstance().getMetaIds(projectFolderState.id, projectFolderState.time);

            if (objectMetaIds != null && objectMetaIds.size() > 0) {
                // The TreeSet yields the ids in sorted order, so the JSON array is sorted.
                final ArrayList<String> objectMetaIdList = new ArrayList<String>(objectMetaIds);
                final String objectMetaIdsJsonArray = this.toJsonArray(objectMetaIdList);

                if (objectMetaIdsJsonArray != null) {
                    // Add objects ID's
                    final String js1 = "window.core.triggerFunction('" + proxyId + "', 'addDownloadedModuleIds', [" + objectMetaIdsJsonArray + "])";
                    ((ScriptManager) manager).executeScript(js1, null);

                    // Change each objects properties using status
                    final String js2 = "window.core.triggerFunction('" + proxyId + "', 'changeUnitsPropertiesByStatus')";
                    ((ScriptManager) manager).executeScript(js2, null);
                }
            }
        }

        return null;
    }

    public final String toJsonArray(ArrayList<String> arrayList) {
        // Null or empty input returns null, and callers skip their scripts in that case.
        if (arrayList != null && arrayList.size() > 0) {
            return JsonBridge.toJson(arrayList, null);
        }
        return null;
    }

    public final FolderState findModuleInfo() {
        final FolderState currentProjectFolderState = PublicationManager.getInstance().getCurrent();
        // The current folder state is used only when its script manager is this same instance;
        // otherwise the activity session is used, or null when the manager or activity is missing.
        if (currentProjectFolderState != null && currentProjectFolderState.scriptManager == this.manager) {
            return currentProjectFolderState;
        }

        if (this.manager != null) {
            final PSCProjectFolderActivity projectFolderActivity = ((ScriptManager) this.manager).activity;
            if (projectFolderActivity != null) {
                return projectFolderActivity.session;
            }
        }

        return null;
    }

    public final void refreshUnit(final String unitProxyId, final boolean refresh) {
        // When refresh is false nothing happens; when it is true the unit proxy's onCreate runs
        // again, which for BaseWebModule sets loaded and resolves any pending result.
        if (refresh) {
            ViewProxy proxy = ((ScriptManager) this.manager).proxyFor(unitProxyId);
            if (proxy != null) {
                proxy.onCreate();
            }
        }
    }

    public static class ProgressCallback {
        public void onProgress(float progress) {
            // The base callback throws, so every subclass must override onProgress, as
            // DownloadableModule does.
            throw new NullPointerException();
        }
    }
}
