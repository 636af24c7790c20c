package app.feature;

import android.location.Location;

/**
 * A location listener, providing location data and provider changes.
 */
public interface LocationCallback {
    void onLocationUpdate(Location location);
    /**
     * Carries no arguments; the new provider state is not passed along.
     */
    void onProviderChanged();
}
