package app.feature;

public interface FrameProcessorListener {
    /**
     * Implementations receive one call for each frame update delivered.
     */
    void onFrameUpdate(qe.a_2 frame);
}
