// Stand-in for Fotoapparat's photo capture routine (not served): takes a picture with an opened
// camera and yields its JPEG bytes.
package camera;

import hardware.CameraDevice;
import kotlin.jvm.functions.Function0;

public final class CaptureCallable implements Function0<byte[]> {
    public final CameraDevice device;

    public CaptureCallable(CameraDevice device) {
        this.device = device;
    }

    @Override
    public byte[] invoke() {
        try {
            return device.takePicture();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Interrupted while taking a picture", e);
        }
    }
}
