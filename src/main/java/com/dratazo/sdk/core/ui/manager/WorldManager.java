package com.dratazo.sdk.core.ui.manager;

import com.eclipsesource.v8.V8Object;

import ui.model.ViewProxy;

/**
 * What a unit needs from the manager of its world: running script and finding other units by id.
 */
public interface WorldManager {

    void executeScript(String script, ScriptCallback callback);

    ViewProxy proxyFor(String unitId);

    void registerProxy(String id, ViewProxy proxy);

    /**
     * Both callbacks are empty by default, so callers override only what they need.
     */
    class ScriptCallback {
        public void onResult(V8Object object) {}
        public void onError(Exception e) {}
    }
}
