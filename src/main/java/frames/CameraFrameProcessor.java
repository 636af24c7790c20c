package frames;

import app.camera.Frame;

/** Receives each preview frame of a camera session. */
public interface CameraFrameProcessor {
    void onFrame(Frame frame);
}
