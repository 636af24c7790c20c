package app.feature;

public interface ImageListener {
    /**
     * Receives one u4.a_2 for each delivered image.
     */
    void onImage(u4.a_2 image);
}
