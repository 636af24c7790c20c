/*
 * Callback interface taking roll, pitch and yaw plus tx and ty.
 */
package app.feature;

public interface OrientationListener {
    void onOrientation(float roll, float pitch, float yaw, float tx, float ty);
}
