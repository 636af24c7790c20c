package hardware;

import android.hardware.Camera;

import java.util.concurrent.CountDownLatch;

/**
 * One opened camera (android.hardware.Camera); takePicture blocks its caller until the JPEG is
 * ready, so it must run on the camera's executor.
 */
public final class CameraDevice {
    public final Camera camera;

    public CameraDevice(Camera camera) {
        this.camera = camera;
    }

    public final byte[] takePicture() throws InterruptedException {
        final byte[][] jpeg = new byte[1][];
        final CountDownLatch done = new CountDownLatch(1);
        camera.takePicture(null, null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, Camera taken) {
                jpeg[0] = data;
                taken.startPreview();
                done.countDown();
            }
        });
        done.await();
        return jpeg[0];
    }
}
