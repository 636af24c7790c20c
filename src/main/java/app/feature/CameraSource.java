/*
 * Module contract CameraPreviewManager reads to open a per-lens camera session.
 */
package app.feature;

import camera.InternalCameraView;
import frames.CameraFrameProcessor;

public interface CameraSource {
    String getLensPosition();

    InternalCameraView getInternalCameraView();

    CameraFrameProcessor getFrameProcessor();
}
