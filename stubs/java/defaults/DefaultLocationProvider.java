// Stand-in for the Smart-Location library's default provider (not served): location updates from
// the platform LocationManager, on the GPS and network providers that are present.
package defaults;

import android.annotation.SuppressLint;
import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import location.LocationUpdateListener;
import params.LocationParams;
import provider.LocationProvider;

public final class DefaultLocationProvider implements LocationProvider, LocationListener {
    private final LocationManager locationManager;
    private LocationUpdateListener listener;
    private boolean singleUpdate;

    public DefaultLocationProvider(Context context) {
        locationManager = (LocationManager) context.getApplicationContext().getSystemService(Context.LOCATION_SERVICE);
    }

    @SuppressLint("MissingPermission")
    @Override
    public void start(LocationUpdateListener listener, LocationParams params, boolean singleUpdate) {
        this.listener = listener;
        this.singleUpdate = singleUpdate;
        if (locationManager == null) {
            return;
        }
        for (String name : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (locationManager.getAllProviders().contains(name)) {
                locationManager.requestLocationUpdates(name, params.interval, params.distance, this, Looper.getMainLooper());
            }
        }
    }

    @Override
    public void stop() {
        if (locationManager != null) {
            locationManager.removeUpdates(this);
        }
        listener = null;
    }

    @Override
    public void onLocationChanged(Location location) {
        LocationUpdateListener current = listener;
        if (singleUpdate) {
            stop();
        }
        if (current != null) {
            current.onLocationUpdated(location);
        }
    }
}
