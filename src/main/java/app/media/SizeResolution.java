package app.media;

/** A size in pixels, such as a camera frame's. */
public final class SizeResolution {
    public final int width;
    public final int height;

    public SizeResolution(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
