package app.feature;

public interface OrientationListener {
    /**
     * Five values are always passed in this fixed order.
     */
    void onOrientation(float orientation, float pitch, float roll, float tx, float ty);
}
