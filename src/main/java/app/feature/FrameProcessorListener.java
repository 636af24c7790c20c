/*
 * Callback interface that takes a camera Frame in onFrameUpdate.
 */
package app.feature;

import app.camera.Frame;

public interface FrameProcessorListener {
    void onFrameUpdate(Frame frame);
}
