/*
 * Sets up the script world on the manager's own thread, in a fixed order: create the runtime and
 * store it on the manager, bind the Java callbacks, then read and run the script and call
 * window.main. Every function the script can call is a callback object held in one of the
 * manager's fields, so this task only wires names to those objects. What each call does is decided
 * by the manager's fields, not here.
 */
package com.dratazo.sdk.core.ui.manager;

import app.publication.ListenerAdapter;
import app.util.AssetFiles;

import com.dratazo.sdk.external.PSCException;
import com.eclipsesource.v8.V8;
import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Object;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * First task of a PSCV8Manager's thread: creates the runtime there (window is the global object),
 * binds console, the timers and the "bridge" object through which the publication's script drives
 * the units, loads the folder's script (the asset "<folderId>.js") and starts it with window.main.
 */
public final class V8RuntimeSetup implements Runnable {
    /**
     * The manager whose callback fields are bound here, whose folderId and listener are read, and
     * whose v8Runtime is set.
     */
    private final PSCV8Manager manager;

    public V8RuntimeSetup(PSCV8Manager manager) {
        this.manager = manager;
    }

    @Override
    public final void run() {
        // J2V8 ties a runtime to the thread that created it, so every later call into this runtime
        // has to come from the thread running this task.
        V8 v8 = V8.createV8Runtime("window");
        // Stored before any binding or script runs, so the manager already holds the runtime when
        // the script starts calling back into Java.
        manager.v8Runtime = v8;

        V8Object console = new V8Object(v8);
        PSCV8Manager.Console sink = new PSCV8Manager.Console();
        // The Java method "log" of the sink answers console.log, and its method "err" answers
        // console.error; each takes a single String.
        console.registerJavaMethod(sink, "log", "log", new Class<?>[]{String.class});
        console.registerJavaMethod(sink, "err", "error", new Class<?>[]{String.class});
        v8.add("console", console);
        // Released once added: the global keeps its own reference, and J2V8 reports handles still
        // unreleased when the runtime itself is released.
        console.release();

        // These three are bound on the global window itself, not on bridge, so the script calls
        // them without a prefix.
        v8.registerJavaMethod(manager.timerCallback, "setTimeout");
        v8.registerJavaMethod(manager.formatDateCallback, "formatDate");
        v8.registerJavaMethod(manager.resolveCallback, "receivedFromJavascript");

        V8Object bridge = new V8Object(v8);
        bridge.registerJavaMethod(manager.dataGetter, "getData");
        bridge.registerJavaMethod(manager.transactionCallback, "transaction");
        bridge.registerJavaMethod(manager.initializeCallback, "initialize");
        bridge.registerJavaMethod(manager.setDataCallback, "setData");
        bridge.registerJavaMethod(manager.markLoadedCallback, "markLoaded");
        bridge.registerJavaMethod(manager.openFolderCallback, "openFolder");
        bridge.registerJavaMethod(manager.openWebViewCallback, "openWebView");
        bridge.registerJavaMethod(manager.currentPositionCallback, "currentPosition");
        bridge.registerJavaMethod(manager.changeLanguageCallback, "changeLanguage");
        bridge.registerJavaMethod(manager.shareCallback, "share");
        bridge.registerJavaMethod(manager.openActivityCallback, "openActivity");
        bridge.registerJavaMethod(manager.saveFileCallback, "saveFile");
        bridge.registerJavaMethod(manager.setProxyDataCallback, "createProxy");
        bridge.registerJavaMethod(manager.updateProxyCallback, "updateProxyData");
        bridge.registerJavaMethod(manager.addProxyCallback, "addProxy");
        bridge.registerJavaMethod(manager.removeProxyCallback, "removeProxy");
        bridge.registerJavaMethod(manager.loadCallback, "load");
        bridge.registerJavaMethod(manager.unloadCallback, "unload");
        bridge.registerJavaMethod(manager.clearCallback, "clear");
        bridge.registerJavaMethod(manager.callMethodCallback, "callMethod");
        bridge.registerJavaMethod(manager.setPropertyCallback, "setProperty");
        bridge.registerJavaMethod(manager.getPropertyCallback, "getProperty");
        bridge.registerJavaMethod(manager.addEventListenerCallback, "addEventListener");
        bridge.registerJavaMethod(manager.removeEventListenerCallback, "removeEventListener");
        bridge.registerJavaMethod(manager.animateCallback, "animateAll");
        bridge.registerJavaMethod(manager.createViewCallback, "createView");
        bridge.registerJavaMethod(manager.noOpCallback, "vibrate");
        bridge.registerJavaMethod(manager.ignoredCallback, "preload");
        bridge.registerJavaMethod(manager.emptyCallback, "setStatusBarStyle");
        v8.add("bridge", bridge);
        // Released for the same reason as console: window now holds the bridge.
        bridge.release();

        try {
            // The script is read whole from the cache file named after the folder id and decoded
            // as UTF-8; folder "42" reads "42.js". A missing file throws here and ends up in the
            // catch below.
            File script = AssetFiles.getCacheFile(manager.folderId + ".js");
            v8.executeVoidScript(new String(Files.readAllBytes(script.toPath()), StandardCharsets.UTF_8));
            // window.main gets an empty argument array, released in finally even when main throws,
            // so no handle is left behind.
            V8Array mainArgs = new V8Array(v8);
            try {
                manager.windowMainCallback.invoke(v8, mainArgs);
            } finally {
                mainArgs.release();
            }
        } catch (Exception e) {
            // Any failure in reading, running or starting the script lands here; it reaches the
            // opener only when the listener is a ListenerAdapter with a callback, and is dropped
            // otherwise.
            if (manager.listener instanceof ListenerAdapter && ((ListenerAdapter) manager.listener).callback != null) {
                ((ListenerAdapter) manager.listener).callback.onError(new PSCException(PSCException.PSCExceptionType.Unknown));
            }
        }
    }
}
