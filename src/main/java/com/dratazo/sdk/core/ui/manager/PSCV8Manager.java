/*
 * Bridges a J2V8 JavaScript runtime to the Android view layer for the folder id given to the
 * constructor. Script calls the callback fields here, which read their arguments, convert V8
 * values to Java maps and lists, and act on view proxies, the activity or the pending-result
 * table. All script runs on a single-thread scheduler: the constructor queues V8RuntimeSetup
 * first, executeScript queues every later script behind it, and timers fire on that same thread.
 * View work is posted to the main looper, one operation per callback or as a batch through
 * transactionCallback, which reports completion back to script. Results return through
 * pendingCallbacks, keyed by a UUID that resolveCallback matches, and dispose clears proxy state
 * before releasing the runtime and stopping the scheduler from a task on that thread.
 */
package com.dratazo.sdk.core.ui.manager;

import android.Manifest;
import android.content.Intent;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import app.util.ScriptValueAdapters;

import anim.AnimationManager;

import app.publication.FolderState;
import app.publication.ListenerAdapter;

import app.ui.GrantedPermissionsListener;
import app.ui.ImageSaver;

import app.util.ActivityUtils;
import app.util.DeviceInfo;
import app.util.Threads;
import app.util.V8Values;

import app.widget.EffectLayout;

import app.world.WorldPositionController;

import com.eclipsesource.v8.JavaCallback;
import com.eclipsesource.v8.JavaVoidCallback;
import com.eclipsesource.v8.Releasable;
import com.eclipsesource.v8.V8;
import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Function;
import com.eclipsesource.v8.V8Object;
import com.eclipsesource.v8.utils.V8ObjectUtils;
import com.karumi.dexter.Dexter;
import com.dratazo.sdk.core.ui.activity.CopyToClipboardTask;
import com.dratazo.sdk.core.ui.activity.PSCProjectFolderActivity;
import com.dratazo.sdk.core.ui.activity.webview.PSCWebViewActivity;
import com.dratazo.sdk.external.PSCException;

import app.config.AppPaths;

import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.FormatStyle;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import app.reporting.ErrorReporter;

import ui.model.ViewProxy;

public final class PSCV8Manager extends ScriptManager {
    public static String userAgent;
    public V8 v8Runtime = null;
    /**
     * Single-thread executor that owns all script work: the runtime setup, every executeScript
     * task and every timer run here one after another. dispose sets it to null once it is shut
     * down, which is why it is volatile and why submit reads it only once.
     */
    public volatile ScheduledExecutorService scheduler;
    /**
     * Maps a random UUID to the caller waiting for a script result. executeScript tasks fill it,
     * and resolveCallback or a failed execute empties it, all while script runs on the scheduler
     * thread, so this unsynchronized HashMap stays on one thread.
     */
    public HashMap<String, ScriptManager.ScriptCallback> pendingCallbacks = new HashMap<>();
    /**
     * Ids the script has reported loaded through markLoaded.
     */
    public HashMap<String, Boolean> loadedFlags = new HashMap<>();

    public static class Console {
        @Keep
        public void err(String message) {
            Objects.requireNonNull(ErrorReporter.getInstance());
        }

        @Keep
        public void log(String message) {
            Objects.requireNonNull(ErrorReporter.getInstance());
        }
    }

    /**
     * Script timer hook, args (function, delay in ms). The function runs on the scheduler thread
     * after the delay, so it never overlaps a queued script; a fractional delay is truncated by
     * longValue, 16.7 becoming 16 ms.
     */
    public JavaVoidCallback timerCallback = new JavaVoidCallback() {
        @Override
        public final void invoke(V8Object receiver, V8Array parameters) {
            final V8Function callback = (V8Function) parameters.get(0);
            Number delay = (Number) parameters.get(1);

            scheduler.schedule(new Runnable() {
                @Override
                public void run() {
                    callback.call(null, null);
                    // The V8Function handle stays alive until the timer fires and is released
                    // here, right after its single call.
                    release(callback);
                }
            }, delay.longValue(), TimeUnit.MILLISECONDS);
        }
    };

