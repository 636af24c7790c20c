/*
 * Tracks device location for script views. startListening checks the fine and coarse location
 * permissions and asks for them through Dexter when either is missing. Once they are granted, it
 * starts updates from a LocationProvider and registers a receiver for provider and airplane-mode
 * broadcasts. Each fix goes to every ready LocationCallback proxy found through codeMap. When
 * location is unavailable or permission is denied, those proxies get onProviderChanged instead.
 * stopListening stops the provider and unregisters the receiver, and every path shares the
 * inherited listening flag and codeMap.
 */
package app.feature;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import androidx.core.content.ContextCompat;

import com.karumi.dexter.Dexter;
import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;

import com.dratazo.sdk.core.ui.manager.ScriptManager;

import defaults.DefaultLocationProvider;
import location.LocationClient;
import location.LocationUpdateListener;
import params.LocationParams;
import provider.LocationProvider;
import ui.model.ViewProxy;
import state.LocationState;
import app.util.ActivityUtils;

import java.util.List;
import java.util.Map;

public final class LocationFeature extends BaseSensorListener {

    /**
     * Last state seen by the receiver. It starts true, so the first broadcast that finds location
     * off sends a notification.
     */
    public boolean locationWasOn = true;
    /**
     * One receiver instance, so stopListening unregisters the same object that
     * registerLocationReceiver registered.
     */
    public final LocationReceiver locationReceiver = new LocationReceiver();

    public LocationFeature(Context context) {
        super(context);
    }

    @Override
    public final void setCodeMap(Map codeMap) {
        // If codeMap is replaced while listening and location is already off, the new set of views
        // is told at once rather than at the next broadcast.
        this.codeMap = codeMap;
        if (listening && !isLocationEnabled()) {
            notifyProviderChanged();
        }
    }

    @Override
    public final void startListening() {
        listening = true;
        // Both permissions must be granted. If either is missing, the pair is requested together.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            startLocationUpdates();
            registerLocationReceiver();
        } else {
            // The request runs against the top activity, and onSameThread delivers the result on
            // the calling thread.
            Dexter.withActivity(ActivityUtils.getTopActivity())
                    .withPermissions(
                            Manifest.permission.ACCESS_FINE_LOCATION,
                            Manifest.permission.ACCESS_COARSE_LOCATION)
                    .withListener(new MultiplePermissionsListener() {
                        @Override
                        public final void onPermissionsChecked(MultiplePermissionsReport report) {
                            if (report.areAllPermissionsGranted()) {
                                startLocationUpdates();
                                registerLocationReceiver();
                            } else {
                                // Denial of any requested permission reaches views as a provider
                                // change, the same signal used when location is off.
                                notifyProviderChanged();
                            }
                        }

                        @Override
                        public final void onPermissionRationaleShouldBeShown(List<PermissionRequest> list, PermissionToken token) {
                            // Continues the request without showing any rationale.
                            token.continuePermissionRequest();
                        }
                    }).onSameThread().check();
        }
    }

    @Override
    public final void stopListening() {
        listening = false;
        LocationClient locationClient = LocationClient.with(getContext());
        DefaultLocationProvider defaultProvider = new DefaultLocationProvider(locationClient.context);
        // Builds a LocationControl from the shared client and stops its provider.
        // startLocationUpdates obtains its provider the same way.
        new LocationClient.LocationControl(locationClient, defaultProvider).provider.stop();
        // unregisterReceiver throws IllegalArgumentException for a receiver that was never
        // registered, for example after permissions were denied. Swallowing it lets stop run in
        // any state.
        try {
            getContext().unregisterReceiver(locationReceiver);
        } catch (IllegalArgumentException e) {
            // Not registered; nothing to release.
        }
    }

    public final boolean isLocationEnabled() {
        LocationClient locationClient = LocationClient.with(getContext());
        DefaultLocationProvider defaultProvider = new DefaultLocationProvider(locationClient.context);
        new LocationClient.LocationControl(locationClient, defaultProvider);
        Context clientContext = locationClient.context;
        // Lazily creates the shared LocationState with the application context, so later calls
        // reuse the same instance.
        if (LocationState.instance == null) {
            LocationState.instance = new LocationState(clientContext.getApplicationContext());
        }
        LocationState locationState = LocationState.instance;
        boolean locationEnabled = false;
        int locationMode = 0;
        try {
            // LOCATION_MODE_OFF is 0, so when the setting is missing the initial 0 counts as off.
            locationMode = Settings.Secure.getInt(locationState.context.getContentResolver(), Settings.Secure.LOCATION_MODE);
        } catch (Settings.SettingNotFoundException e) {
            // A missing setting leaves the mode off.
        }
        boolean locationModeOn = locationMode != Settings.Secure.LOCATION_MODE_OFF;
        if (locationModeOn) {
            try {
                // Location counts as enabled only if the mode is not off and airplane mode reads
                // 0. Example: high-accuracy mode with airplane mode 1 gives false.
                if (Settings.Global.getInt(getContext().getContentResolver(), Settings.Global.AIRPLANE_MODE_ON, 0) == 0) {
                    locationEnabled = true;
                }
            } catch (Exception e) {
                // If reading airplane mode fails, the result falls back to the mode check alone,
                // which is true on this path.
                e.printStackTrace();
                return locationModeOn;
            }
        }
        return locationEnabled;
    }

    /**
     * Resolves each codeMap key through the ScriptManager and calls only proxies that are ready
     * and implement LocationCallback. The update listener below uses the same loop.
     */
    public final void notifyProviderChanged() {
        for (String nativeUid : codeMap.keySet()) {
            ViewProxy viewProxy = ((ScriptManager) manager).proxyFor(nativeUid);
            if (viewProxy instanceof LocationCallback && viewProxy.isReady()) {
                ((LocationCallback) viewProxy).onProviderChanged();
            }
        }
    }

    public final void startLocationUpdates() {
        // Views are warned up front that location is off, yet updates are still started.
        if (!isLocationEnabled()) {
            notifyProviderChanged();
        }
        LocationClient locationClient = LocationClient.with(getContext());
        DefaultLocationProvider defaultProvider = new DefaultLocationProvider(getContext());
        LocationClient.LocationControl locationControl = new LocationClient.LocationControl(locationClient, defaultProvider);
        LocationParams params = LocationParams.DEFAULT;
        LocationUpdateListener listener = new LocationUpdateListener() {
            @Override
            public final void onLocationUpdated(Location location) {
                for (String nativeUid : codeMap.keySet()) {
                    ViewProxy viewProxy = ((ScriptManager) manager).proxyFor(nativeUid);
                    if (viewProxy instanceof LocationCallback && viewProxy.isReady()) {
                        ((LocationCallback) viewProxy).onLocationUpdate(location);
                    }
                }
            }
        };
        LocationProvider provider = locationControl.provider;
        if (provider == null) {
            throw new RuntimeException("A provider must be initialized");
        }
        provider.start(listener, params, false);
    }

    public final void registerLocationReceiver() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
        // Airplane-mode broadcasts are included because isLocationEnabled treats airplane mode as
        // disabling location.
        intentFilter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        getContext().registerReceiver(locationReceiver, intentFilter);
    }

    private final class LocationReceiver extends BroadcastReceiver {
        @Override
        public final void onReceive(Context context, Intent intent) {
            // Only an on-to-off change notifies. Example: on then off notifies once; a second off
            // broadcast sees locationWasOn false and stays silent; off then on sends nothing.
            boolean isLocationOn = isLocationEnabled();
            if (!isLocationOn && locationWasOn) {
                notifyProviderChanged();
            }
            locationWasOn = isLocationOn;
        }
    }
}
