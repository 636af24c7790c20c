package devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Sensor;
import android.hardware.SensorManager;

import app.sensors.AccelerometerTrack;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class ShakeTest extends DeviceTest {
    private Scripts scripts;
    private ShadowSensorManager sensors;
    private Sensor accelerometer;

    private void shake(float g) {
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setValues(new float[] {0, 0, g * 9.80665f}).setTimestamp(1).build());
    }

    private AccelerometerTrack start() {
        scripts = new Scripts();
        sensors = shadowOf(scripts.activity.getSystemService(SensorManager.class));
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors.addSensor(accelerometer);
        scripts.unit("accelerometerDetector", (String) null);
        return (AccelerometerTrack) scripts.track("accelerometerDetector", "shake", "shakesensor",
                Scripts.markers("bell", 0.05), "time", "duration", 1);
    }

    @Test
    public void shakingMovesTheTimelineAndFiresItsMarker() {
        AccelerometerTrack track = start();
        shake(2);
        assertEquals(3f, track.getSyncable().values.get("time"), 0f);
        assertFalse(scripts.saw("MARKER"));
        shake(2);
        assertTrue(scripts.saw("window.core.triggerEvent('shake', 'MARKER', ['bell'])"));
    }

    @Test
    public void aDeviceAtRestOrAStoppedSensorMovesNothing() {
        AccelerometerTrack track = start();
        shake(1);
        scripts.dispatch("accelerometerDetector", "stopSensor", new java.util.ArrayList());
        shake(2);
        assertEquals(0, track.elapsedTime);
    }
}
