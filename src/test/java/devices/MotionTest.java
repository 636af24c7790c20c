package devices;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Sensor;
import android.hardware.SensorManager;

import app.sensors.CompassHeadingSensor;
import app.sensors.TiltSensor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class MotionTest extends DeviceTest {
    private final Scripts scripts = new Scripts();
    private final SensorManager manager = scripts.activity.getSystemService(SensorManager.class);
    private final ShadowSensorManager sensors = shadowOf(manager);

    private void send(int type, long time, float... values) {
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(manager.getDefaultSensor(type))
                .setValues(values).setTimestamp(time).build());
    }

    /** The motion detector, seeded lying flat and facing north. */
    private void flatFacingNorth() {
        send(Sensor.TYPE_MAGNETIC_FIELD, 1, 20, 0, -40);
        send(Sensor.TYPE_ACCELEROMETER, 1, 0, 0, 9.81f);
        send(Sensor.TYPE_GYROSCOPE, 1_000_000_000L, 0, 0, 0);
    }

    /** One second turning at the given rate (rad/s) about the device's axes. */
    private void turn(float x, float y, float z) {
        send(Sensor.TYPE_GYROSCOPE, 2_000_000_000L, x, y, z);
        send(Sensor.TYPE_GYROSCOPE, 3_000_000_000L, 0, 0, 0);
    }

    private void motionDetector() {
        for (int type : new int[] {Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_GYROSCOPE, Sensor.TYPE_GRAVITY}) {
            sensors.addSensor(ShadowSensor.newInstance(type));
        }
        scripts.unit("motionDetector", (String) null);
    }

    @Test
    public void turningTheDeviceMovesTheCompassHeading() {
        motionDetector();
        CompassHeadingSensor compass = (CompassHeadingSensor) scripts.track("motionDetector", "compass",
                "compasssensor", Scripts.markers("east", 90), "magnetic");
        flatFacingNorth();
        assertEquals(50f, compass.getSyncable().values.get("magnetic"), 0.5f);
        turn(0, 0, (float) (Math.PI / 2));
        assertEquals(25f, Math.abs(compass.getSyncable().values.get("magnetic") - 50f), 0.5f);
    }

    @Test
    public void tiltingOnOneAxisMovesOnlyThatAxis() {
        motionDetector();
        TiltSensor tilt = (TiltSensor) scripts.track("motionDetector", "tilt", "motionsensor", Scripts.markers(), "x",
                "synchronisableProperties", new HashMap<>(Map.of("x", new ArrayList<>(), "y", new ArrayList<>())));
        flatFacingNorth();
        turn(0, (float) Math.toRadians(30), 0);
        // pitch 30 degrees on the -5..60 scale, roll still 0 on the -20..20 one
        assertEquals(53.8f, tilt.getSyncable().values.get("y"), 0.1f);
        assertEquals(50f, tilt.getSyncable().values.get("x"), 0.1f);
    }
}
