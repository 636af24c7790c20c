// Stand-in for the Smart-Location library's LocationProvider (not served).
package provider;

import location.LocationUpdateListener;
import params.LocationParams;

public interface LocationProvider {
    void start(LocationUpdateListener listener, LocationParams params, boolean singleUpdate);

    void stop();
}
