/*
 * Hosts a camera preview and acts as a camera source: it reports the lens position and the inner
 * camera view, and hands out a frame processor that forwards each frame to the proxies listed in
 * previewTargets that implement FrameProcessorListener. The detector proxy is looked up by name
 * through the script manager on first use and asked to refresh its sessions when this view is
 * created and destroyed. Preview targets come from the previewTargets property when the child
 * proxy is created, or from setPreviewTargets.
 */
package app.widget;

import android.content.Context;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import app.feature.CameraPreviewManager;
import app.feature.CameraSource;
import app.feature.FrameProcessorListener;
import camera.InternalCameraView;
import com.dratazo.sdk.core.ui.manager.ScriptManager;
import com.dratazo.sdk.core.ui.manager.WorldManager;
import org.jdeferred.Promise;
import app.camera.Frame;
import frames.CameraFrameProcessor;
import ui.model.ViewProxy;

public final class CameraView extends SyncView implements CameraSource {
    public String detectorName;
    public InternalCameraView cameraView;
    public String preferredType;
    public String lensPosition;
    public CameraPreviewManager cameraDetector;
    /**
     * Copy-on-write, so onFrame iterates a snapshot while setPreviewTargets replaces the list,
     * with no ConcurrentModificationException; a frame arriving between the clear and the adds may
     * see a partial list.
     */
    public final CopyOnWriteArrayList<String> previewTargets;

    public CameraView(Context context) {
        super(context);
        this.cameraView = null;
        this.detectorName = null;
        this.lensPosition = "back";
        this.preferredType = null;
        this.cameraDetector = null;
        this.previewTargets = new CopyOnWriteArrayList();
        // Without a name argument, the detector proxy is looked up under the id cameraDetector.
        this.initCameraView(context, "cameraDetector");
    }

    public CameraView(Context context, String detectorName) {
        super(context);
        this.cameraView = null;
        this.detectorName = null;
        this.lensPosition = "back";
        this.preferredType = null;
        this.cameraDetector = null;
        this.previewTargets = new CopyOnWriteArrayList();
        this.initCameraView(context, detectorName);
    }

    public final void initCameraView(Context context, String detectorName) {
        this.detectorName = detectorName;
        this.cameraView = new InternalCameraView(context);
        // The preview fills this view.
        this.cameraView.setVisibility(VISIBLE);
        this.addView(this.cameraView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
    }

    public CameraPreviewManager getCameraDetector() {
        if (this.cameraDetector == null) {
            // Only a non-null result is cached, so a missing proxy is looked up again on every
            // call; a proxy of another type throws ClassCastException.
            this.cameraDetector = (CameraPreviewManager) ((ScriptManager) this.manager).proxyFor(this.detectorName);
        }

        return this.cameraDetector;
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        CameraPreviewManager detector = this.getCameraDetector();

        if (null != detector) {
            this.getCameraDetector().refreshSessions();
        }

    }

    public String getPreferredType() {
        return this.preferredType;
    }

    public void setPreferredType(String type) {
        this.preferredType = type;
    }

    @Override
    public String getLensPosition() {
        return this.lensPosition;
    }

    public void setPosition(String position) {
        this.lensPosition = position;
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        CameraPreviewManager detector = this.getCameraDetector();

        if (null != detector) {
            this.getCameraDetector().refreshSessions();
        }

    }

    @Override
    public CameraFrameProcessor getFrameProcessor() {
        return new CameraFrameProcessor() {
            @Override
            public final void onFrame(Frame frame) {
                // A target whose id resolves to no proxy, or to one that is not a
                // FrameProcessorListener, is skipped.
                Iterator<String> targets = CameraView.this.previewTargets.iterator();

                while (targets.hasNext()) {
                    String id = targets.next();
                    ViewProxy proxy = ((ScriptManager) CameraView.this.manager).proxyFor(id);
                    if (proxy != null && proxy instanceof FrameProcessorListener) {
                        ((FrameProcessorListener) proxy).onFrameUpdate(frame);
                    }
                }

            }
        };
    }

    @Override
    public final Promise createChildProxy(WorldManager manager, String id, Map properties) {
        super.createChildProxy(manager, id, properties);
        Object targets = properties.get("previewTargets");
        // The list is applied only when the property is an ArrayList; a missing or other-typed
        // value leaves the current targets unchanged.
        if (targets != null && targets instanceof ArrayList) {
            this.setPreviewTargets((ArrayList) targets);
        }

        return null;
    }

    public void setPreviewTargets(ArrayList<String> ids) {
        // Clears first, so a null list empties the targets; ids are copied in order, and
        // duplicates are kept.
        this.previewTargets.clear();
        if (ids != null) {
            Iterator<String> iterator = ids.iterator();

            while (iterator.hasNext()) {
                String id = iterator.next();
                this.previewTargets.add(id);
            }
        }

    }

    @Override
    public InternalCameraView getInternalCameraView() {
        return this.cameraView;
    }
}
