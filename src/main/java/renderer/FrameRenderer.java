package renderer;

/**
 * A view that shows one image file of a sequence at a time.
 */
public interface FrameRenderer {
    void loadFrame(String path);
}
