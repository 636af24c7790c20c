package devices;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.media.MediaRecorder;
import android.os.Looper;

import app.sensors.MicrophoneTimerSensor;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaRecorder;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MicrophoneTest.Blowing.class)
public class MicrophoneTest extends DeviceTest {

    /** A microphone someone blows into: Robolectric's recorder has no amplitude of its own. */
    @Implements(MediaRecorder.class)
    public static class Blowing extends ShadowMediaRecorder {
        @Implementation
        protected int getMaxAmplitude() {
            return 30000;
        }
    }

    @Test
    public void blowingRunsTheTimerAndFiresItsMarker() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        Scripts scripts = new Scripts();
        scripts.unit("blowDetector", (String) null);
        MicrophoneTimerSensor timer = (MicrophoneTimerSensor) scripts.track("blowDetector", "blow", "blowsensor",
                Scripts.markers("candle", 0.2), "time", "duration", 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(timer.getSyncable().values.get("time") > 0);
        assertTrue(scripts.saw("window.core.triggerEvent('blow', 'MARKER', ['candle'])"));
    }
}
