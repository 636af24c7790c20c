package app.feature;

/**
 * An accelerometer listener, providing x, y and z accelerations.
 */
public interface AccelerometerListener {
    /**
     * Values arrive already remapped by RotationSensorListener to the display rotation.
     */
    void onAcceleration(float x, float y, float z);
}
