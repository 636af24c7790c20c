/*
 * Defines the contract that every proxy returned by ProxyFactory meets. It covers activity-style
 * lifecycle callbacks, loading by priority and child creation returned as jdeferred Promises, a
 * data map with per-key property edits, event hooks, and the owning WorldManager and proxy id.
 */
package ui.model;

import android.content.Intent;

import com.dratazo.sdk.core.ui.manager.WorldManager;

import java.util.List;
import java.util.Map;

import org.jdeferred.Promise;

/**
 * Public methods of the proxy version of an item.
 */
public interface ViewProxy {
    void clear();

    /* Lifecycle */
    void onCreate();
    void onStart();
    void onPause();
    void onStop();
    void onDestroy();
    /**
     * Takes the same request code, result code and Intent an activity receives, so a host can
     * forward its own results to each proxy.
     */
    void onActivityResult(int requestCode, int resultCode, Intent data);

    /* For caching */
    Boolean isCacheable();

    /* Child related */
    Promise createChildProxy(WorldManager sourceDocument, String className, Map properties);

    /* Initialization */
    Promise loadWithPriority(LoadPriority priority);
    boolean getHidden();
    void setNeedToBeAllocated(boolean value);

    boolean isReady();
    boolean isSameProxy(ViewProxy proxy);

    Map getData();
    void setData(Map dataMap);

    void setProperty(String key, Object value);
    void removeProperty(String key);
    void onEvent(String event, Runnable runnable);

    /* Restore data */
    void restoreData(Map data);
    void attachChildren(Map data);

    /* Associated document */
    WorldManager getManager();

    /* Permissions */
    void setAllowedPermissions(List<String> permissions);

    /* Proxy id */
    String getProxyId();
}
