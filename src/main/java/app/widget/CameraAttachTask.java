/*
 * Attaches a camera preview and a marker-detecting overlay to a CameraMarkerDetector, and does
 * nothing once the controller's active flag is set. It notes whether a "cameraDetector" proxy was
 * already listening and adds the controller to the activity's open panels. It then creates a
 * CameraPreviewManager and a CameraView as child proxies of the controller's manager, registers
 * both, and adds the overlay full-size to the "overview" ViewGroup. The overlay targets the
 * controller's proxy id, and the preview's code map points at the overlay's proxy id. Listening
 * starts only after all of this is wired.
 */
package app.widget;

import android.view.ViewGroup;
import android.widget.FrameLayout;

import app.feature.CameraPreviewManager;
import com.dratazo.sdk.core.ui.manager.ScriptManager;
import com.dratazo.sdk.core.ui.manager.WorldManager;
import style.FontStyleUtils;

import java.util.ArrayList;
import java.util.HashMap;

public final class CameraAttachTask implements Runnable {
    public final CameraMarkerDetector controller;

    @Override
    public final void run() {
        // Active is set only as the last step, so a second run after success skips everything.
        if (!this.controller.active) {
            CameraPreviewManager cameraDetector = (CameraPreviewManager) ((ScriptManager) this.controller.manager).proxyFor("cameraDetector");
            CameraMarkerDetector cameraMarkerDetector = this.controller;
            // This is false both when no "cameraDetector" proxy exists and when one exists but is
            // not listening.
            cameraMarkerDetector.resumeCameraDetector = cameraDetector != null && cameraDetector.listening;
            ((ScriptManager) this.controller.manager).activity.openPanels.add(this.controller);
            ViewGroup ov = (ViewGroup) ((ScriptManager) this.controller.manager).proxyFor("overview");
            // The overview container gets this background before the overlay is added on top of
            // it.
            ov.setBackgroundColor(-16777216);
            cameraMarkerDetector = this.controller;
            cameraMarkerDetector.preview = new CameraPreviewManager(this.controller.getContext());
            cameraMarkerDetector = this.controller;
            // The preview's child proxy is keyed by the controller's detectorKey. It is registered
            // with the manager under its own proxyId just below.
            cameraMarkerDetector.preview.createChildProxy(cameraMarkerDetector.manager, this.controller.detectorKey, new HashMap());
            WorldManager manager = this.controller.manager;
            BaseWebModule module = this.controller.preview;
            ((ScriptManager) manager).registerProxy(module.proxyId, module);
            this.controller.overlay = new CameraView(this.controller.getContext(), this.controller.detectorKey);
            CameraMarkerDetector cameraMarkerDetector2 = this.controller;
            // The overlay's child id is built by appending "camera" to the controller's proxy id.
            cameraMarkerDetector2.overlay.createChildProxy(cameraMarkerDetector2.manager, FontStyleUtils.appendAll(new StringBuilder(), this.controller.proxyId, "camera"), new HashMap());
            manager = this.controller.manager;
            String overlayId = this.controller.overlay.getProxyId();
            CameraView overlay = this.controller.overlay;
            ((ScriptManager) manager).registerProxy(overlayId, overlay);
            this.controller.overlay.onPause();
            this.controller.overlay.onCreate();
            // The overlay is told to preview the controller itself, as a one-element target list.
            ArrayList<String> targets = new ArrayList<>();
            targets.add(this.controller.proxyId);
            this.controller.overlay.setPreviewTargets(targets);
            FrameLayout.LayoutParams overlayParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            overlayParams.gravity = 17;
            ov.addView(this.controller.overlay, overlayParams);
            HashMap<String, Integer> map = new HashMap<>();
            // The preview gets a one-entry code map in which the overlay's proxy id maps to 0.
            // This is set before listening begins.
            map.put(this.controller.overlay.getProxyId(), Integer.valueOf(0));
            this.controller.preview.setCodeMap(map);
            this.controller.preview.startListening();
            this.controller.active = true;
        }
    }

    public CameraAttachTask(CameraMarkerDetector controller) {
        this.controller = controller;
    }
}
