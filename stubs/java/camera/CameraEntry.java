// Stand-in for Fotoapparat's Fotoapparat object and its Device (not served): one camera session with
// the phone's cameras, the lens selector, the preview view, the selected and opened camera, its
// one-thread executor and logger, and the orientation sensor that keeps the preview upright.
package camera;

import android.content.Context;
import android.hardware.Camera;

import java.util.ArrayList;
import java.util.Collection;

import app.camera2.CameraCharacteristics;
import app.camera2.LensPosition;
import frames.CameraFrameProcessor;
import hardware.CameraDevice;
import hardware.CameraHandle;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import logging.EventLogger;
import orientation.OrientationHandler;
import orientation.OrientationSensor;
import orientation.PreviewOrientation;
import tasks.TaskQueue;

public final class CameraEntry {
    public final TaskQueue executor = new TaskQueue();
    public final EventLogger logger = new EventLogger();
    public final ArrayList<CameraHandle> cameras = new ArrayList<>();
    public final Function1<Collection<LensPosition>, LensPosition> lensSelector;
    public final InternalCameraView display;
    public final InternalCameraView.ScaleType scaleType = InternalCameraView.ScaleType.CenterCrop;
    public final OrientationSensor orientationSensor;
    public volatile CameraFrameProcessor frameProcessor;
    public volatile CameraHandle selectedCamera;
    /**
     * The opened camera, set once the start task has opened the selected one.
     */
    public volatile CameraDevice device;

    public CameraEntry(Context context, InternalCameraView display, Function1<Collection<LensPosition>, LensPosition> lensSelector) {
        this.display = display;
        this.lensSelector = lensSelector;
        orientationSensor = new OrientationSensor(context);
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int id = 0; id < Camera.getNumberOfCameras(); id++) {
            Camera.getCameraInfo(id, info);
            boolean front = info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
            LensPosition lens = front ? LensPosition.LensPositionFront.INSTANCE : LensPosition.LensPositionBack.INSTANCE;
            cameras.add(new CameraHandle(new CameraCharacteristics(id, lens, new PreviewOrientation(info.orientation), front), logger));
        }
    }

    public CameraHandle getSelectedCamera() {
        CameraHandle camera = selectedCamera;
        if (camera == null) {
            throw new IllegalStateException("No camera matches the selected lens position");
        }
        return camera;
    }

    /**
     * Runs on the executor: follows the orientation, opens the selected camera and starts its preview.
     */
    public Unit startCamera() {
        orientationSensor.start(new OrientationHandler(this));
        CameraPreviewStarter.startPreview(this, orientationSensor);
        return Unit.INSTANCE;
    }

    public Unit updateFrameProcessor(CameraFrameProcessor frameProcessor) {
        this.frameProcessor = frameProcessor;
        getSelectedCamera().updateFrameProcessor(frameProcessor);
        return Unit.INSTANCE;
    }

    public Unit stopCamera() {
        orientationSensor.stop();
        CameraHandle camera = selectedCamera;
        if (camera != null) {
            camera.close();
        }
        device = null;
        return Unit.INSTANCE;
    }
}
