/*
 * WebView subclass that hosts a page with JavaScript, DOM storage and third-party cookies on, and
 * links it to a WebWidget host. Page messages arrive through JsBridge.send and are forwarded only
 * once the host is marked loaded. The page-finished hook from setLoadedCallback sets that flag,
 * sends the initialize and language events, then replays queued calls. Outgoing events go through
 * sendEvent as JSON posted to the host's view. ChromeClient handles fullscreen video, geolocation
 * and media prompts, and file choosers through CameraPermissionListener, while link loads are
 * offered to external intents first.
 */
package ui.webview;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.JavascriptInterface;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import app.util.ActivityUtils;
import app.util.JsonBridge;
import app.webview.IntentUrlHandler;
import app.webview.WebViewBridge;
import app.widget.SendMessageTask;
import app.widget.WebHostAdapter;
import app.widget.WebHostBridge;
import app.widget.WebWidget;


import com.karumi.dexter.Dexter;
import com.dratazo.sdk.core.ui.activity.PSCProjectFolderActivity;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public final class PandaWebView extends WebView implements WebViewBridge {

    /**
     * The page's pending file chooser callback, set by CameraPermissionListener when a capture
     * starts and cleared when no image file can be made.
     */
    public ValueCallback<Uri[]> filePathCallback;
    public String cameraImagePath;
    public JsBridge jsBridge = null;
    /**
     * Must be a WebHostBridge at runtime, since send and sendEvent cast it to one; while it is
     * null, messages in both directions are dropped.
     */
    public IntentUrlHandler.FallbackResult bridgeCallback = null;
    public Boolean scrollEnabled = true;

    public PandaWebView(Context context) {
        super(context);

        resumeTimers();

        setBackgroundColor(0x00000000);
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);
        setOverScrollMode(OVER_SCROLL_NEVER);

        WebSettings ws = getSettings();
        // File and content URLs may be loaded, but pages from file URLs cannot read other files or
        // other origins.
        ws.setAllowFileAccess(true);
        ws.setAllowFileAccessFromFileURLs(false);
        ws.setAllowContentAccess(true);
        ws.setAllowUniversalAccessFromFileURLs(false);
        ws.setGeolocationEnabled(true);
        ws.setSupportMultipleWindows(true);
        ws.setJavaScriptCanOpenWindowsAutomatically(true);
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        ws.setDatabaseEnabled(true);

        setWebChromeClient(new ChromeClient());

        ws.setDisplayZoomControls(false);

        int sdkInt = Build.VERSION.SDK_INT;
        ws.setMediaPlaybackRequiresUserGesture(false);

        // On Lollipop, enable accepting third party cookies
        if (sdkInt >= Build.VERSION_CODES.LOLLIPOP) {
            CookieManager.getInstance().setAcceptThirdPartyCookies(this, true);
        }

        this.jsBridge = new JsBridge();
    }

    /**
     * Methods marked JavascriptInterface are called by page script on a WebView background thread,
     * not the UI thread. send hands the raw payload to the host only after bridgeCallback is set
     * and the host is loaded, so messages sent before the page finishes loading are lost.
     */
    public final class JsBridge {
        @JavascriptInterface
        public void send(String payload) {
            IntentUrlHandler.FallbackResult callback = PandaWebView.this.bridgeCallback;
            if (callback != null) {
                WebWidget host = ((WebHostBridge) callback).host;
                if (host.loaded) {
                    host.handleMessage(payload);
                }
            }
        }
    }

    /**
     * The fields keep the fullscreen view, its callback and the activity's prior orientation and
     * UI visibility, so onHideCustomView can restore what onShowCustomView changed.
     */
    public final class ChromeClient extends WebChromeClient {
        public View customView;
        public WebChromeClient.CustomViewCallback customViewCallback;
        public int originalOrientation;
        public int originalSystemUiVisibility;

        @Override
        public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
            Activity activity = ActivityUtils.getCurrentActivity();
            // A show request while a view is already up hides the current one and ignores the new
            // view.
            if (customView != null) {
                onHideCustomView();
                return;
            }
            customView = view;
            // Orientation and visibility are saved before the fullscreen flags are set; saving
            // them afterwards would make the restore bring the fullscreen state back.
            originalSystemUiVisibility = activity.getWindow().getDecorView().getSystemUiVisibility();
            originalOrientation = activity.getRequestedOrientation();
            customViewCallback = callback;
            ((FrameLayout)activity.getWindow().getDecorView()).addView(customView, new FrameLayout.LayoutParams(-1, -1));
            activity.getWindow().getDecorView().setSystemUiVisibility(3846);
        }

        @Override
        public void onHideCustomView() {
            Activity activity = ActivityUtils.getCurrentActivity();
            ((FrameLayout)activity.getWindow().getDecorView()).removeView(customView);
            customView = null;
            activity.getWindow().getDecorView().setSystemUiVisibility(originalSystemUiVisibility);
            activity.setRequestedOrientation(originalOrientation);
            customViewCallback.onCustomViewHidden();
            customViewCallback = null;
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            Activity activity = ActivityUtils.getCurrentActivity();
            // Grants at once below API 23 or when fine location is already granted. If no
            // rationale is due, the system is asked. Otherwise the origin is refused, and retain
            // is false, so the refusal is not remembered.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                    || ContextCompat.checkSelfPermission(activity, "android.permission.ACCESS_FINE_LOCATION") == 0) {
                callback.invoke(origin, true, false);
            } else if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, "android.permission.ACCESS_FINE_LOCATION")) {
                if (activity instanceof PSCProjectFolderActivity) {
                    HashMap<String, Object> data = new HashMap<String, Object>();
                    data.put("origin", origin);
                    data.put("callback", callback);
                    // Keep the request so it can be answered once the permission result arrives
                    PSCProjectFolderActivity projectActivity = (PSCProjectFolderActivity) activity;
                    // Kept under the same value passed as the request code below; for any other
                    // activity type the permission is still requested but the callback is not
                    // stored.
                    ArrayList<HashMap<String, Object>> requests = projectActivity.pendingPermissionRequests.get(1);
                    if (requests == null) {
                        requests = new ArrayList<>();
                        projectActivity.pendingPermissionRequests.put(1, requests);
                    }
                    requests.add(data);
                }
                ActivityCompat.requestPermissions(activity, new String[]{"android.permission.ACCESS_FINE_LOCATION"}, 1);
            } else {
                callback.invoke(origin, false, false);
            }
        }

        @Override
        public void onPermissionRequest(PermissionRequest request) {
            // The user decides in a dialog that cannot be cancelled and that shows the origin and
            // the requested resources; OK grants all of them.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                new AlertDialog.Builder(ActivityUtils.getCurrentActivity())
                        .setMessage(request.getOrigin() + "\n" + TextUtils.join(", ", request.getResources()))
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                request.grant(request.getResources());
                            }
                        })
                        .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                request.deny();
                            }
                        })
                        .setCancelable(false)
                        .show();
            }
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> callback, FileChooserParams fileChooserParams) {
            // Camera is always requested, plus write storage below API 33. Returning true tells
            // the WebView that this client now owns the callback and must answer it.
            ArrayList<String> perms = new ArrayList<String>();
            perms.add(Manifest.permission.CAMERA);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU)
                perms.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            Dexter
                    .withActivity(ActivityUtils.getTopActivity())
                    .withPermissions(perms)
                    .withListener(new CameraPermissionListener(this, callback))
                    .onSameThread()
                    .check();
            return true;
        }

        // Web view this client belongs to
        public PandaWebView getOwner() {
            return PandaWebView.this;
        }
    }

    /**
     * Returns true, which stops the WebView's own load, only when IntentUrlHandler resolves an
     * intent and starting it succeeds. A null URL, no intent or a failed start gives false, so the
     * page loads the URL itself.
     */
    public static boolean startExternalIntent(PandaWebView view, WebView webView, Uri url) {
        Intent intent = (url != null) ? IntentUrlHandler.resolveIntent(webView, url.toString()) : null;
        if (intent != null) {
            try {
                ActivityUtils.getTopActivity().startActivity(intent);
                return true;
            } catch (Exception ignored) {
                ignored.printStackTrace();
            }
        }
        return false;
    }

    public static File createImageFile(PandaWebView view, PSCProjectFolderActivity activity) throws IOException {
        // The prefix is JPEG_ plus the local date and time; createTempFile adds a unique number
        // and .jpg, so two captures in the same second still get distinct files.
        String imageFileName = "JPEG_" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + "_";
        File storageDir = activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        if (!storageDir.exists()) {
            storageDir.mkdirs();
        }
        return File.createTempFile(imageFileName, ".jpg", storageDir);
    }

    /**
     * Wraps event and args in a map, turns it into JSON and posts a SendMessageTask to the host's
     * web view, so delivery runs on that view's UI thread. Nothing is sent while jsBridge or
     * bridgeCallback is null, or when JSON conversion returns null.
     */
    public final void sendEvent(String event, Object args) {
        // Ensure that we have a callback to send messages to Web
        if (this.jsBridge == null) {
            return;
        }
        IntentUrlHandler.FallbackResult callback = PandaWebView.this.bridgeCallback;
        if (callback != null) {
            WebHostBridge bridge = (WebHostBridge) callback;
            // Build event
            HashMap eventMap = new HashMap();
            eventMap.put("event", event);
            eventMap.put("args", args);
            // Build event JSON
            String eventString = JsonBridge.toJson(eventMap, null);
            if (eventString != null) {
                View webView = bridge.host.webView;
                if (webView != null) {
                    webView.post(new SendMessageTask(bridge, eventString));
                }
            }
        }
    }

    @Override
    public final void evaluateJavascript(String script, android.webkit.ValueCallback<String> resultCallback) {
        super.evaluateJavascript(script, resultCallback);
    }

    /**
     * Replaces any earlier WebViewClient; a non-null loadedCallback must be a WebHostAdapter at
     * runtime.
     */
    public void setLoadedCallback(final IntentUrlHandler.SchemeResult loadedCallback) {
        setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                if (loadedCallback != null) {
                    WebHostAdapter handler = (WebHostAdapter) loadedCallback;
                    WebWidget host = handler.host;
                    // The flag is set before anything is sent, so JsBridge.send begins forwarding
                    // from here. The page then gets __ps_initialize with the host payload and
                    // __ps_language with the host's language entry.
                    host.loaded = true;
                    host.sendToWeb("__ps_initialize", host.buildPayload(host.data));
                    HashMap localeMap = new HashMap();
                    localeMap.put("language", handler.host.data.get("language"));
                    handler.host.sendToWeb("__ps_language", localeMap);
                    WebWidget host2 = handler.host;
                    if (host2.webView != null) {
                        // Queued calls replay in list order, each entry holding the event name at
                        // index 0 and its arguments at index 1.
                        for (ArrayList message : host2.pendingCalls) {
                            handler.host.webView.sendEvent((String) message.get(0), message.get(1));
                        }
                    }
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Both the string form and the request form go through startExternalIntent, so a
                // URL that resolves to an intent leaves the page, and any other URL loads in
                // place.
                Uri uri = Uri.parse(url);
                return startExternalIntent(PandaWebView.this, view, uri);
            }

            @Override
            @TargetApi(Build.VERSION_CODES.N)
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                Uri url = request.getUrl();
                return startExternalIntent(PandaWebView.this, view, url);
            }
        });
    }

    public void setScroll(boolean z) {
        this.scrollEnabled = z;
    }

    /**
     * Zoom support and the built-in pinch gestures switch together; the on-screen buttons stay
     * hidden by the constructor.
     */
    public void setSupportZoom(final boolean enabled) {
        final WebSettings settings = getSettings();
        if (settings != null) {
            settings.setSupportZoom(enabled);
            settings.setBuiltInZoomControls(enabled);
        }
    }

    public void setWebViewBridgeCallback(IntentUrlHandler.FallbackResult bridgeHandler) {
        this.bridgeCallback = bridgeHandler;
    }

    @Override
    public Object getWebViewBridge() {
        return this.jsBridge;
    }

    /**
     * With scrollEnabled false, false is returned without calling through to WebView, so no
     * over-scroll happens.
     */
    @Override
    public final boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY, int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY, boolean isTouchEvent) {
        return this.scrollEnabled && super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY, maxOverScrollX, maxOverScrollY, isTouchEvent);
    }
}
