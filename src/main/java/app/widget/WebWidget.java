/*
 * Embeds a web page in a layer and links it to the scene's scripting and sync system. loadWebView
 * creates the web view once on the main thread, applies the zoom and scroll settings, and loads
 * the page. Online, the page loads straight from the URL; offline, it loads from the htmlResource
 * through a local HTTP port, or a PDF opens in an external viewer. Outgoing events go through
 * sendToWeb and are queued in pendingCalls until the page is marked loaded. handleMessage decodes
 * JSON messages from the page and turns them into sync updates, URL opens, or script calls that
 * fire markers. destroyWebView detaches and destroys the view and resets the loaded flag and the
 * queue, so a later load starts fresh.
 */
package app.widget;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.webkit.ValueCallback;
import android.widget.RelativeLayout;
import android.widget.Toast;

import anim.AnimationTarget;
import com.dratazo.sdk.core.ui.activity.webview.PSCWebViewActivity;
import com.dratazo.sdk.core.ui.manager.ScriptManager;
import app.config.AppPaths;
import com.github.pwittchen.reactivenetwork.library.rx2.Connectivity;
import app.feature.ImageListener;
import app.files.FileRequestHandler;
import sync.PropertyHost;
import app.network.NetworkUtils;
import sync.Syncable;
import app.util.ActivityUtils;
import app.util.AssetFiles;
import app.util.FileResources;
import app.util.JsonBridge;
import app.util.PrefsStore;
import ui.webview.PandaWebView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class WebWidget extends LayerView implements PropertyHost, ImageListener {
    public PandaWebView webView = null;
    public String mainUrl;
    /**
     * Gates sendToWeb; destroyWebView resets it to false.
     */
    public Boolean loaded = false;
    /**
     * When true, loadPage loads the path as a URL; when false, it serves the local htmlResource.
     */
    public Boolean isOnline;
    public Boolean supportZoom;
    public Boolean scrollEnabled;
    public Syncable syncable = null;
    /**
     * Queued outgoing calls, each a two-element list [eventName, args], added while no page is
     * loaded.
     */
    public ArrayList<ArrayList> pendingCalls = new ArrayList<>();
    /**
     * The "data" maps of the sorted, filtered markers, sent as the second element of every
     * payload.
     */
    public ArrayList markers2 = new ArrayList();

    public WebWidget(Context context) {
        super(context);

        // Default page; setMainUrl reloads only when given a different value.
        mainUrl = "index.html";
        isOnline = false;

        supportZoom = true;
        scrollEnabled = true;

        setWillNotDraw(false);
    }

    @Override
    public Syncable getSyncable() {
        // Created on first use and reused, so every update goes through one instance.
        if (syncable == null) {
            syncable = new Syncable(this);
        }

        return syncable;
    }

    @Override
    public final boolean syncPosition(boolean immediate, boolean isZero) {
        // Always false: positions are pushed into the page by applySyncValue, not reported from
        // this widget.
        return false;
    }

    @Override
    public final void onCreate() {
        super.onCreate();

        if (started) {
            // Only a started widget creates its web view here; otherwise onPause handles it.
            loadWebView();
        }
    }

    @Override
    public final void applySyncValue(String name, float value, boolean immediate) {
        // The syncable is flagged as syncing before the value goes to the page.
        getSyncable().syncing = true;

        // The payload is [value] for "global" and [value, name] otherwise, matching
        // handleMessage's "synchronize" format, where index 1 defaults to "global".
        ArrayList newValues = new ArrayList();
        newValues.add(value);

        if (name.equals("global")) {
            sendToWeb("synchronize", newValues);
        } else {
            newValues.add(name);

            sendToWeb("synchronize", newValues);
        }
    }

    public void setIsOnline(Boolean isOnline) {
        this.isOnline = isOnline;
    }

    public void setIsZoom(Boolean supportZoom) {
        this.supportZoom = supportZoom;

        if (webView != null) {
            // Without a view, the setting waits and is applied when loadWebView creates one; the
            // same holds for scrolling below.
            webView.setSupportZoom(this.supportZoom);
        }
    }

    public void setIsScroll(Boolean scrollEnabled) {
        this.scrollEnabled = scrollEnabled;

        if (webView != null) {
            webView.setScroll(this.scrollEnabled);
        }
    }

    public void setMainUrl(String mainUrl) {
        // The same URL is ignored, so reassigning it does not reload the page.
        if (!this.mainUrl.equals(mainUrl)) {
            this.mainUrl = mainUrl;

            loadPage(mainUrl);
        }
    }

    @Override
    public final void setData(Map data) {
        this.data = data;

        // Data is always stored but only pushed while started and active; buildPayload also
        // rewrites the stored maps in place.
        if (started && active) {
            ArrayList newData = buildPayload(data);
            sendToWeb("__ps_update", newData);
        }
    }

    @Override
    public void setMarkers(Map markers) {
        super.setMarkers(markers);

        // Each marker becomes [key, map], the shape NameComparator sorts by the map's "name".
        ArrayList mapMarkers = new ArrayList();
        Iterator keys = markers.keySet().iterator();

        while(keys.hasNext()) {
            String key = (String)keys.next();
            ArrayList item = new ArrayList();
            item.add(key);
            item.add(markers.get(key));
            mapMarkers.add(item);
        }

        Collections.sort(mapMarkers, new NameComparator());

        // Keep the entries without a type or of type "marker"
        ArrayList<Object> filteredMarkers = new ArrayList<>();
        Iterator it = mapMarkers.iterator();

        while (it.hasNext()) {
            Object item = it.next();
            // Every marker value must be a Map, or the cast here throws.
            String type = (String) ((Map) ((ArrayList) item).get(1)).get("ps_type");

            if (type == null || type.equals("marker")) {
                filteredMarkers.add(item);
            }
        }

        final int count = filteredMarkers.size();
        // Only presizes the list: 20 kept markers give a capacity of 20 + 5 + 2 = 27.
        ArrayList newMarkers = new ArrayList((int) (count + 5 + (long) (count / 10)));
        Iterator el = filteredMarkers.iterator();

        while (el.hasNext()) {
            ArrayList item = (ArrayList) el.next();
            // Keeps only each marker's "data" map, in name order.
            newMarkers.add(((Map) ((Map) item.get(1)).get("data")));
        }

        markers2 = newMarkers;
    }

    @Override
    public final void onPause() {
        // started is read before super.onPause, so the check uses its value from before the call.
        boolean startedState = started;

        super.onPause();

        if (active && !startedState) {
            loadWebView();
        }
    }

    @Override
    public final void onLayoutChanged() {
        if (webView != null && active) {
            // While active, each layout change resumes the web view's timers.
            webView.resumeTimers();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        destroyWebView();
    }

    public void loadWebView() {
        Runnable createWebView = new Runnable() {
            @Override
            public void run() {
                if (webView == null) {
                    // The page is told whether it is online or offline before the view exists.
                    triggerOnlineEvent(NetworkUtils.isConnected());

                    // Creation is serialized on the WebWidget class across all widgets.
                    synchronized (WebWidget.class) {
                        webView = new PandaWebView(getContext());
                    }
                    webView.setSupportZoom(supportZoom);
                    webView.setScroll(scrollEnabled);
                    // The adapter and bridge receive this widget so that page callbacks reach it.
                    webView.setLoadedCallback(new WebHostAdapter(WebWidget.this));
                    webView.setWebViewBridgeCallback(new WebHostBridge(WebWidget.this));

                    // -1 for both sizes makes the web view fill this layout.
                    addView(webView, new RelativeLayout.LayoutParams(-1, -1));

                    // Page scripts reach the bridge under the global name "WebViewAndroidBridge".
                    webView.addJavascriptInterface(webView.getWebViewBridge(), "WebViewAndroidBridge");
                }

                // Runs on every call, so an existing view reloads the main URL as well.
                loadPage(mainUrl);
            }
        };

        if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
            createWebView.run();
        } else {
            this.post(createWebView);
        }
    }

    /**
     * Returns [properties, markers2, resources] for "__ps_update". Each resource path is replaced
     * by a local file if one exists, and the properties map gains the device token, proxy id and
     * host URLs. These changes mutate the maps inside data itself.
     */
    public final ArrayList buildPayload(Map data) {
        Object resources = data.get("resources");
        ArrayList newData = new ArrayList();

        if (resources instanceof ArrayList && ((ArrayList) resources).size() > 0) {
            for(Object o : (ArrayList<Object>) resources) {
                Map resource = (Map) o;
                String path = (String) resource.get("path");
                String resolvedPath = null;
                // Extracted archives are looked up by their zip name: "pages/site-extract/" checks
                // the cache for "pages/site.zip" and, if present, uses that path plus "/".
                if (path.endsWith("-extract/")) {
                    File cachedZipFile = AssetFiles.getCacheFile(path.replace("-extract/", ".zip"));
                    if (cachedZipFile.exists()) {
                        resolvedPath = cachedZipFile.getPath() + "/";
                    }
                } else {
                    // Other paths prefer the cache copy, then the app files directory; when
                    // neither exists the original path is kept.
                    File cachedFile = AssetFiles.getCacheFile(path);
                    if (cachedFile.exists()) {
                        resolvedPath = cachedFile.getPath();
                    } else {
                        File assetFile = new File(FileResources.getFilesDirPath() + path);
                        if (assetFile.exists()) {
                            resolvedPath = assetFile.getPath();
                        }
                    }
                }

                Object object = resource.get("srcsets");
                if (object instanceof Map) {
                    Map srcsets = (Map) object;
                    Iterator iterator = srcsets.keySet().iterator();
                    while (iterator.hasNext()) {
                        Object key = iterator.next();
                        // Each srcset entry is replaced only when a cached copy exists.
                        File cachedImageFile = AssetFiles.getCacheFile((String) srcsets.get(key));
                        if (cachedImageFile.exists()) {
                            srcsets.put(key, cachedImageFile.getPath());
                        }
                    }
                }

                if (resolvedPath != null) {
                    resource.put("path", resolvedPath);
                }

            }
        }

        Object object = data.get("properties");
        if (object instanceof Map) {
            String token =  PrefsStore.getPref("kPSCGCMDeviceToken");
            // The device token is added only when it is non-empty.
            if (!TextUtils.isEmpty(token)) {
                ((Map) object).put("__ps_device_token", token);
            }

            ((Map) object).put("__ps_id", proxyId);
            ((Map) object).put("__ps_dratazoHostWithScheme", AppPaths.getHostWithScheme() + "/");
            ((Map) object).put("__ps_dratazoDataHostWithScheme", AppPaths.getDataHostWithScheme() + "/");
        }

        // The page relies on this element order; a non-map "properties" value is still sent as it
        // is.
        newData.add(object);
        newData.add(markers2);
        newData.add(resources);

        return newData;
    }

    public void destroyWebView() {
        if (webView != null) {
            // Callbacks are cleared before the view is removed and destroyed, so the widget stops
            // receiving them from a dead view.
            Runnable destroy = new Runnable() {
                @Override
                public void run() {
                    // Checked again because a posted run can execute after another one has already
                    // cleared the view.
                    if (WebWidget.this.webView != null) {
                        WebWidget.this.webView.setLoadedCallback(null);
                        WebWidget.this.webView.bridgeCallback = null;
                        WebWidget.this.removeView(WebWidget.this.webView);
                        WebWidget.this.webView.destroy();
                    }

                    WebWidget.this.webView = null;
                    loaded = false;
                    // A new empty queue drops calls made for the old page.
                    pendingCalls = new ArrayList<>();
                }
            };

            if (Thread.currentThread() == Looper.getMainLooper().getThread()) {
                destroy.run();
            } else {
                this.post(destroy);
            }
        }
    }

    @Override
    public final boolean dispatchTouchEvent(MotionEvent event) {
        if (!getUserInteraction()) {
            return false;
        }

        return super.dispatchTouchEvent(event);
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The instanceof check also skips the work when no web view exists.
        if (webView instanceof PandaWebView) {
            int sdkInt = Build.VERSION.SDK_INT;

            if (sdkInt >= 21) {
                // Hand the file chooser result back to the page
                if (requestCode == 1 && webView.filePathCallback != null) {
                    // An empty array tells the page the selection was cancelled.
                    Uri[] results = new Uri[0];

                    if (resultCode == Activity.RESULT_OK) {
                        // A successful result with no intent is treated as a camera capture, using
                        // the path the web view stored.
                        if (intent == null) {
                            String cameraPhotoPath = webView.cameraImagePath;
                            if (cameraPhotoPath != null) {
                                results = new Uri[]{Uri.parse(cameraPhotoPath)};
                            }
                        } else {
                            String dataString = intent.getDataString();
                            if (dataString != null) {
                                results = new Uri[]{Uri.parse(dataString)};
                            }
                        }
                    }

                    // The chooser callback is answered once and then cleared, so the page can open
                    // another chooser.
                    webView.filePathCallback.onReceiveValue(results);
                    webView.filePathCallback = null;
                } else {
                    ValueCallback callback = webView.filePathCallback;
                    // For other request codes on API 28 and below, a pending chooser is answered
                    // as cancelled.
                    if (callback != null && sdkInt <= 28) {
                        callback.onReceiveValue(new Uri[0]);
                        webView.filePathCallback = null;
                    }
                }
            }
        }
    }

    public void handleMessage(String eventData) {
        // The message is JSON with an "event" name and "args"; each branch below checks the type
        // of args before using it.
        Map event = JsonBridge.fromJson(eventData, HashMap.class);

        if (event != null) {
            if (event.get("event").equals("__ps_updated")) {
                if (event.get("args") instanceof Map) {
                    Map args = (Map) event.get("args");

                    // Only a "queryable" entry is forwarded, as an updateQueryableSchema call on
                    // this proxy's script object.
                    if (args.containsKey("queryable")) {
                        ((ScriptManager) manager).executeScript("window.core.triggerFunction('" + proxyId + "', 'updateQueryableSchema', [" + JsonBridge.toJsParseScript(args.get("queryable")) + "])", null);
                    }
                }
            } else if (event.get("event").equals("__ps_openUrl")) {
                if (event.get("args") instanceof ArrayList) {
                    String url = null;
                    ArrayList args = (ArrayList) event.get("args");

                    if (args.size() > 0) {
                        if (args.get(0) instanceof String) {
                            url = (String) args.get(0);
                        }
                    }

                    if (url != null) {
                        // Only a string first argument is opened.
                        PSCWebViewActivity.open(url, false);
                    }
                }
            } else if (event.get("event").equals("synchronize")) {
                if (event.get("args") instanceof ArrayList) {
                    ArrayList args = (ArrayList) event.get("args");
                    // args is [value, property?, stopAnim?]: [40, "frames", true] calls
                    // update("frames", 40, false, false). Without a second element the property is
                    // "global", and without a third, isZero is true.
                    String property = "global";
                    Boolean stopAnim = false;

                    if (args.size() > 1) {
                        if (args.get(1) instanceof String) {
                            property = (String) args.get(1);
                        }
                    }

                    if (args.size() > 2) {
                        if (args.get(2) instanceof Boolean) {
                            stopAnim = (Boolean) args.get(2);
                        }
                    }

                    if (args.get(0) instanceof Number) {
                        getSyncable().update(property, ((Number) args.get(0)).floatValue(), false, !stopAnim);
                    }
                }
            } else if (event.get("event").equals("triggerMarker")) {
                // args is compared with each marker's "id"; only the first match, in map iteration
                // order, fires a MARKER event with that key.
                Iterator marker = markers.keySet().iterator();

                while (marker.hasNext()) {
                    String markerKey = (String) marker.next();

                    if (event.get("args").equals(((Map) markers.get(markerKey)).get("id"))) {
                        ((ScriptManager) manager).executeScript("window.core.triggerEvent('" + proxyId + "', 'MARKER', ['" + markerKey + "'])", null);

                        break;
                    }
                }
            } else {
                // Any other event name is treated as a marker id. The first argument is serialized
                // as the marker's action, defaulting to "{}".
                Iterator marker = markers.keySet().iterator();

                while(marker.hasNext()) {
                    String markerKey = (String)marker.next();

                    if (event.get("event").equals(((Map)markers.get(markerKey)).get("id"))) {
                        String action = "{}";

                        if (event.get("args") instanceof ArrayList && ((ArrayList) event.get("args")).size() > 0) {
                            action = JsonBridge.toJson(((ArrayList) event.get("args")).get(0), null);
                        }

                        ((ScriptManager) manager).executeScript("window.core.triggerEvent('" + proxyId + "', 'MARKER', ['" + markerKey + "', " + action + "])", null);

                        break;
                    }
                }
            }
        }
    }

    public final void triggerOnlineEvent(boolean isOnline) {
        // Defaults to offline, so only a true argument sends OBJECT_ONLINE.
        String event = "OBJECT_OFFLINE";

        if (isOnline) {
            event = "OBJECT_ONLINE";
        }

        ((ScriptManager) manager).executeScript("window.core.triggerEvent('" + proxyId + "', '" + event + "')", null);
    }

    @Override
    public final void onImage(Connectivity event) {
        // Only the CONNECTED state counts as online.
        triggerOnlineEvent(event.state() == NetworkInfo.State.CONNECTED);
    }

    public void loadPage(String path) {
        if (webView != null) {
            // Online, the path loads directly as a URL; offline with no htmlResource, nothing
            // loads.
            if (isOnline || data.get("htmlResource") == null) {
                if (isOnline) {
                    webView.loadUrl(path);
                }

                return;
            }

            Object object = ((Map) data.get("htmlResource")).get("data");
            if (object instanceof String) {
                // A PDF opens in an external viewer through a content URI built from the package
                // name, path length, resource data and path. A short message is shown when no app
                // can handle it.
                if (path.endsWith(".pdf")) {
                    Context context = ActivityUtils.getTopActivity();
                    Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
                    pdfIntent.setDataAndType(Uri.parse("content://" + context.getPackageName() + "/" + path.length() + "/" + object + path), "application/pdf");
                    pdfIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

                    try {
                        context.startActivity(pdfIntent);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(context, "No Application Available to View PDF", Toast.LENGTH_LONG).show();
                    }
                } else {
                    // Other pages go through the local file server: data "pages/site-extract/"
                    // with path "index.html" loads localhost at the server port, then the resolved
                    // "pages/site.zip" path, then "/index.html".
                    path = "http://localhost:" + FileRequestHandler.port + "/" + AssetFiles.resolveAssetPath(((String) object).replace("-extract/", ".zip")) + "/" + path;

                    webView.loadUrl(path);
                }
            }

        }
    }

    public void sendToWeb(String eventName, Object args) {
        // Without a loaded page, the call is queued as [eventName, args] instead of being sent.
        if (webView != null && loaded) {
            webView.sendEvent(eventName, args);
        } else {
            ArrayList newValues = new ArrayList();
            newValues.add(eventName);
            newValues.add(args);

            pendingCalls.add(newValues);
        }
    }

    @Override
    public AnimationTarget animateOpacity(Number to) {
        // The start value is the alpha at call time, not when the animation runs.
        float from = getAlpha();
        float end = to.floatValue();

        AnimationTarget target = new AnimationTarget(this, "animateOpacity");
        target.active = true;

        target.updaters.add(new AnimationTarget.Updater() {
            @Override
            public boolean update(float value) {
                // Linear interpolation: from 1 to 0, an update of 0.25 sets the alpha to 0.75.
                float newOpacity = from + (end - from) * value;

                setAlpha(newOpacity);

                return false;
            }
        });

        return target;
    }

    @Override
    public void setOpacity(Number opacity) {
        // Sets the alpha at once, without animation.
        setAlpha(opacity.floatValue());
    }
}
