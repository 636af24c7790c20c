package devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import app.feature.EddystoneScanner;
import app.sensors.BeaconRangeSensor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.distance.CurveFittedDistanceCalculator;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BeaconTest extends DeviceTest {

    private static Map<String, Object> range(double min, double max) {
        Map<String, Object> r = new HashMap<>();
        r.put("min", min);
        r.put("max", max);
        return r;
    }

    private static Beacon eddystone(String namespace, String instance, int rssi) {
        return new Beacon.Builder().setId1("0x" + namespace).setId2("0x" + instance)
                .setServiceUuid(0xfeaa).setBeaconTypeCode(0).setTxPower(-59).setRssi(rssi).build();
    }

    @Test
    public void theConfiguredBeaconDrivesItsTrackAndOthersDoNot() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH_SCAN);
        Beacon.setDistanceCalculator(new CurveFittedDistanceCalculator(0.42093, 6.9476, 0.54992));
        Scripts scripts = new Scripts();
        EddystoneScanner scanner = (EddystoneScanner) scripts.unit("beaconDetector", (String) null);
        BeaconRangeSensor track = (BeaconRangeSensor) scripts.unit("door", "beaconsensor",
                "markers", Scripts.markers("near", range(0, 2), "far", range(2, 10)), "muted", false,
                "synchronisableProperties", new HashMap<>(Map.of("accuracy", new ArrayList<>())),
                "id1", "00112233445566778899", "id2", "aabbccddeeff", "radius", 10);
        Map<String, Object> delegates = new HashMap<>();
        delegates.put("door", new ArrayList<>(Arrays.asList(144, 263)));
        scripts.applyProperty("beaconDetector", "delegates", delegates);
        scripts.dispatch("beaconDetector", "startSensor", new ArrayList());

        Region region = new Region("scanFilter", null, null, null);
        scanner.didRangeBeaconsInRegion(new ArrayList<>(Arrays.asList(eddystone("00112233445566778899", "000000000001", -59))), region);
        assertFalse(scripts.saw("'door'"));

        scanner.didRangeBeaconsInRegion(new ArrayList<>(Arrays.asList(eddystone("00112233445566778899", "aabbccddeeff", -59))), region);
        assertTrue(scripts.saw("window.core.triggerEvent('door', 'DEVICE_BEACON_CLOSEST')"));
        assertTrue(scripts.saw("window.core.triggerEvent('door', 'MARKER', ['near'])"));
        assertEquals(track.distance * 10, track.getSyncable().values.get("accuracy"), 0.5);
    }
}
