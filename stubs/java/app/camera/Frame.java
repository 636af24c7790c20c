// Stand-in for Fotoapparat's Frame (not served): one NV21 preview frame, its size and the rotation
// that makes it upright.
package app.camera;

import app.media.SizeResolution;

public final class Frame {
    public final SizeResolution size;
    public final byte[] data;
    public final int rotation;

    public Frame(SizeResolution size, byte[] data, int rotation) {
        this.size = size;
        this.data = data;
        this.rotation = rotation;
    }
}
