/*
 * Opens the camera picked by the session's lens selector and starts its preview in the session's
 * display view. startPreview collects the lens position of each available camera and asks
 * device.lensSelector to choose one. It stores the first camera with that position as the selected
 * camera, then opens and configures it and applies the last known orientation. The view is then
 * sized to the preview resolution as turned by the orientation, and the display surface is
 * attached before the preview starts. Taps on the view arrive as FocalRequests, which
 * FocalLensListener queues on the session's executor; FocalRequestProducer later runs them against
 * the selected camera.
 */
package camera;

import android.hardware.Camera;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import app.camera2.LensPosition;
import app.media.SizeResolution;
import hardware.CameraHandle;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.Lambda;
import orientation.OrientationSensor;
import orientation.PreviewOrientation;
import tasks.TaskQueue;

public final class CameraPreviewStarter {
    /**
     * device.cameras and device.lensSelector must not be null, or the checks below throw before
     * any camera is touched.
     */
    public static void startPreview(CameraEntry device, OrientationSensor orientationSensor) {
        device.logger.logCall();

        ArrayList<CameraHandle> availableCameras = device.cameras;
        Function1<Collection<LensPosition>, LensPosition> lensPositionSelector = device.lensSelector;
        Intrinsics.checkNotNullParameter(availableCameras, "availableCameras");
        Intrinsics.checkNotNullParameter(lensPositionSelector, "lensPositionSelector");
        // The list follows the order of the cameras and has one entry per camera, so duplicate
        // positions are passed to the selector as they are.
        ArrayList<LensPosition> arrayList = new ArrayList<>(availableCameras.size());

        Iterator<CameraHandle> cameras = availableCameras.iterator();

        while (cameras.hasNext()) {
            arrayList.add(cameras.next().characteristics.lensPosition);
        }

        LensPosition selectedLensPosition = lensPositionSelector.invoke(arrayList);
        Iterator<CameraHandle> iterator = availableCameras.iterator();
        CameraHandle initCamera = null;

        // The search stops at the first camera whose position equals the choice. With two back
        // cameras, the earlier one in the list wins; with no match, initCamera stays null.
        do {
            if (iterator.hasNext()) {
                CameraHandle camera = iterator.next();
                if (Intrinsics.areEqual(camera.characteristics.lensPosition, selectedLensPosition)) {
                    initCamera = camera;
                    break;
                } else {
                    continue;
                }
            } else {
                break;
            }
        } while (true);

        // If no camera matches, the selected camera stays unset and getSelectedCamera throws.
        device.selectedCamera = initCamera;

        CameraHandle cameraDevice = device.getSelectedCamera();
        cameraDevice.open();
        device.device = cameraDevice.device;

        // The camera is configured with the session's frame processor and then given the sensor's
        // last orientation. previewOrientation is read only after that step.
        cameraDevice.configure(device.frameProcessor);

        cameraDevice.updateOrientation(orientationSensor.lastKnownOrientationState);
        cameraDevice.logger.logCall();
        Camera camera = cameraDevice.camera;

        // An unset camera or preview orientation throws an UninitializedPropertyAccessException
        // that names the property.
        if (camera == null) {
            Intrinsics.throwUninitializedPropertyAccessException("camera");
            throw null;
        }

        PreviewOrientation previewOrientation = cameraDevice.previewOrientation;
        if (previewOrientation == null) {
            Intrinsics.throwUninitializedPropertyAccessException("previewOrientation");
            throw null;

        }

        Camera.Parameters parameters = camera.getParameters();
        Intrinsics.checkNotNullExpressionValue(parameters, "parameters");
        Camera.Size size = parameters.getPreviewSize();
        SizeResolution previewResolution = new SizeResolution(size.width, size.height);
        SizeResolution orientedPreviewResolution;

        // A preview turned a quarter swaps the sides, so 1920x1080 becomes 1080x1920; upright or
        // upside down keeps the size as is.
        if (previewOrientation.degrees % 180 == 0) {
            orientedPreviewResolution = previewResolution;
        } else {
            orientedPreviewResolution = new SizeResolution(size.height, size.width);
        }

        cameraDevice.logger.log("Preview resolution is: " + orientedPreviewResolution);

        InternalCameraView previewView = device.display;

        previewView.setScaleType(device.scaleType);
        previewView.setPreviewResolution(orientedPreviewResolution);

        // The preview view also reports taps as focal requests.
        previewView.setFocalPointListener(new CameraPreviewStarter.FocalLensListener(device));

        // An IOException from setting the surface or from starting the preview is logged, not
        // rethrown, so startPreview returns normally.
        try {
            cameraDevice.setDisplaySurface(device.display.getPreview());
            cameraDevice.startPreview();
        } catch (IOException exception) {
            device.logger.log("Can't start preview because of the exception: " + exception);
        }
    }

    /**
     * Holds the session that each focal request is queued on; super(1) marks this as a
     * one-argument function.
     */
    static final class FocalLensListener extends Lambda<Unit> implements Function1<FocalRequest, Unit> {
        final CameraEntry session;

        FocalLensListener(CameraEntry session) {
            super(1);
            this.session = session;
        }

        @Override
        public final Unit invoke(FocalRequest focalRequest) {
            // Each request is wrapped in a FocalRequestProducer and handed to the session. Every
            // call returns the same Unit.INSTANCE.
            Intrinsics.checkNotNullParameter(focalRequest, "focalRequest");
            this.session.executor.submit(new TaskQueue.Operation<>(true, new FocalRequestProducer(this, focalRequest)));
            return Unit.INSTANCE;
        }
    }
}
