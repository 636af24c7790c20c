package app.feature;

public interface CameraSource {
    /**
     * "back" selects one camera choice, any other value the other; it also suffixes session keys.
     */
    String getLensPosition();

    ze.b_2 getInternalCameraView();

    qe.b_2 getFrameProcessor();
}
