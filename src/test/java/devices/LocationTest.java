package devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import java.time.Duration;

import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

@RunWith(RobolectricTestRunner.class)
public class LocationTest extends DeviceTest {
    private final Scripts scripts = new Scripts();
    private ShadowLocationManager locations;

    @Before
    public void grant() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        locations = shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class));
    }

    private static Map<String, Object> fence(Object... pairs) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < pairs.length; i += 2) m.put((String) pairs[i], pairs[i + 1]);
        return m;
    }

    private void at(double lat, double lng) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        locations.simulateLocation(l);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void start() {
        scripts.unit("locationDetector", (String) null);
        scripts.track("locationDetector", "geo", "locationsensor",
                Scripts.markers("home", fence("lat", 48.8584, "lng", 2.2945, "radius", 100, "enter", true),
                        "lost", fence("id", "locationError")), "x");
    }

    @Test
    public void walkingIntoAFenceFiresItsMarkerOnce() {
        locations.setLocationEnabled(true);
        start();
        at(48.87, 2.30);
        assertFalse(scripts.saw("MARKER"));
        at(48.8585, 2.2946);
        at(48.8586, 2.2945);
        assertEquals(1, scripts.sent.stream().filter(s -> s.contains("'MARKER', ['home']")).count());
        assertEquals(48.8586, (Double) ((Map) scripts.getProperty("geo", "coordinate")).get("lat"), 1e-9);
    }

    @Test
    public void locationSwitchedOffFiresTheErrorMarker() {
        locations.setLocationEnabled(false);
        start();
        assertTrue(scripts.saw("'MARKER', ['lost', {}]"));
    }

    @Test
    public void stoppingTheDetectorStopsTheUpdates() {
        locations.setLocationEnabled(true);
        start();
        scripts.dispatch("locationDetector", "stopSensor", new java.util.ArrayList());
        at(48.8585, 2.2946);
        assertFalse(scripts.saw("MARKER"));
    }
}
