// Stand-in for the Smart-Location library's SmartLocation entry point (not served). A control keeps
// one provider per Context, so a later control for the same Context reaches the running provider.
package location;

import android.content.Context;

import java.util.WeakHashMap;

import provider.LocationProvider;

public final class LocationClient {
    public final Context context;

    private LocationClient(Context context) {
        this.context = context;
    }

    public static LocationClient with(Context context) {
        return new LocationClient(context);
    }

    public static final class LocationControl {
        private static final WeakHashMap<Context, LocationProvider> PROVIDERS = new WeakHashMap<>();

        public final LocationProvider provider;

        public LocationControl(LocationClient client, LocationProvider provider) {
            synchronized (PROVIDERS) {
                LocationProvider current = PROVIDERS.get(client.context);
                if (current == null) {
                    PROVIDERS.put(client.context, provider);
                    current = provider;
                }
                this.provider = current;
            }
        }
    }
}
