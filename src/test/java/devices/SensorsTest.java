/*
 * Opens the "Sensors" publication in a player and drives each detector through Robolectric's
 * shadows, checking results on marker tracks and lamp views. devices() grants permissions,
 * registers four sensors, a connected Wi-Fi network and a powered BLE adapter, and sets
 * AltBeacon's distance calculator. open() then starts the player and waits for its units. The
 * helpers share those fields: send() and turn() feed sensor events, at() feeds location fixes,
 * value() reads a track's synced property and lit() waits for a lamp's alpha. One test uses
 * Scripts instead of a player to record the calls a geofence makes.
 */
package devices;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.pm.PackageManager;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaRecorder;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;
import android.view.View;

import app.feature.EddystoneScanner;
import app.feature.RotationSensorListener;
import app.publication2.StandIn;
import app.sensors.GeofenceSensor;
import app.sensors.MarkerTrack;
import app.sensors.TiltSensor;
import ble.BleDetector;

import com.dratazo.sdk.core.ui.activity.PSCProjectFolderActivity;
import com.dratazo.sdk.core.ui.manager.ScriptManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.distance.CurveFittedDistanceCalculator;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/** The stand-in's "Sensors" (folders/sensors): each detector with its tracks, driven through the shadows. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = SensorsTest.Blowing.class)
public class SensorsTest {
    /**
     * Characteristic of the BLE detector's data service in both roles; the "link" track keys what
     * is written to it by this same string.
     */
    static final String CHAR = "0000fade-0000-1000-8000-00805f9b34fb";
    /**
     * Characteristic of the service 0000180f… in the peripheral case; the "level" track keys its
     * value by this string.
     */
    static final String LEVEL = "00002a19-0000-1000-8000-00805f9b34fb";

    /** A microphone someone blows into: Robolectric's recorder has no amplitude of its own. */
    @Implements(MediaRecorder.class)
    public static class Blowing extends ShadowMediaRecorder {
        /**
         * Every amplitude poll reads this fixed loud value, so the blow detector hears blowing as
         * soon as it records.
         */
        @Implementation
        protected int getMaxAmplitude() {
            return 30000;
        }
    }

    StandIn standIn;
    ActivityController<PSCProjectFolderActivity> player;
    /**
     * The open player's script manager, through which every helper looks units up by name.
     */
    ScriptManager units;
    /**
     * send() takes sensors from this manager; the shadow beside it registers them and dispatches
     * events to whatever listeners the detectors hold.
     */
    final SensorManager sensorManager = RuntimeEnvironment.getApplication().getSystemService(SensorManager.class);
    final ShadowSensorManager sensors = shadowOf(sensorManager);
    final ShadowLocationManager locations = shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class));
    /**
     * Holds the active network info and the callbacks the app registers, which the network test
     * fires by hand.
     */
    final ShadowConnectivityManager network = shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class));
    final BluetoothAdapter adapter = RuntimeEnvironment.getApplication().getSystemService(BluetoothManager.class).getAdapter();

    @Before
    public void devices() throws Exception {
        standIn = new StandIn();
        // Robolectric grants no permission by itself; these cover the microphone, location and
        // Bluetooth detectors.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.BLUETOOTH,
                Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.BLUETOOTH_SCAN,
                Manifest.permission.BLUETOOTH_ADVERTISE, Manifest.permission.BLUETOOTH_CONNECT);
        // getDefaultSensor in send() finds only sensors added here, so every type the tests feed
        // must be in this list.
        for (int type : new int[] {Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_MAGNETIC_FIELD, Sensor.TYPE_GYROSCOPE, Sensor.TYPE_GRAVITY}) {
            sensors.addSensor(ShadowSensor.newInstance(type));
        }
        // A connected Wi-Fi network, so the network stream's first state is up.
        network.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(adapter).setState(BluetoothAdapter.STATE_ON);
        shadowOf(adapter).setIsMultipleAdvertisementSupported(true);
        // The calculator is static on Beacon, so it is set for every test; ranged distances in the
        // beacon test come from it.
        Beacon.setDistanceCalculator(new CurveFittedDistanceCalculator(0.42093, 6.9476, 0.54992));
    }

    @After
    public void stop() {
        standIn.stop(player);
    }

    /**
     * The "link" unit being ready is taken as the sign that the publication's units are in place.
     */
    void open() throws Exception {
        player = StandIn.openPlayer(StandIn.startSignedIn("maker@example.com", "maker-pass"), "Sensors", "pub-2003");
        units = player.get().session.scriptManager;
        StandIn.await("units", () -> units.proxyFor("link") != null && units.proxyFor("link").isReady());
    }

    /**
     * Compares with ==, so the alpha must be exactly the float passed.
     */
    void lit(String lamp, float alpha) throws InterruptedException {
        StandIn.await(lamp + " at " + alpha, () -> ((View) units.proxyFor(lamp)).getAlpha() == alpha);
    }

    /**
     * A property never synced reads as NaN. JUnit's float assertEquals counts NaN equal to NaN,
     * which is how tests check a value is absent.
     */
    float value(String track, String property) {
        Float value = ((MarkerTrack) units.proxyFor(track)).getSyncable().values.get(property);
        return value == null ? Float.NaN : value;
    }

    /**
     * Timestamps are in nanoseconds, as SensorEvent's are.
     */
    void send(int type, long time, float... values) {
        Sensor sensor = sensorManager.getDefaultSensor(type);
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor).setValues(values).setTimestamp(time).build(), sensor);
    }

    /** One second turning at the given rate (rad/s) about the device's axes, from the given second on. */
    void turn(long second, float x, float y, float z) {
        // Rate from this second, then zero a second later, so the angle equals the rate: π/2 rad/s
        // for 1 s is a quarter turn.
        send(Sensor.TYPE_GYROSCOPE, second * 1_000_000_000L, x, y, z);
        send(Sensor.TYPE_GYROSCOPE, (second + 1) * 1_000_000_000L, 0, 0, 0);
    }

    /**
     * Advancing a second before stamping gives each fix a later time and elapsed realtime than the
     * last; the final idle lets listeners run.
     */
    void at(double lat, double lng) {
        Location l = new Location(LocationManager.GPS_PROVIDER);
        l.setLatitude(lat);
        l.setLongitude(lng);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        l.setTime(System.currentTimeMillis());
        l.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        locations.simulateLocation(l);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Every beacon has the same namespace in id1 and only the instance in id2 varies. Equal
     * txPower and rssi keep the signal part the same across reports.
     */
    static Beacon eddystone(String instance) {
        return new Beacon.Builder().setId1("0x00112233445566778899").setId2("0x" + instance)
                .setServiceUuid(0xfeaa).setBeaconTypeCode(0).setTxPower(-59).setRssi(-59).build();
    }

    @Test
    public void motionTracksFollowTheirDetectors() throws Exception {
        open();
        // lying flat facing north, then a quarter turn about the vertical axis
        send(Sensor.TYPE_MAGNETIC_FIELD, 1, 20, 0, -40);
        send(Sensor.TYPE_ACCELEROMETER, 1, 0, 0, 9.81f);
        // A zero-rate event at 1 s gives the gyroscope's integration its start time before the
        // turn from second 2.
        send(Sensor.TYPE_GYROSCOPE, 1_000_000_000L, 0, 0, 0);
        assertEquals(50f, value("compass", "magnetic"), 0.5f);
        turn(2, 0, 0, (float) (Math.PI / 2));
        assertEquals(25f, value("compass", "magnetic"), 0.5f);
        lit("lamp-compass", 0.5f);

        // pitch 30 degrees on the -5..60 scale crosses the marker at 20; sFlags 1 follows only that axis
        turn(4, 0, (float) Math.toRadians(30), 0);
        // 53.8 is 30 degrees placed on the -5..60 range as a percentage: (30 + 5) / 65 × 100.
        assertEquals(53.8f, value("tilt", "y"), 0.1f);
        // Only the y axis is followed, so x is never synced and reads NaN.
        assertEquals(Float.NaN, value("tilt", "x"), 0f);
        lit("lamp-tilt", 0.5f);

        // two shakes of 2 g reach the marker; the script's answer stops the detector
        send(Sensor.TYPE_ACCELEROMETER, 2, 0, 0, 2 * 9.80665f);
        assertEquals(3f, value("shake", "time"), 0f);
        send(Sensor.TYPE_ACCELEROMETER, 3, 0, 0, 2 * 9.80665f);
        lit("lamp-shake", 0.5f);
        // Captured once the lamp shows the script answered; a third shake must leave it unchanged
        // because the detector is stopped.
        float time = value("shake", "time");
        send(Sensor.TYPE_ACCELEROMETER, 4, 0, 0, 2 * 9.80665f);
        assertEquals(time, value("shake", "time"), 0f);

        // blowing into the microphone runs the timer past its marker
        lit("lamp-blow", 0.5f);
        // The Blowing shadow's fixed amplitude is what runs this timer.
        assertTrue(value("blow", "time") > 0);
    }

    @Test
    public void upsideDownTheAccelerometerKeepsToTheScreensAxes() throws Exception {
        // Set before open(), so the detector starts with the display already upside down.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_180);
        open();
        ((RotationSensorListener) units.proxyFor("accelerometerDetector")).codeMap.put("tilt", new ArrayList<>());
        // upright a reading is negated on both axes; turned half round the screen's axes are the device's reversed
        send(Sensor.TYPE_ACCELEROMETER, 1, 1, 2, 9.5f);
        TiltSensor tilt = (TiltSensor) units.proxyFor("tilt");
        // Reading (1, 2) ends as offsets (0.1, 0.2): a tenth of each axis, with the two sign
        // reversals cancelling.
        assertEquals(0.1f, tilt.offsetX, 1e-6f);
        assertEquals(0.2f, tilt.offsetY, 1e-6f);
    }

    @Test
    public void aFenceWithOnlyAnExitFiresOnLeavingIt() {
        // No player here: Scripts records each script the fence sends instead of running it.
        Scripts scripts = new Scripts();
        GeofenceSensor fence = new GeofenceSensor(scripts.activity);
        fence.createChildProxy(scripts, "geo", Map.of());
        // One fence of radius 100, marker "away", that fires on exit only.
        fence.restoreData2(Map.of("away", Map.of("data", Map.of("lat", 48.8584, "lng", 2.2945, "radius", 100, "exit", true))));
        // The first two fixes lie about 10–15 m from the centre, inside the radius. The third is
        // over a kilometre away, so only the move to it crosses the boundary, outward, giving
        // exactly one event.
        for (double[] at : new double[][] {{48.8585, 2.2946}, {48.8586, 2.2945}, {48.87, 2.30}}) {
            Location l = new Location(LocationManager.GPS_PROVIDER);
            l.setLatitude(at[0]);
            l.setLongitude(at[1]);
            fence.onLocationUpdate(l);
        }
        // Clears the publication the Scripts constructor marked displayed on the shared manager.
        Scripts.close();
        assertEquals(List.of("window.core.triggerEvent('geo', 'MARKER', ['away'])"), scripts.sent);
    }

    @Test
    public void locationNetworkBeaconsAndBleReachTheScript() throws Exception {
        // Enabled before open() so the geo unit starts with location on; the last test switches it
        // off to reach the error marker.
        locations.setLocationEnabled(true);
        open();
        // walking into the fence fires its marker; the script's answer stops the updates
        at(48.87, 2.30);
        at(48.8585, 2.2946);
        lit("lamp-geo", 0.5f);
        // The script's answer stopped the updates, so this fix is ignored and the coordinate stays
        // at the one that fired.
        at(48.8586, 2.2945);
        assertEquals(48.8585, (Double) ((Map) units.getProperty("geo", "coordinate")).get("lat"), 1e-9);

        // the network stream's first state is up, then the network is lost
        lit("lamp-page", 0.5f);
        // The callback exists only once the app has registered it.
        StandIn.await("network callback", () -> !network.getNetworkCallbacks().isEmpty());
        // Switched too, so anything that re-reads connectivity after onLost also sees the network
        // down.
        network.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
        for (ConnectivityManager.NetworkCallback callback : network.getNetworkCallbacks()) {
            callback.onLost(ShadowNetwork.newInstance(1));
        }
        lit("lamp-page", 0.2f);

        // ranging has started; of the beacons AltBeacon reports, only the configured one drives its track
        EddystoneScanner scanner = (EddystoneScanner) units.proxyFor("beaconDetector");
        // Ranging on the detector's filter region must already run before readings are fed in.
        assertTrue(scanner.beaconManager.getRangedRegions().contains(scanner.scanFilter));
        Region region = scanner.scanFilter;
        // A beacon whose instance is not configured leaves the door track unsynced.
        scanner.didRangeBeaconsInRegion(new ArrayList<>(Arrays.asList(eddystone("000000000001"))), region);
        assertEquals(Float.NaN, value("door", "accuracy"), 0f);
        scanner.didRangeBeaconsInRegion(new ArrayList<>(Arrays.asList(eddystone("aabbccddeeff"))), region);
        lit("lamp-closest", 0.5f);
        lit("lamp-door", 0.5f);
        // The door track's accuracy is ten times the distance the range sensor holds.
        assertEquals(10 * ((app.sensors.BeaconRangeSensor) units.proxyFor("door")).distance, value("door", "accuracy"), 0.5);

        // BLE peripheral: the adapter is on; a central connects, writes a number, a battery level, then text,
        // and the script answers the text's marker with data
        lit("lamp-link", 0.5f);
        BleDetector ble = (BleDetector) units.proxyFor("bleDetector");
        BluetoothDevice central = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(ble.gattServer).notifyConnection(central);
        lit("lamp-paired", 0.5f);
        BluetoothGattCharacteristic data = ble.gattServer.getService(BleDetector.dataServiceUuid).getCharacteristic(UUID.fromString(CHAR));
        // The text bytes "12.5" are parsed into the number 12.5 on the link track.
        shadowOf(ble.gattServer).notifyOnCharacteristicWriteRequest(central, 1, data, false, false, 0, "12.5".getBytes());
        assertEquals(12.5f, value("link", CHAR), 0f);
        BluetoothGattCharacteristic level = ble.gattServer.getService(UUID.fromString("0000180f-0000-1000-8000-00805f9b34fb")).getCharacteristic(UUID.fromString(LEVEL));
        // A single raw byte, read as the number 42 rather than as text.
        shadowOf(ble.gattServer).notifyOnCharacteristicWriteRequest(central, 2, level, false, false, 0, new byte[] {42});
        assertEquals(42f, value("level", LEVEL), 0f);
        // Text that is not a number fires the link marker; the script's answer is written back as
        // the single byte 0x2a.
        shadowOf(ble.gattServer).notifyOnCharacteristicWriteRequest(central, 3, data, false, false, 0, "hi".getBytes());
        lit("lamp-link", 0.2f);
        StandIn.await("the script's data to the central", () -> Arrays.equals(new byte[] {0x2a}, data.getValue()));

        // BLE central: a scanned peripheral is connected and subscribed to; the script answers the pairing with an event,
        // and the marker of the text it notifies in chunks with data
        BluetoothDevice peripheral = adapter.getRemoteDevice("00:11:22:33:44:66");
        // The detector's first scan callback gets a result for the peripheral. It answers by
        // connecting and keeps the gatt in connectedGatts by device.
        shadowOf(ble.leScanner).getScanCallbacks().iterator().next()
                .onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, new ScanResult(peripheral, null, -50, 0));
        BluetoothGatt gatt = ble.connectedGatts.get(peripheral);
        BluetoothGattService service = new BluetoothGattService(BleDetector.dataServiceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic remote = new BluetoothGattCharacteristic(UUID.fromString(CHAR),
                BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE, BluetoothGattCharacteristic.PERMISSION_WRITE);
        // The client characteristic configuration descriptor, whose write is acknowledged below by
        // hand.
        remote.addDescriptor(new BluetoothGattDescriptor(UUID.fromString("00002902-0000-1000-8000-00805f9b34fb"), BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(remote);
        // Services discovered on the gatt come from what is added here; allowing notification lets
        // subscribing to remote succeed on the shadow.
        shadowOf(gatt).addDiscoverableService(service);
        shadowOf(gatt).allowCharacteristicNotification(remote);
        BluetoothGattCallback callback = shadowOf(gatt).getGattCallback();
        callback.onConnectionStateChange(gatt, BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        // Robolectric's gatt calls back before each write returns; a device calls back after, as told here
        callback.onDescriptorWrite(gatt, remote.getDescriptors().get(0), BluetoothGatt.GATT_SUCCESS);
        StandIn.await("the script's event to the peripheral", () -> shadowOf(gatt).getLatestWrittenBytes() != null
                && new String(shadowOf(gatt).getLatestWrittenBytes()).contains("paired"));
        // Acknowledges the write of the paired event, so the next writes to the peripheral can go
        // out.
        callback.onCharacteristicWrite(gatt, remote, BluetoothGatt.GATT_SUCCESS);
        // The text arrives in chunks, the last being "EOM"; the script's data answer is then
        // awaited as byte 0x2a.
        for (String chunk : new String[] {"hel", "lo", "EOM"}) {
            remote.setValue(chunk);
            callback.onCharacteristicChanged(gatt, remote);
        }
        StandIn.await("the script's data to the peripheral", () -> Arrays.equals(new byte[] {0x2a}, shadowOf(gatt).getLatestWrittenBytes()));
    }

    @Test
    public void locationSwitchedOffFiresTheErrorMarker() throws Exception {
        // Switched off before open(), so the geo unit's start fires the error marker and no
        // coordinate is synced.
        locations.setLocationEnabled(false);
        open();
        lit("lamp-geo", 0.2f);
        assertNull(units.getProperty("geo", "coordinate"));
    }
}
