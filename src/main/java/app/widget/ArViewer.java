/*
 * Web widget that records where a 3D scene is stored during web initialization, then hands that
 * scene to an external AR viewer app through a view intent. sendToWeb intercepts two methods.
 * "__ps_initialize" forces arMode off in the outgoing parameters and stores scenePath before
 * forwarding. "activateAR" is handled entirely here and never reaches the superclass. The stored
 * scenePath is shared between the two calls, so initialization must happen first. When no app can
 * open the intent, the marker whose id is "arError" is fired back to the page.
 */
package app.widget;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import app.files.FileRequestHandler;
import app.util.ActivityUtils;
import app.util.JsonBridge;
import com.dratazo.sdk.core.ui.manager.ScriptManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Web AR Viewer skeleton
 */
public final class ArViewer extends WebWidget {

    // constructor

    public ArViewer(Context context) {
        super(context);
    }

    // properties

    public String scenePath = null;

    // methods

    @Override
    public final void sendToWeb(String method, Object arguments) {
        // The initialize branch does not return: after editing the parameters it falls through to
        // the else below, so super.sendToWeb still sends the modified arguments.
        if (method.equals("__ps_initialize")) {
            if (arguments instanceof ArrayList) {
                final ArrayList argumentsArray = ((ArrayList) arguments);
                // Expects index 0 to hold the parameters map and index 2 the native components
                // list; the put below changes the map that the web side will receive.
                final Object parameters = argumentsArray.get(0);
                if (parameters instanceof Map) {
                    final Map parametersMap = (Map) parameters;

                    // Set arMode
                    parametersMap.put("arMode", false);

                    final Object nativeComponents = argumentsArray.get(2);
                    if (nativeComponents instanceof ArrayList) {
                        final ArrayList nativeComponentsArray = ((ArrayList) nativeComponents);
                        if (nativeComponentsArray.size() > 0) {
                            final Object nativeComponent = nativeComponentsArray.get(0);
                            if (nativeComponent instanceof Map) {
                                final String nativePath = (String) ((Map) nativeComponent).get("path");
                                final String scenePath = (String) parametersMap.get("path");
                                // Plain concatenation with no separator added, so native path
                                // "models/" and scene path "chair.glb" give "models/chair.glb".
                                this.scenePath = nativePath + scenePath;
                            }
                        }
                    }
                }
            }
        }

        if (method.equals("activateAR")) {
            final Activity activity = ActivityUtils.getTopActivity();

            String gltfUrl = "https://arvr.google.com/scene-viewer/1.0";

            Uri.Builder builder = Uri.parse(gltfUrl).buildUpon();
            // The file parameter points at the local file server on FileRequestHandler.port, with
            // scenePath as the request path; appendQueryParameter encodes the value.
            builder.appendQueryParameter("file", "http://localhost:" + FileRequestHandler.port + "/" + this.scenePath);
            builder.appendQueryParameter("mode", "ar_preferred");

            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(builder.build());

            // Pinning a single package means startActivity throws ActivityNotFoundException when
            // that app is absent, which the catch below turns into the arError marker event.
            intent.setPackage("com.google.ar.core");

            // With no top activity nothing is launched and no error is sent.
            if (activity != null) {
                try {
                    activity.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // Send error to web
                    for (Object markerId : this.markers.keySet()) {
                        final String mId = (String) markerId;
                        final Map marker = (Map) this.markers.get(mId);
                        if ("arError".equals(marker.get("id"))) {
                            // Dispatch back to web
                            final String js = "window.core.triggerEvent('" + this.proxyId + "', 'MARKER', ['" + mId + "', " + JsonBridge.toJson(new HashMap(), null) + "])";
                            ((ScriptManager) this.manager).executeScript(js, null);

                            // Only the first marker whose id is arError is triggered, with an
                            // empty JSON object as its payload.
                            break;
                        }
                    }
                }
            }
        } else {
            super.sendToWeb(method, arguments);
        }
    }
}
