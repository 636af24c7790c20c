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

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import app.util.ActivityUtils;
import ui.model.ViewProxy;

/**
 * Dispatches ranging results to ready EddystoneListener modules whose namespace and instance match
 * a beacon.
 */
public final class EddystoneScanner extends BaseSensorListener implements vh.d_2, vh.k_2 {
    public vh.f_2 beaconManager = null;
    public vh.l_2 scanFilter = new vh.l_2();
    /**
     * Handed on when ranging starts; defaults to this scanner so D receives results.
     */
    public vh.k_2 resultListener = this;

    public EddystoneScanner(Context context) {
        super(context);
    }

    @Override
    public void q() {
        if (this.beaconManager != null) {
            requestPermissions();
        }
    }

    public boolean bindService2(Intent intent, ServiceConnection serviceConnection) {
        return getContext().bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    public void unbindService2(ServiceConnection serviceConnection) {
        getContext().unbindService(serviceConnection);
    }

    public Context getAppContext() {
        return getContext().getApplicationContext();
    }

    @Override
    public void startListening() {
        super.startListening();

        boolean requestPermission = false;

        if (beaconManager == null) {
            // Manager, parser and static value are set up only once; later starts reuse them, so
            // the parser is never added twice.
            beaconManager = vh.f_2.e(getContext());
            // parse Eddystone frames
            ai.a_2 parsers = beaconManager.g;
            vh.g_2 parser = new vh.g_2();
            // The two i ranges give a 10-byte and a 6-byte identifier, matched in D against
            // namespace and instance.
            parser.i("s:0-1=feaa,m:2-2=00,p:3-3:-41,i:4-13,i:14-19");
            parsers.add(parser);

            // This is a static field, shared by every scanner instance.
            yh.i_2.b = 5000L;
        }

        if (beaconManager != null) {
            beaconManager.c(this);

            // if there are no callbacks, then we don't want to scan
            synchronized(beaconManager.b) {
                if (beaconManager.b.get(this) != null
                        && (
                        beaconManager.k
                                || beaconManager.c != null)
                ) {
                    requestPermission = true;
                }
            }

            // Permissions are requested outside the lock, so the Dexter check never runs while
            // holding it.
            if (requestPermission) {
                requestPermissions();
            }
        }
    }

    @Override
    public void stopListening() {
        super.stopListening();

        if (beaconManager != null) {
            // A RemoteException is printed and ignored, so stopListening still completes.
            try {
                beaconManager.l(scanFilter);
                beaconManager.n(this);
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
        // BLUETOOTH_SCAN exists only from Android 12 (API 31), so older versions leave it out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            permissionsList.add(Manifest.permission.BLUETOOTH_SCAN);
        }

        Dexter.withActivity(ActivityUtils.getTopActivity())
            .withPermissions(permissionsList)
            .withListener(new MultiplePermissionsListener() {
                @Override
                public void onPermissionsChecked(MultiplePermissionsReport report) {
                    // Ranging starts only when every listed permission is granted; a partial grant
                    // does nothing.
                    if (report.areAllPermissionsGranted()) {
                        try {
                            beaconManager.k(scanFilter);
                            beaconManager.i(resultListener);
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
                    // The request continues without showing any rationale.
                    token.continuePermissionRequest();
                }
            }).onSameThread()
            .check();
    }


    @Override
    public void D(Collection collection) {
        // Sorts in place in ascending a() order, so earlier beacons see code 144 first; a
        // collection that is not a List throws ClassCastException.
        Collections.sort((List) collection, new DistanceComparator());
        boolean eddystoneTriggered = false;

        for (vh.c_2 beacon : (Collection<vh.c_2>) collection) {
            // 65194 is 0xfeaa, the same value the parser layout matches; r must also be 0.
            if (beacon.t == 65194 && beacon.r == 0) {
                vh.h_2 constantMSB  = (vh.h_2) beacon.h.get(0);
                vh.h_2 constantLSB  = (vh.h_2) beacon.h.get(1);

                for (String key : codeMap.keySet()) {
                    ViewProxy module = ((ScriptManager) manager).getModule(key);
                    if (module != null && module instanceof EddystoneListener && module.isReady()) {

                        EddystoneListener listener = (EddystoneListener) module;

                        try {
                            // An IllegalArgumentException from building or comparing identifiers
                            // is printed and skips only this listener.
                            if (
                                listener.getNamespace() != null &&
                                        listener.getInstance() != null &&
                                        vh.h_2.h("0x" + listener.getNamespace()).compareTo(constantMSB) == 0 &&
                                        vh.h_2.h("0x" + listener.getInstance()).compareTo(constantLSB) == 0
                            ) {
                                ArrayList<Number> codes = codeMap.get(key);

                                for (Number code : codes) {
                                    // Code 144 fires at most once per batch across all beacons and
                                    // listeners; a disabled listener leaves it armed for the next
                                    // match.
                                    if (!eddystoneTriggered && code.intValue() == 144) {
                                        beacon.a();
                                        eddystoneTriggered = listener.isEnabled();
                                    } else if (code.intValue() == 263) {
                                        listener.setDistance(beacon.a());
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