    /**
     * Date formatting hook, args (epoch milliseconds, locale tag, options object). Below API 26 it
     * always returns null; otherwise it returns the formatted string, or null when the options
     * name none of the known formats.
     */
    public JavaCallback formatDateCallback = new JavaCallback() {
        @Nullable
        @Override
        public final Object invoke(V8Object receiver, V8Array parameters) {
            Number date = (Number) parameters.get(0);
            String locale = (String) parameters.get(1);
            Map<String, String> options = (Map<String, String>) V8Values.extractValue(parameters.get(2));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // timeZone replaces the system zone only when ZoneId.of accepts it; an id it
                // rejects is logged and the default zone stays.
                ZoneId zoneId = ZoneId.systemDefault();
                if (options.containsKey("timeZone")) {
                    try {
                        zoneId = ZoneId.of(options.get("timeZone"));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                ZonedDateTime zonedDateTime = ZonedDateTime.ofInstant(Instant.ofEpochMilli(date.longValue()), zoneId);

                // One format is chosen in this order: dateStyle with timeStyle, dateStyle alone,
                // timeStyle alone, then a dateFormat pattern. For example {dateStyle: "long",
                // dateFormat: "yyyy"} takes the dateStyle branch and the pattern is ignored.
                if (options.containsKey("dateStyle") && options.containsKey("timeStyle")) {
                    DateTimeFormatter simpleFormatter = DateTimeFormatter.ofLocalizedDateTime(toFormatStyle(options.get("dateStyle")), toFormatStyle(options.get("timeStyle")));
                    return zonedDateTime.format(simpleFormatter.withLocale(Locale.forLanguageTag(locale)));
                } else if (options.containsKey("dateStyle")) {
                    DateTimeFormatter simpleFormatter = DateTimeFormatter.ofLocalizedDate(toFormatStyle(options.get("dateStyle")));
                    return zonedDateTime.format(simpleFormatter.withLocale(Locale.forLanguageTag(locale)));
                } else if (options.containsKey("timeStyle")) {
                    DateTimeFormatter simpleFormatter = DateTimeFormatter.ofLocalizedTime(toFormatStyle(options.get("timeStyle")));
                    return zonedDateTime.format(simpleFormatter.withLocale(Locale.forLanguageTag(locale)));
                } else if (options.containsKey("dateFormat")) {
                    // dateFormat is a DateTimeFormatter pattern; the locale only changes localized
                    // text in it, such as month and day names.
                    DateTimeFormatter simpleFormatter = DateTimeFormatter.ofPattern(options.get("dateFormat"));
                    return zonedDateTime.format(simpleFormatter.withLocale(Locale.forLanguageTag(locale)));
                }
            }
            return null;
        }
    };

    /**
     * Maps the option strings full, long, medium and short, matched exactly and case-sensitively,
     * to FormatStyle; any other string gives null.
     */
    private FormatStyle toFormatStyle(String value) {
        if (value.equals("full")) {
            return FormatStyle.FULL;
        } else if (value.equals("long")) {
            return FormatStyle.LONG;
        } else if (value.equals("medium")) {
            return FormatStyle.MEDIUM;
        } else if (value.equals("short")) {
            return FormatStyle.SHORT;
        }
        return null;
    }

    /**
     * Completion hook for executeScript, args (uuid, result). Only a result that is a V8Object is
     * passed on; numbers, strings, booleans and null all reach onResult as null. An unknown or
     * already used uuid is ignored.
     */
    public JavaVoidCallback resolveCallback = new JavaVoidCallback() {
        @Override
        public final void invoke(V8Object arg0, V8Array arg1) {
            String uuid = (String) arg1.get(0);
            Object result = arg1.get(1);

            ScriptManager.ScriptCallback callback = pendingCallbacks.get(uuid);
            if (callback != null) {
                if (result instanceof V8Object) {
                    callback.onResult((V8Object) result);
                } else {
                    callback.onResult(null);
                }
                // Removing the entry after the call makes each uuid deliver at most one result.
                pendingCallbacks.remove(uuid);
            }
        }
    };

    public PSCV8Manager(String folderId, String json, ScriptListener listener) {
        super(folderId, json, listener);

        // The setup task is queued first, so on this single-thread executor it runs before any
        // script submitted later.
        this.scheduler = Executors.newSingleThreadScheduledExecutor();
        this.scheduler.execute(new V8RuntimeSetup(this));
    }

    /**
     * Queues the script on the scheduler thread. Without a callback it runs as a statement; with
     * one it becomes the second argument of receivedFromJavascript, so it must be a single
     * expression, and resolveCallback later hands its value to the callback. Once the scheduler is
     * null or shut down, the call is dropped.
     */
    @Override
    public final void executeScript(final String script, final ScriptCallback callback) {
        if (this.scheduler != null) {
            submit(new Runnable() {
                @Override
                public void run() {
                    if (callback == null) {
                        // Without a callback a script error escapes the task, and the scheduled
                        // executor keeps it in a future that nothing reads, so it is not reported.
                        execute(script + ";");
                    } else {
                        // Example: for script foo() this executes receivedFromJavascript("<uuid>",
                        // foo()); after storing the callback under that uuid, so a resolve made
                        // while the script is still running already finds it.
                        String uuid = UUID.randomUUID().toString();
                        pendingCallbacks.put(uuid, callback);

                        try {
                            execute("receivedFromJavascript(\"" + uuid + "\", " + script + ");");
                        } catch (Exception e) {
                            // On a failed execute the entry is removed before onError, so no later
                            // resolve can reach the same callback a second time.
                            pendingCallbacks.remove(uuid);

                            callback.onError(e);
                        }
                    }
                }
            });
        }
    }

    /**
     * Starts the script app by passing the root, asset and cache paths, the folder id and a usable
     * screen size to window.main; its result goes to ViewerContextInitializer.
     */
    public JavaVoidCallback windowMainCallback = new JavaVoidCallback() {
        @Override
        public final void invoke(V8Object receiver, V8Array parameters) {
            boolean isLandscape = !portrait;
            int currentOrientation = app.config.AppGlobals.getBuildMode();

            // The size is ordered by the portrait flag: with portrait false, x takes the shorter
            // side. For a 1080 by 2340 screen that gives (1080, 2340) when portrait is false and
            // (2340, 1080) when it is true.
            Point screenSize;
            if (isLandscape) {
                screenSize = new Point(Math.min(DeviceInfo.screenWidth, DeviceInfo.screenHeight), Math.max(DeviceInfo.screenWidth, DeviceInfo.screenHeight));
            } else {
                screenSize = new Point(Math.max(DeviceInfo.screenWidth, DeviceInfo.screenHeight), Math.min(DeviceInfo.screenWidth, DeviceInfo.screenHeight));
            }

            // In build mode 2 the system bars are subtracted. With portrait false, a status bar of
            // 60 and a navigation bar of 120, (1080, 2340) becomes (1080, 2160); otherwise the
            // navigation bar width comes off x and the status bar height off y.
            if (currentOrientation == 2) {
                final int statusBarHeight = DeviceInfo.statusBarHeight;

                if (isLandscape) {
                    final int navigationBarHeight = DeviceInfo.navigationBarHeight;
                    screenSize.y -= (statusBarHeight + navigationBarHeight);
                } else {
                    final int navigationBarWidth = DeviceInfo.navigationBarWidth;
                    screenSize.x -= navigationBarWidth;
                    screenSize.y -= statusBarHeight;
                }
            }

            String script = "window.main("
                    + "'" + AppPaths.getRootPath() + "', "
                    + "'" + AppPaths.getAssetsPath() + "', "
                    + "'" + AppPaths.getCachePath() + "', "
                    + "'" + folderId + "', "
                    + screenSize.x + ", "
                    + screenSize.y + ")";

            // Going through executeScript queues window.main, so it runs after the script now
            // executing returns, never inside it.
            executeScript(script, new ViewerContextInitializer(PSCV8Manager.this));
        }
    };

    /**
     * Hands script the json field as a string, without parsing it.
     */
    public JavaCallback dataGetter = new JavaCallback() {
        @Nullable
        @Override
        public final Object invoke(V8Object receiver, V8Array parameters) {
            return json;
        }
    };

    /**
     * Applies one batch of proxy operations from script: args are (operations array, transaction
     * uuid). The array is turned into Java lists and maps on the V8 thread, because V8 handles may
     * not be used from another thread. The work itself then runs on the UI thread.
     */
    public JavaVoidCallback transactionCallback = new JavaVoidCallback() {
        @Override
        public final void invoke(V8Object arg0, V8Array arg1) {
            V8Array arrayOperations = (V8Array) arg1.get(0);
            final String uuid = (String) arg1.get(1);

            final List operations;

            try {
                // Values pass through the UNDEFINED_AS_NULL adapter during conversion.
                operations = (List) V8ObjectUtils.toList(arrayOperations, ScriptValueAdapters.UNDEFINED_AS_NULL);
            } finally {
                // Closing in finally frees the array handle even when conversion throws.
                arrayOperations.close();
            }

            // A null conversion result skips the whole batch, and no completion is sent for it.
            if (operations != null) {
                Threads.runOnUiThread(new Runnable() {
                    @Override
                    public final void run() {
                        // Collects the promise returned by each createProxy in the batch, the only
                        // operation here that yields one.
                        List<org.jdeferred.Promise> viewLifecycles = new ArrayList<>();

                        // Each entry is a map holding functionName and args; operations are
                        // applied in array order on this one UI-thread pass.
                        for (Object entry : operations) {
                            Map<String, Object> operation = (Map<String, Object>) entry;
                            String fonctionName = (String) operation.get("functionName");
                            ArrayList arguments = (ArrayList) operation.get("args");

                            org.jdeferred.Promise viewLifecycle = null;

                            if (fonctionName.equals("createProxy")) {
                                final String idProxy = (String) arguments.get(0);
                                final Map<String, Object> data = (Map<String, Object>) arguments.get(1);

                                viewLifecycle = createProxy(idProxy, data);
                            } else if (fonctionName.equals("updateProxyData")) {
                                final String idProxy = (String) arguments.get(0);
                                final Map<String, Object> data = (Map<String, Object>) arguments.get(1);

                                final ViewProxy view = proxyFor(idProxy);
                                if (view != null) {
                                    view.setData(data);
                                }
                            } else if (fonctionName.equals("addProxy")) {
                                final String idParent = (String) arguments.get(0);
                                final String idChild = (String) arguments.get(1);
                                final Number index = (Number) arguments.get(2);

                                reparent(idParent, idChild, index);
                            } else if (fonctionName.equals("removeProxy")) {
                                final String idParent = (String) arguments.get(0);
                                final String idChild = (String) arguments.get(1);

                                removeChild(idParent, idChild);
                            } else if (fonctionName.equals("load")) {
                                // As in loadCallback, this calls onPause on the proxy when one
                                // exists; unload below calls onStop.
                                final String idNode = (String) arguments.get(0);

                                final ViewProxy node = proxyFor(idNode);
                                if (node != null) {
                                    node.onPause();
                                }
                            } else if (fonctionName.equals("unload")) {
                                final String idNode = (String) arguments.get(0);

                                final ViewProxy node = proxyFor(idNode);
                                if (node != null) {
                                    node.onStop();
                                }
                            } else if (fonctionName.equals("clear")) {
                                final String idNode = (String) arguments.get(0);

                                removeOnMainThread(idNode);
                            } else if (fonctionName.equals("callMethod")) {
                                final String idNode = (String) arguments.get(0);
                                final String methodName = (String) arguments.get(1);
                                final ArrayList<Object> args = (ArrayList<Object>) arguments.get(2);

                                dispatch(idNode, methodName, args);
                            } else if (fonctionName.equals("setProperty")) {
                                final String idProxy = (String) arguments.get(0);
                                final String propertyName = (String) arguments.get(1);
                                final Object value = arguments.get(2);

                                applyProperty(idProxy, propertyName, value);
                            } else if (fonctionName.equals("getProperty")) {
                                final String idProxy = (String) arguments.get(0);
                                final String propertyName = (String) arguments.get(1);

                                getProperty(idProxy, propertyName);
                            } else if (fonctionName.equals("addEventListener")) {
                                final String idProxy = (String) arguments.get(0);
                                final String eventType = (String) arguments.get(1);

                                ViewProxy node = proxyFor(idProxy);
                                if (node != null) {
                                    // The TriggerEventRunnable holds this manager, the proxy id
                                    // and the event type.
                                    node.onEvent(eventType, new TriggerEventRunnable(PSCV8Manager.this, idProxy, eventType));
                                }
                            } else if (fonctionName.equals("removeEventListener")) {
                                final String idProxy = (String) arguments.get(0);
                                final String eventType = (String) arguments.get(1);

                                ViewProxy node = proxyFor(idProxy);
                                if (node != null) {
                                    node.removeProperty(eventType);
                                }
                            } else if (fonctionName.equals("animateAll")) {
                                final String idAnimation = (String) arguments.get(0);
                                final ArrayList<Map<String, Object>> animations = (ArrayList<Map<String, Object>>) arguments.get(1);
                                final Number totalDuration = (Number) arguments.get(2);
                                final Map<String, Object> options = (Map<String, Object>) arguments.get(3);

                                Threads.runOnUiThread(new AnimationBatchRunnable(PSCV8Manager.this, animations, totalDuration, options, idAnimation));
                            } else if (fonctionName.equals("animate")) {
                                throw new RuntimeException("PSCManager: animate not implemented");
                            }

                            if (viewLifecycle != null) {
                                viewLifecycles.add(viewLifecycle);
                            }
                        }

                        // With no createProxy in the batch, completion is sent at once, queued on
                        // the scheduler thread behind any scripts already waiting.
                        if (viewLifecycles.isEmpty()) {
                            executeScript("window.core.transactionCompleted('" + uuid + "')", null);
                        } else {
                            org.slf4j.LoggerFactory.getLogger(org.jdeferred.impl.AbstractDeferredManager.class);
                            Executors.newCachedThreadPool();

                            org.jdeferred.Promise[] results = viewLifecycles.toArray(new org.jdeferred.Promise[viewLifecycles.size()]);
                            if (results == null || results.length == 0) {
                                throw new IllegalArgumentException("Arguments is null or its length is empty");
                            }
                            // MasterDeferredObject resolves only when every collected promise
                            // resolves, and only then does TransactionCompletedListener receive
                            // the uuid. Example: a batch with two createProxy and one setProperty
                            // waits on both create promises.
                            org.jdeferred.multiple.MasterDeferredObject subscriber = new org.jdeferred.multiple.MasterDeferredObject(results);

                            subscriber.done(new TransactionCompletedListener(PSCV8Manager.this, uuid));
                        }
                    }
                });
            }
        }
    };

    public JavaVoidCallback initializeCallback = new JavaVoidCallback() {
        @Override
        public final void invoke(V8Object receiver, V8Array parameters) {
            // Queued without a result callback, so initialize runs after the current script
            // returns.
            executeScript("window.core.initialize()", null);
        }
    };

    public JavaVoidCallback setDataCallback = new JavaVoidCallback() {
        @Override
        public final void invoke(V8Object receiver, V8Array parameters) {
            // Entry data hook, one object argument. The listener must be a ListenerAdapter: the
            // converted map is stored on its entry even when null, then the adapter's open
            // callback, if set, gets onSuccess for a map or onError with an Unknown PSCException
            // for null.
            Map<String, Object> entryData = (Map<String, Object>) V8Values.extractValue(parameters.get(0));

            ListenerAdapter adapter = (ListenerAdapter) listener;
            adapter.entry.data = entryData;
            if (entryData != null) {
                FolderState.OpenListener callback = adapter.callback;
                if (callback != null) {
                    callback.onSuccess();
                }
            } else {
                FolderState.OpenListener callback = adapter.callback;
                if (callback != null) {
                    callback.onError(new PSCException(PSCException.PSCExceptionType.Unknown));
                }
            }
        }
    };

    public NoOpVoidCallback noOpCallback = new NoOpVoidCallback();

    public JavaVoidCallback ignoredCallback = new JavaVoidCallback() {
        @Override
        public final void invoke(V8Object receiver, V8Array parameters) {
            String name = (String) parameters.get(0);
        }
    };

    public EmptyVoidCallback emptyCallback = new EmptyVoidCallback();

    public JavaVoidCallback markLoadedCallback = new JavaVoidCallback() {
        @Override
        public final void invoke(V8Object receiver, V8Array parameters) {
            // Records an id script reports as loaded. It locks the manager as dispose does when it
            // sets loadedFlags to null, so marks arriving after dispose are dropped instead of
            // stored.
            String id = (String) parameters.get(0);
            Objects.requireNonNull(ErrorReporter.getInstance());
            synchronized (PSCV8Manager.this) {
                if (loadedFlags != null) {
                    loadedFlags.put(id, true);
                }
            }
        }
    };
    public JavaVoidCallback openFolderCallback = new JavaVoidCallback() {
        @Override
        public final void invoke(V8Object receiver, V8Array parameters) {
            // This local folderId shadows the manager's field, so the id script passes is the one
            // sent to selectWorldPosition.
            String folderId = (String) parameters.get(0);
            if (activity != null) {
                activity.selectWorldPosition(folderId);
            }
        }
    };
    public JavaVoidCallback openWebViewCallback = new JavaVoidCallback() {
        @Override
        public final void invoke(V8Object receiver, V8Array parameters) {
            // Args (url, popup). When prepareShareFile maps the url to a SharedFile, its uri is
            // opened instead of the raw url; a null url or no activity does nothing.
            String url = (String) parameters.get(0);
            Boolean popup = (Boolean) parameters.get(1);

            if (url != null && activity != null) {
                PSCProjectFolderActivity.SharedFile file = activity.prepareShareFile(url);
                PSCWebViewActivity.open(file != null ? file.uri.toString() : url, popup);
            }
        }
    };
    public JavaCallback currentPositionCallback = new JavaCallback() {
        @NonNull
        @Override
        public final Object invoke(V8Object receiver, V8Array parameters) {
            // Returns the navigation view's current position, or 0 when there is no activity or
            // navigation view; the view must be a WorldPositionController.
            return activity == null || activity.navigationView == null ? 0 : ((WorldPositionController) activity.navigationView).getCurrentPosition();
        }
    };
    public JavaVoidCallback changeLanguageCallback = new JavaVoidCallback() {
        @Override
        public final void invoke(V8Object receiver, V8Array parameters) {
            // Language change, one argument. Every script goes to the session's scriptManager,
            // which need not be this manager, in this order: changeLanguage, then a
            // LANGUAGE_CHANGED event for each world id, then for backId and masterId.
            String language = (String) parameters.get(0);
            if (activity != null) {
                activity.session.scriptManager.executeScript("window.core.changeLanguage('" + language + "');", null);

                // For each view folder id, its list in worldIds names the ids to notify; folders
                // with no list are skipped. Example: viewFolderIds [f1, f2] and worldIds {f1: [w1,
                // w2]} send events to w1 and w2 only, before backId and masterId.
                ArrayList<String> viewFolderIds = (ArrayList<String>) activity.session.data.get("viewFolderIds");
                Map<String, ArrayList<String>> worldIds = (Map<String, ArrayList<String>>) activity.session.data.get("worldIds");
                if (viewFolderIds != null && worldIds != null) {
                    for (int i = 0; i < viewFolderIds.size(); ++i) {
                        ArrayList<String> ids = worldIds.get(viewFolderIds.get(i));
                        if (ids != null) {
                            for (Object id : ids) {
                                activity
                                        .session.scriptManager
                                        .executeScript("window.core.triggerEvent('" + id + "', 'LANGUAGE_CHANGED', ['" + language + "'])", null);
                            }
                        }
                    }
                }

                activity
                        .session.scriptManager
                        .executeScript("window.core.triggerEvent('" + activity.session.data.get("backId") + "', 'LANGUAGE_CHANGED', ['" + language + "'])", null);
                activity
                        .session.scriptManager
                        .executeScript("window.core.triggerEvent('" + activity.session.data.get("masterId") + "', 'LANGUAGE_CHANGED', ['" + language + "'])", null);
            }
        }
    };
    public JavaVoidCallback shareCallback = new JavaVoidCallback() {
        @Override
        public final void invoke(V8Object receiver, V8Array parameters) {
            // Share hook, args (text, fileId), with the intent built on the UI thread. A fileId
            // that prepareShareFile resolves is sent as a stream with its MIME type; one it does
            // not resolve is sent as plain text. Either way text becomes the subject. With no
            // fileId, text alone is shared, and with neither nothing happens.
            final String text = (String) parameters.get(0);
            final String fileId = (String) parameters.get(1);
            Threads.runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    if (activity != null) {
                        Intent share = null;
                        if (fileId != null) {
                            PSCProjectFolderActivity.SharedFile file = activity.prepareShareFile(fileId);
                            if (file != null) {
                                share = new Intent();
                                share.setAction(Intent.ACTION_SEND);
                                share.putExtra(Intent.EXTRA_STREAM, file.uri);
                                share.setType(file.mimeType);
                            } else {
                                share = new Intent();
                                share.setAction(Intent.ACTION_SEND);
                                share.setType("text/plain");
                                share.putExtra(Intent.EXTRA_TEXT, fileId);
                            }
                            if (text != null) {
                                share.putExtra(Intent.EXTRA_SUBJECT, text);
                            }
                        } else if (text != null) {
                            share = new Intent();
                            share.setAction(Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(Intent.EXTRA_TEXT, text);
                        }

                        if (share != null) {
                            // A null chooser title leaves the system's default title.
                            activity.startActivity(Intent.createChooser(share, null));
                        }
                    }
                }
            });
        }
    };
    public JavaVoidCallback openActivityCallback = new JavaVoidCallback() {
        @Override
        public final void invoke(V8Object receiver, V8Array parameters) {
            // Hands the script's string to CopyToClipboardTask, run on the cached pool after a hop
            // to the UI thread, and only while an activity is attached.
            final String packageName = (String) parameters.get(0);
            Threads.runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    if (activity != null && packageName != null) {
                        Threads.runOnCachedPool(new CopyToClipboardTask(activity, packageName));
                    }
                }
            });
        }
    };
    public JavaVoidCallback saveFileCallback = new JavaVoidCallback() {
        @Override
        public final void invoke(V8Object receiver, V8Array parameters) {
            // Save hook, args (source url, output url). From API 33 the ImageSaver runs on the
            // cached pool at once; below that it is handed to GrantedPermissionsListener for a
            // Dexter check of WRITE_EXTERNAL_STORAGE on the top activity.
            final String sourceUrl = (String) parameters.get(0);
            final String outputUrl = (String) parameters.get(1);
            Threads.runOnUiThread(new Runnable() {
                @Override
                public final void run() {
                    if (activity != null && outputUrl != null) {
                        ImageSaver task = new ImageSaver(activity, outputUrl, sourceUrl);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                            Threads.runOnCachedPool(task);
                        } else {
                            Dexter.withActivity(ActivityUtils.getTopActivity())
                                    .withPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE)
                                    .withListener(new GrantedPermissionsListener(task))
                                    .onSameThread()
                                    .check();
                        }
                    }
                }
            });
        }
    };
    public JavaVoidCallback setProxyDataCallback = new JavaVoidCallback() {
        @Override
        public final void invoke(V8Object arg0, V8Array arg1) {
            // Single-operation form of the transaction's createProxy: arguments are converted on
            // the script thread, the work is posted to the main looper, and no completion is sent
            // back to script.
            final String idProxy = (String) arg1.get(0);
            final Map<String, Object> data = (Map<String, Object>) V8Values.extractValue(arg1.get(1));

            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public final void run() {
                    createProxy(idProxy, data);
                }
            });
        }
    };

    public JavaVoidCallback updateProxyCallback = new JavaVoidCallback() {
        @Override
        public final void invoke(V8Object arg0, V8Array arg1) {
            // Posted like setProxyDataCallback; a proxy id unknown by the time the post runs is
            // ignored.
            final String idProxy = (String) arg1.get(0);
            final Map<String, Object> data = (Map<String, Object>) V8Values.extractValue(arg1.get(1));

            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public final void run() {
                    final ViewProxy view = proxyFor(idProxy);
                    if (view != null) {
                        view.setData(data);
                    }
                }
            });
        }
    };

    public JavaVoidCallback addProxyCallback = new JavaVoidCallback() {
        @Override
        public final void invoke(V8Object arg0, V8Array arg1) {
            final String idParent = (String) arg1.get(0);
            final String idChild = (String) arg1.get(1);
            // index is passed on as a Number, which may be an Integer or a Double depending on
            // what V8 returned.
            final Number index = (Number) arg1.get(2);

            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public final void run() {
                    reparent(idParent, idChild, index);
                }
            });
        }
    };

    public JavaVoidCallback removeProxyCallback = new JavaVoidCallback() {
        @Override
        public final void invoke(V8Object arg0, V8Array arg1) {
            final String idParent = (String) arg1.get(0);
            final String idChild = (String) arg1.get(1);

            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public final void run() {
                    removeChild(idParent, idChild);
                }
            });
        }
    };

    public JavaVoidCallback loadCallback = new JavaVoidCallback() {
        @Override
        public final void invoke(V8Object arg0, V8Array arg1) {
            // Calls onPause on the proxy on the script's own thread instead of posting to the main
            // looper; unloadCallback below does the same with onStop.
            final String idNode = (String) arg1.get(0);

            final ViewProxy node = proxyFor(idNode);
            if (node != null) {
                node.onPause();
            }
        }
    };

    public JavaVoidCallback unloadCallback = new JavaVoidCallback() {
        @Override
        public final void invoke(V8Object arg0, V8Array arg1) {
            final String idNode = (String) arg1.get(0);

            final ViewProxy node = proxyFor(idNode);
            if (node != null) {
                node.onStop();
            }
        }
    };

    public JavaVoidCallback clearCallback = new JavaVoidCallback() {
        @Override
        public final void invoke(V8Object arg0, V8Array arg1) {
            // removeOnMainThread takes only the id, so nothing is converted or posted here.
            final String idNode = (String) arg1.get(0);

            removeOnMainThread(idNode);
        }
    };

    public JavaVoidCallback callMethodCallback = new JavaVoidCallback() {
        @Override
        public final void invoke(V8Object arg0, V8Array arg1) {
            final String idProxy = (String) arg1.get(0);
            final String methodName = (String) arg1.get(1);
            final ArrayList<Object> args = (ArrayList<Object>) V8Values.extractValue(arg1.get(2));

            // A null args value drops the call without dispatching anything.
            if (args != null) {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public final void run() {
                        dispatch(idProxy, methodName, args);
                    }
                });
            }
        }
    };

    public JavaVoidCallback setPropertyCallback = new JavaVoidCallback() {
        @Override
        public final void invoke(V8Object arg0, V8Array arg1) {
            final String idProxy = (String) arg1.get(0);
            final String propertyName = (String) arg1.get(1);
            // The value goes through V8Values.extractValue here on the script thread, before the
            // post.
            final Object value = V8Values.extractValue(arg1.get(2));

            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public final void run() {
                    applyProperty(idProxy, propertyName, value);
                }
            });
        }
    };

    public JavaCallback getPropertyCallback = new JavaCallback() {
        @Nullable
        @Override
        public final Object invoke(V8Object arg0, V8Array arg1) {
            // Runs getProperty synchronously on the script thread and converts the answer for
            // script: a Map becomes a new V8Object, a List a new V8Array, anything else is
            // returned as is, and null stays null.
            final String idProxy = (String) arg1.get(0);
            final String propertyName = (String) arg1.get(1);

            final Object value = getProperty(idProxy, propertyName);
            if (value != null) {
                if (value instanceof Map) {
                    return V8ObjectUtils.toV8Object(v8Runtime,
                            (Map<String, Object>) value);
                } else if (value instanceof List) {
                    return V8ObjectUtils.toV8Array(v8Runtime,
                            (List<Object>) value);
                } else {
                    return value;
                }
            }
            return null;
        }
    };

    public JavaVoidCallback addEventListenerCallback = new JavaVoidCallback() {
        @Override
        public final void invoke(V8Object arg0, V8Array arg1) {
            final String idProxy = (String) arg1.get(0);
            final String eventType = (String) arg1.get(1);

            // Registers a TriggerEventRunnable for the event directly on the script thread; when
            // no proxy has that id, no listener is added.
            ViewProxy node = proxyFor(idProxy);
            if (node != null) {
                node.onEvent(eventType, new TriggerEventRunnable(PSCV8Manager.this, idProxy, eventType));
            }
        }
    };

    public JavaVoidCallback removeEventListenerCallback = new JavaVoidCallback() {
        @Override
        public final void invoke(V8Object arg0, V8Array arg1) {
            final String idProxy = (String) arg1.get(0);
            final String eventType = (String) arg1.get(1);

            // Passes the event type to the proxy's removeProperty, on the script thread.
            ViewProxy node = proxyFor(idProxy);
            if (node != null) {
                node.removeProperty(eventType);
            }
        }
    };

    public JavaVoidCallback animateCallback = new JavaVoidCallback() {
        @Override
        public final void invoke(V8Object arg0, V8Array arg1) {
            // Args arrive as (id, animations, total duration, options), the same order animateAll
            // uses in a transaction; without an animations list nothing runs.
            final String idAnimation = (String) arg1.get(0);
            final Number totalDuration = (Number) arg1.get(2);
            final ArrayList<Map<String, Object>> animations = (ArrayList<Map<String, Object>>) V8Values.extractValue(arg1.get(1));
            final Map<String, Object> options = (Map<String, Object>) V8Values.extractValue(arg1.get(3));

            if (animations != null) {
                Threads.runOnUiThread(new AnimationBatchRunnable(PSCV8Manager.this, animations, totalDuration, options, idAnimation));
            }
        }
    };

    public JavaVoidCallback createViewCallback = new JavaVoidCallback() {
        @Override
        public final void invoke(V8Object arg0, V8Array arg1) {
            // Args (parent id, node id, descriptor, fixed flag as a number). animate builds an
            // AnimationManager here on the script thread, and a ViewLifecycleRunnable then drives
            // it on the main looper; a null descriptor does nothing.
            String parentId = (String) arg1.get(0);
            String nodeId = (String) arg1.get(1);
            Number isFixedValue = (Number) arg1.get(3);
            Map<String, Object> descriptor = (Map<String, Object>) V8Values.extractValue(arg1.get(2));

            if (descriptor != null) {
                AnimationManager componentResult = animate(parentId, nodeId, (Map) descriptor, isFixedValue, null);
                new Handler(Looper.getMainLooper()).post(new ViewLifecycleRunnable(componentResult));
            }
        }
    };

    /**
     * Queues the task; a scheduler already shut down by dispose drops it.
     */
    private void submit(Runnable task) {
        // Reading the volatile field once means a dispose that sets it to null between the check
        // and the call cannot cause a NullPointerException.
        ScheduledExecutorService current = this.scheduler;
        if (current != null) {
            try {
                current.execute(task);
            } catch (RejectedExecutionException e) {
                // Shut down after dispose; the script is dropped.
            }
        }
    }

    /**
     * Runs code on the runtime directly; callers must be on the scheduler thread, as every caller
     * here is, and script errors are thrown back to them.
     */
    private void execute(String jsCode) {
        this.v8Runtime.executeVoidScript(jsCode);
    }

    private void release(Releasable object) {
        // Null is ignored, and a failing release is caught so it does not escape the timer task.
        if (object != null) {
            try {
                object.release();
            } catch (Exception e) {
                Objects.requireNonNull(ErrorReporter.getInstance());
            }
        }
    }

    public final void dispose() {
        // Teardown order: detach the activity and listener so callbacks that check them stop
        // acting, drop loaded marks under the manager lock, clear pending attaches, animation
        // managers and every proxy, then stop the runtime.
        this.activity = null;
        this.listener = null;

        synchronized (this) {
            if (this.loadedFlags != null) {
                this.loadedFlags.clear();
                this.loadedFlags = null;
            }
        }
        if (this.pendingAttach != null) {
            this.pendingAttach.clear();
        }
        if (this.animationManagers != null) {
            this.animationManagers.clear();
            this.animationManagers = null;
        }
        // A failure while clearing proxies is caught so the runtime below is still released.
        try {
            for (ViewProxy node : proxies.values()) {
                node.clear();
            }
            this.proxies.clear();
        } catch (Exception e) {
            Objects.requireNonNull(ErrorReporter.getInstance());
        }

        if (this.v8Runtime != null) {
            // Release runs as a task on the scheduler thread, behind scripts already queued;
            // shutdownNow then discards anything queued later, including pending timers, and
            // submit drops any new work.
            scheduler.execute(new Runnable() {
                @Override
                public void run() {
                    try {
                        // false skips the leak check that would throw while handles are still
                        // unreleased.
                        v8Runtime.release(false);
                    } catch (Exception e) {
                        Objects.requireNonNull(ErrorReporter.getInstance());
                    }
                    v8Runtime = null;
                    scheduler.shutdownNow();
                    scheduler = null;
                }
            });
        } else {
            // With no runtime there is nothing to release, so the scheduler stops at once from the
            // calling thread.
            if (this.scheduler != null) {
                this.scheduler.shutdownNow();
                this.scheduler = null;
            }
        }
    }
}
