// Stand-in for the Smart-Location library's OnLocationUpdatedListener (not served): receives each fix.
package location;

import android.location.Location;

public interface LocationUpdateListener {
    void onLocationUpdated(Location location);
}
