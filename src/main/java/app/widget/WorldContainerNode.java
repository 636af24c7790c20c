/*
 * A page that hosts a world's top-level child proxies. onCreate loads each listed child that
 * exists but is not ready, and registers this page as the pending parent of ids not yet known. If
 * the import data is missing, it sets pendingChildren so that the next createChildProxy runs it
 * again. onDestroy tears down ready children before the page itself.
 */
package app.widget;

import android.content.Context;

import org.jdeferred.Promise;
import com.dratazo.sdk.core.ui.manager.ScriptManager;
import com.dratazo.sdk.core.ui.manager.WorldManager;
import ui.model.ViewProxy;

import java.util.ArrayList;
import java.util.Map;

public class WorldContainerNode extends StackPage {
    public boolean pendingChildren = false;
    public boolean worldCreated = false;
    public Runnable worldCreatedCallback = null;
    public boolean memoryWarning = false;

    public WorldContainerNode(Context context) {
        super(context);

        visible = true;
    }

    public void setMemoryWarning(boolean value) {
        // Trims memory only when the warning turns on, so repeated warnings do not trim again.
        if (value && !memoryWarning) {
            ((ScriptManager) manager).trimMemory();
        }

        memoryWarning = value;
    }

    public void setWorldCreated(boolean worldCreated) {
        this.worldCreated = worldCreated;

        // The callback runs every time true is set, not only the first time.
        if (worldCreated && worldCreatedCallback != null) {
            worldCreatedCallback.run();
        }
    }

    @Override
    public void setTransform(Map newTransform) {
        // Ignore transform
    }

    @Override
    public final Promise createChildProxy(WorldManager manager, String proxyId, Map proxyImportData) {
        Promise result = super.createChildProxy(manager, proxyId, proxyImportData);

        if (pendingChildren) {
            // If data is still missing, onCreate sets the flag again and the next call retries.
            pendingChildren = false;
            this.onCreate();
        }

        return null;
    }

    @Override
    public final void onCreate() {
        Map importData = this.data;

        if (importData == null) {
            // Children are loaded once the import data arrives
            this.pendingChildren = true;
            return;
        } else {
            Object proxiesData = importData.get("firstChildren");
            ArrayList<Promise> loadTasks = new ArrayList<>();

            if (proxiesData != null && proxiesData instanceof ArrayList) {
                for (String id : (ArrayList<String>) proxiesData) {
                    ViewProxy proxy = ((ScriptManager) manager).proxyFor(id);
                    // Ready children are left as they are.
                    if (proxy != null && !proxy.isReady()) {
                        Promise project = proxy.loadWithPriority(renderMode);
                        loadTasks.add(project);
                    } else if (proxy == null) {
                        WorldManager manager = this.manager;
                        String proxyId = this.proxyId;
                        ((ScriptManager) manager).addPendingParent(id, proxyId);
                    }
                }
            }

            // Runs even with an empty list when no firstChildren are given.
            this.loadChildren(loadTasks);

        }

        // The early return for missing data leaves active unchanged.
        this.active = true;
    }

    @Override
    public final void onDestroy() {
        Map importData = this.data;

        if (importData == null) {
            super.onDestroy();
            return;
        } else {
            Object proxiesData = importData.get("firstChildren");

            if (proxiesData != null && proxiesData instanceof ArrayList) {
                for (String id : (ArrayList<String>) proxiesData) {
                    ViewProxy proxy = ((ScriptManager) manager).proxyFor(id);
                    if (proxy != null && proxy.isReady()) {
                        proxy.onDestroy();
                    }
                }
            }

            super.onDestroy();
        }

        // Reached only when import data exists; it clears the warning flag without trimming.
        this.setMemoryWarning(false);
    }
}
