// Stand-in for Fotoapparat's CameraDevice (not served): one android.hardware.Camera, opened,
// oriented, previewing (handing each preview frame to the frame processor) and focusing on a tapped
// point; once open, its CameraDevice takes the pictures.
package hardware;

import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

import app.camera2.CameraCharacteristics;
import app.media.SizeResolution;
import camera.FocalRequest;
import app.camera.Frame;
import frames.CameraFrameProcessor;
import logging.EventLogger;
import orientation.OrientationState;
import orientation.PreviewOrientation;

public final class CameraHandle {
    public final CameraCharacteristics characteristics;
    public final EventLogger logger;
    public Camera camera;
    public CameraDevice device;
    /**
     * Rotation of the preview on the screen, set by updateOrientation.
     */
    public PreviewOrientation previewOrientation;
    /**
     * Rotation that makes frames and pictures upright for the way the device is held.
     */
    public volatile int imageRotation;

    public CameraHandle(CameraCharacteristics characteristics, EventLogger logger) {
        this.characteristics = characteristics;
        this.logger = logger;
    }

    public void open() {
        logger.logCall();
        device = new CameraDevice(Camera.open(characteristics.cameraId));
        camera = device.camera;
    }

    /**
     * Continuous focus when the camera has it, and the frame processor, or none.
     */
    public void configure(CameraFrameProcessor frameProcessor) {
        logger.logCall();
        Camera.Parameters parameters = camera.getParameters();
        List<String> focusModes = parameters.getSupportedFocusModes();
        if (focusModes != null && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            camera.setParameters(parameters);
        }
        updateFrameProcessor(frameProcessor);
    }

    public void updateFrameProcessor(CameraFrameProcessor frameProcessor) {
        if (camera == null) {
            return;
        }
        if (frameProcessor == null) {
            camera.setPreviewCallback(null);
            return;
        }
        Camera.Size size = camera.getParameters().getPreviewSize();
        SizeResolution resolution = new SizeResolution(size.width, size.height);
        camera.setPreviewCallback((data, previewCamera) -> {
            if (data != null) {
                frameProcessor.onFrame(new Frame(resolution, data, imageRotation));
            }
        });
    }

    public void updateOrientation(OrientationState state) {
        int sensor = characteristics.cameraOrientation.degrees;
        int screen = state.screenOrientation.degrees;
        int device = state.deviceOrientation.degrees;
        int display = characteristics.isMirrored ? (360 - (sensor + screen) % 360) % 360 : (sensor - screen + 360) % 360;
        previewOrientation = new PreviewOrientation(display);
        imageRotation = characteristics.isMirrored ? (sensor - device + 360) % 360 : (sensor + device) % 360;
        if (camera != null) {
            camera.setDisplayOrientation(display);
        }
    }

    public void setDisplaySurface(SurfaceTexture texture) throws IOException {
        if (texture != null) {
            camera.setPreviewTexture(texture);
        }
    }

    public void startPreview() {
        logger.logCall();
        camera.startPreview();
    }

    public void close() {
        logger.logCall();
        if (camera != null) {
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
            device = null;
        }
    }

    /**
     * Focuses and meters on a square around the tapped point, when the camera has focus areas.
     */
    public void focusOnPoint(FocalRequest request) {
        logger.logCall();
        Camera.Parameters parameters = camera.getParameters();
        if (parameters.getMaxNumFocusAreas() == 0 || request.previewResolution.width <= 0 || request.previewResolution.height <= 0) {
            return;
        }
        int x = Math.max(-950, Math.min(950, (int) (request.point.x / request.previewResolution.width * 2000 - 1000)));
        int y = Math.max(-950, Math.min(950, (int) (request.point.y / request.previewResolution.height * 2000 - 1000)));
        List<Camera.Area> areas = Collections.singletonList(new Camera.Area(new Rect(x - 50, y - 50, x + 50, y + 50), 1000));
        parameters.setFocusAreas(areas);
        if (parameters.getMaxNumMeteringAreas() > 0) {
            parameters.setMeteringAreas(areas);
        }
        if (parameters.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_AUTO)) {
            parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        }
        camera.setParameters(parameters);
        camera.autoFocus(null);
    }
}
