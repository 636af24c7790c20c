/*
 * Checks that three calls of a Throttle 100 ms apart run the action once, and only 300 ms after
 * the last call.
 */
package app.util;

import static org.junit.Assert.assertEquals;

import android.os.Looper;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ThrottleTest {
    @Test
    public void runsOnlyTheLastCallOfABurst() {
        Throttle throttle = new Throttle(300);
        AtomicInteger runs = new AtomicInteger();
        for (int i = 0; i < 3; i++) {
            throttle.runThrottled(runs::incrementAndGet);
            // Calls land at 0, 100 and 200 ms of looper time, and by 300 ms none has run.
            Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        assertEquals(0, runs.get());
        // At 600 ms the call made at 200 ms is 300 ms old and has run, once.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(1, runs.get());
    }
}
