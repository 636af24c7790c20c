package devices;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.content.pm.PackageManager;

import app.sensors.BleBeaconSensor;
import ble.BleDetector;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BleTest extends DeviceTest {
    static final String BATTERY = "0000180f-0000-1000-8000-00805f9b34fb";
    static final String LEVEL = "00002a19-0000-1000-8000-00805f9b34fb";

    @Test
    public void aCentralWritingTheLevelReachesTheTrack() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        Scripts scripts = new Scripts();
        BluetoothAdapter adapter = scripts.activity.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        shadowOf(adapter).setIsMultipleAdvertisementSupported(true);

        BleBeaconSensor track = (BleBeaconSensor) scripts.unit("battery", "blesensor", "serviceID", BATTERY,
                "characteristicIds", new ArrayList<>(Arrays.asList(LEVEL)), "muted", false,
                "synchronisableProperties", new HashMap<>(Map.of(LEVEL, new ArrayList<>())));
        BleDetector detector = (BleDetector) scripts.unit("bleDetector", (String) null);
        Map<String, Object> delegates = new HashMap<>();
        delegates.put("battery", new ArrayList<>());
        scripts.applyProperty("bleDetector", "delegates", delegates);
        scripts.dispatch("bleDetector", "startSensor", new ArrayList());

        BluetoothGattCharacteristic level = detector.gattServer.getService(UUID.fromString(BATTERY)).getCharacteristic(UUID.fromString(LEVEL));
        shadowOf(detector.gattServer).notifyOnCharacteristicWriteRequest(adapter.getRemoteDevice("00:11:22:33:44:55"),
                1, level, false, false, 0, new byte[] {42});
        assertEquals(42f, track.getSyncable().values.get(LEVEL), 0f);
    }
}
