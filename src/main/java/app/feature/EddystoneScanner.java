/*
 * Ranges Eddystone beacons through AltBeacon and passes the readings to EddystoneListener modules.
 * startListening creates the BeaconManager once with an Eddystone parser, then binds this
 * consumer. If the bind already reports bound, it requests permissions; onBeaconServiceConnect
 * requests them as well. Ranging with resultListener begins only when every permission is granted.
 * Each ranging result is sorted by distance. Beacons whose identifiers match a ready module drive
 * that module's codes: 144 reads isEnabled and 263 forwards the distance. stopListening stops
 * ranging and unbinds.
 */
package app.feature;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.RemoteException;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import com.dratazo.sdk.core.ui.manager.ScriptManager;

import org.altbeacon.beacon.Beacon;
import org.altbeacon.beacon.BeaconConsumer;
import org.altbeacon.beacon.BeaconManager;
import org.altbeacon.beacon.BeaconParser;
import org.altbeacon.beacon.Identifier;
import org.altbeacon.beacon.RangeNotifier;
import org.altbeacon.beacon.Region;
import org.altbeacon.beacon.service.RunningAverageRssiFilter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import app.util.ActivityUtils;
import ui.model.ViewProxy;

public final class EddystoneScanner extends BaseSensorListener implements BeaconConsumer, RangeNotifier {
    public BeaconManager beaconManager = null;
    /**
     * Null identifiers make this region match any beacon; the same region object is used to start
     * and to stop ranging.
     */
    public Region scanFilter = new Region("scanFilter", null, null, null);
    /**
     * Handed on when ranging starts; defaults to this scanner so didRangeBeaconsInRegion receives results.
     */
    public RangeNotifier resultListener = this;

    public EddystoneScanner(Context context) {
        super(context);
    }

    @Override
    public void onBeaconServiceConnect() {
        // Both this callback and startListening can call requestPermissions, so one start may run
        // the permission check twice.
        if (this.beaconManager != null) {
            requestPermissions();
        }
    }

    @Override
    public boolean bindService(Intent intent, ServiceConnection serviceConnection, int flags) {
        // The flags argument is ignored; BIND_AUTO_CREATE is always passed.
        return getContext().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void unbindService(ServiceConnection serviceConnection) {
        getContext().unbindService(serviceConnection);
    }

    @Override
    public Context getApplicationContext() {
        return getContext().getApplicationContext();
    }

    @Override
    public void startListening() {
        super.startListening();

        boolean requestPermission = false;

        // The manager, the parser and the RSSI expiry are set up only on the first start; later
        // starts only bind again.
        if (beaconManager == null) {
            beaconManager = BeaconManager.getInstanceForApplication(getContext());
            // parse Eddystone frames
            List<BeaconParser> parsers = beaconManager.getBeaconParsers();
            BeaconParser parser = new BeaconParser();
            // The two i ranges give a 10-byte and a 6-byte identifier, matched in
            // didRangeBeaconsInRegion against namespace and instance.
            parser.setBeaconLayout("s:0-1=feaa,m:2-2=00,p:3-3:-41,i:4-13,i:14-19");
            parsers.add(parser);

            // Running-average RSSI samples expire after 5000 ms, which bounds how far back the
            // distance estimate looks.
            RunningAverageRssiFilter.setSampleExpirationMilliseconds(5000L);
        }

        if (beaconManager != null) {
            beaconManager.bind(this);

            // if there are no callbacks, then we don't want to scan
            requestPermission = beaconManager.isBound(this);

            // If isBound is still false right after bind, permissions are requested later from
            // onBeaconServiceConnect instead.
            if (requestPermission) {
                requestPermissions();
            }
        }
    }

    @Override
    public void stopListening() {
        super.stopListening();

        if (beaconManager != null) {
            // Ranging is stopped before unbinding; a RemoteException is only printed, and
            // beaconManager is kept for the next start.
            try {
                beaconManager.stopRangingBeaconsInRegion(scanFilter);
                beaconManager.unbind(this);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Requests the location and Bluetooth permissions and starts ranging once all of them are granted.
     */
    public void requestPermissions() {
        List<String> permissionsList = new ArrayList<>();

        permissionsList.add(Manifest.permission.ACCESS_FINE_LOCATION);
        permissionsList.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        permissionsList.add(Manifest.permission.BLUETOOTH_ADMIN);
        permissionsList.add(Manifest.permission.BLUETOOTH);
        // BLUETOOTH_SCAN exists only from API 31, so it is added to the request only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            permissionsList.add(Manifest.permission.BLUETOOTH_SCAN);
        }

        Dexter.withActivity(ActivityUtils.getTopActivity())
            .withPermissions(permissionsList)
            .withListener(new MultiplePermissionsListener() {
                @Override
                public void onPermissionsChecked(MultiplePermissionsReport report) {
                    // Ranging starts only when all listed permissions are granted; a partial grant
                    // leaves scanning off and nothing retries.
                    if (report.areAllPermissionsGranted()) {
                        try {
                            beaconManager.startRangingBeaconsInRegion(scanFilter);
                            beaconManager.addRangeNotifier(resultListener);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                    token.continuePermissionRequest();
                }
            }).onSameThread()
            .check();
    }


    @Override
    public void didRangeBeaconsInRegion(Collection<Beacon> collection, Region region) {
        // Sorts in place in ascending distance order, so earlier beacons see code 144 first; a
        // collection that is not a List throws ClassCastException.
        Collections.sort((List) collection, new DistanceComparator());
        // Once a code-144 listener reports enabled, code 144 is skipped for every later match in
        // this callback; the flag resets with each ranging result.
        boolean eddystoneTriggered = false;

        for (Beacon beacon : collection) {
            // 65194 is 0xfeaa, the same value the parser layout matches; the type code must also be 0.
            if (beacon.getServiceUuid() == 65194 && beacon.getBeaconTypeCode() == 0) {
                // Identifiers 0 and 1 are the 10-byte and 6-byte values set by the parser layout's
                // two i ranges.
                Identifier constantMSB  = beacon.getIdentifiers().get(0);
                Identifier constantLSB  = beacon.getIdentifiers().get(1);

                for (String key : codeMap.keySet()) {
                    ViewProxy module = ((ScriptManager) manager).proxyFor(key);
                    if (module != null && module instanceof EddystoneListener && module.isReady()) {

                        EddystoneListener listener = (EddystoneListener) module;

                        try {
                            // Namespace and instance must be hex strings without the 0x prefix. An
                            // IllegalArgumentException raised here is printed and the loop moves
                            // on to the next module.
                            if (
                                listener.getNamespace() != null &&
                                        listener.getInstance() != null &&
                                        Identifier.parse("0x" + listener.getNamespace()).compareTo(constantMSB) == 0 &&
                                        Identifier.parse("0x" + listener.getInstance()).compareTo(constantLSB) == 0
                            ) {
                                ArrayList<Number> codes = codeMap.get(key);

                                // For example, codes [144, 263] call isEnabled and then
                                // setDistance; once the trigger is set, 144 matches neither
                                // branch.
                                for (Number code : codes) {
                                    if (!eddystoneTriggered && code.intValue() == 144) {
                                        beacon.getDistance();
                                        eddystoneTriggered = listener.isEnabled();
                                    } else if (code.intValue() == 263) {
                                        listener.setDistance(beacon.getDistance());
                                    }
                                }
                            }
                        } catch (IllegalArgumentException ie) {
                            ie.printStackTrace();
                        }
                    }
                }
            }
        }
    }
}
