/*
 * Base ViewProxy for web-backed modules, holding the identity that createChildProxy assigns
 * (proxyId, data, manager) plus a lifecycle built on a jdeferred promise. loadWithPriority creates
 * pendingResult and calls onCreate, which marks the module loaded and resolves that promise.
 * onDestroy rejects it instead. onPause can perform a deferred onCreate when allocation was
 * requested earlier. restoreData, attachChildren and setData do no work of their own and forward
 * to each child proxy listed under "flat_child_ids". Property writes are only queued in
 * pendingProperties, and event handlers are kept by name in callbacks.
 */
package app.widget;

import android.content.Context;
import android.content.Intent;

import com.dratazo.sdk.core.ui.manager.ScriptManager;
import com.dratazo.sdk.core.ui.manager.WorldManager;
import org.jdeferred.impl.DeferredObject;
import org.jdeferred.Promise;
import ui.model.LoadPriority;
import ui.model.ViewProxy;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BaseWebModule implements ViewProxy {

    // Constructor
    public BaseWebModule(Context context) {
        // A weak reference does not keep the Context alive; getContext returns null once it has
        // been collected.
        this.contextRef = new WeakReference<Context>(context);
        this.callbacks = new HashMap<String, Runnable>();
        new ArrayList<String>();
        this.persistedData = new HashMap<Object, Object>();
    }

    // properties

    public WeakReference<Context> contextRef = null;
    /**
     * Keyed by event name, so onEvent replaces any earlier handler for the same name.
     */
    public HashMap<String, Runnable> callbacks = null;
    public Map data = null;
    public WorldManager manager = null;
    public String proxyId = null;
    public Boolean hidden = false;
    /**
     * Filled by setAllowedPermissions and separate from the "flat_child_ids" list read from data.
     */
    public List<String> childIds = null;
    public HashMap<Object, Object> persistedData = null;
    public boolean visible = true;
    /**
     * Null until loadWithPriority; notifyStateChange acts only while it is pending, so it is
     * settled at most once.
     */
    public DeferredObject pendingResult = null;
    /**
     * Default priority passed to onCreate, replaced by each loadWithPriority call.
     */
    public LoadPriority updateMode = LoadPriority.IMMEDIATE;
    public boolean started = false;
    public boolean loaded = false;
    public boolean needToBeAllocated = false;
    /**
     * Created lazily by the first setProperty call.
     */
    public ArrayList<HashMap<String, Object>> pendingProperties = null;

    // methods

    /**
     * Gets a Context
     */
    public final Context getContext() {
        return this.contextRef != null ? this.contextRef.get() : null;
    }

    /**
     * Retrieve stored data
     */
    public void restoreData2(Map<String, Object> data) {
        // A null or empty map replaces persistedData with a new empty map. Otherwise the "data"
        // entry of each value is merged in, keeping existing keys that are absent from the input.
        // Each value must be a Map.
        int size = data != null ? data.size() : 0;

        if (size > 0) {
            for (String key : data.keySet()) {
                Map webUnit = (Map) data.get(key);
                this.persistedData.put(key, webUnit.get("data"));
            }
        } else {
            this.persistedData = new HashMap<Object, Object>();
        }
    }

    @Override
    public final void restoreData(Map data) {
        // Forwards only after createChildProxy has set data; the received map goes unchanged to
        // every child, and ids the manager does not know are skipped.
        if(this.data != null ) {
            Object childIds = this.data.get("flat_child_ids");
            if(childIds instanceof ArrayList) {
                for (String childId : (ArrayList<String>) childIds) {
                    ViewProxy proxy = ((ScriptManager) this.manager).proxyFor(childId);
                    if (proxy != null) {
                        proxy.restoreData(data);
                    }
                }
            }
        }
    }

    @Override
    public final void attachChildren(Map data) {
        // Same child walk as restoreData, so a module with no "flat_child_ids" list attaches
        // nothing.
        if (this.data != null) {
            Object childIds = this.data.get("flat_child_ids");
            if (childIds instanceof ArrayList) {
                for (String childId : (ArrayList<String>) childIds) {
                    ViewProxy proxy = ((ScriptManager) this.manager).proxyFor(childId);
                    if (proxy != null) {
                        proxy.attachChildren(data);
                    }
                }
            }
        }
    }

    /**
     * Set childIds
     */
    @Override
    public final void setAllowedPermissions(List<String> childIds) {
        this.childIds = childIds;
    }

    @Override
    public void onDestroy() {
        // Rejects with NORMAL rather than IMMEDIATE, so destroying never triggers trimMemory.
        this.notifyStateChange(false, LoadPriority.NORMAL);
        this.loaded = false;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Noop : super class used for modules (eg map)
    }

    @Override
    public final void onStart() {
        // Noop
    }

    /**
     * Marks this module as loaded and starts the pending result with the current update mode.
     */
    @Override
    public void onCreate() {
        // loaded is set before the promise is settled, so handlers already see isReady as true.
        this.loaded = true;

        this.notifyStateChange(true, this.updateMode);
    }

    /**
     * Starts or stops the pending result, if it is attached, with a given `priority`.
     *
     * @param start    Whether the pending result should start or stop
     * @param priority The {@link LoadPriority loading priority}
     */
    public final void notifyStateChange(boolean start, LoadPriority priority) {
        // Calls made after the promise is settled, or before loadWithPriority, do nothing.
        if (this.pendingResult != null && this.pendingResult.isPending()) {
            if (start) {
                this.pendingResult.resolve(priority);
            } else {
                this.pendingResult.reject(priority);
                // Only a rejection with IMMEDIATE priority forces a memory trim.
                if (priority == LoadPriority.IMMEDIATE)
                    ((ScriptManager) this.manager).trimMemory(); // Force update
            }
        }
    }

    @Override
    public void onPause() {
        this.started = true;

        // Deferred allocation: after setNeedToBeAllocated(true), the next onPause on an unloaded
        // module runs onCreate. The flag is cleared first, so this happens once.
        if (this.needToBeAllocated && !this.loaded) {
            this.needToBeAllocated = false;

            this.onCreate();
        }
    }

    @Override
    public void onStop() {
        this.started = false;
    }

    @Override
    public void clear() {
        // Shares teardown with onDestroy: rejects any pending result and clears loaded.
        this.onDestroy();
    }

    /**
     * Sets the visibility flag.
     *
     * @param isVisible The visibility flag
     */
    public void setActive(Boolean isVisible) {
        this.visible = isVisible;
    }

    /**
     * Forwards the specified `data` map to each proxy of the flat child ids.
     *
     * @param data The data map to forward
     */
    @Override
    public final void setData(Map data) {
        if(this.data != null ) {
            Object childIds = this.data.get("flat_child_ids");
            if(childIds instanceof ArrayList) {
                for (String childId : (ArrayList<String>) childIds) {
                    ViewProxy proxy = ((ScriptManager) this.manager).proxyFor(childId);
                    if (proxy != null) {
                        proxy.setData(data);
                    }
                }
            }
        }
    }

    /**
     * Default implementation to create a child proxy
     */
    @Override
    public Promise createChildProxy(WorldManager manager, String id, Map data) {
        // Returns no promise; ModuleListener overrides this method but also returns null.
        this.proxyId = id;
        this.data = data;
        this.manager = manager;
        return null;
    }

    @Override
    public final Promise loadWithPriority(LoadPriority priority) {
        this.updateMode = priority;
        // Each call replaces the previous promise; an earlier pending one is left unsettled.
        this.pendingResult = new DeferredObject();

        // With the base onCreate, the returned promise is already resolved with the given
        // priority.
        this.onCreate();

        return this.pendingResult;
    }

    /**
     * default implementation
     */
    @Override
    public final boolean isSameProxy(ViewProxy newSkeleton) {
        return true;
    }

    @Override
    public final void onEvent(String eventName, Runnable handler) {
        this.callbacks.put(eventName, handler);
    }

    @Override
    public final void removeProperty(String propertyName) {
        // Removes the event handler registered under that name; pendingProperties is not touched.
        this.callbacks.remove(propertyName);
    }

    @Override
    public final void setProperty(String propertyName, Object value) {
        if (this.pendingProperties == null) {
            this.pendingProperties = new ArrayList<>();
        }

        // Each call appends a new entry, so repeated names are kept in call order.
        final HashMap<String, Object> propertyDetail = new HashMap<>();
        propertyDetail.put("property", propertyName);
        propertyDetail.put("value", value);

        this.pendingProperties.add(propertyDetail);
    }

    @Override
    public final WorldManager getManager() {
        return this.manager;
    }

    @Override
    public final Map getData() {
        return this.data;
    }

    @Override
    public final boolean getHidden() {
        return this.hidden;
    }

    @Override
    public final String getProxyId() {
        return this.proxyId;
    }

    @Override
    public final Boolean isCacheable() {
        // True only when "renderer" is present and maps to Boolean true; a non-Boolean value fails
        // the cast.
        return this.data != null && this.data.containsKey("renderer") && (Boolean) this.data.get("renderer");

    }

    @Override
    public final boolean isReady() {
        return this.loaded;
    }

    @Override
    public final void setNeedToBeAllocated(boolean needToBeAllocated) {
        this.needToBeAllocated = needToBeAllocated;
    }
}
