// Stand-in for the Smart-Location library's LocationState (not served): the shared context used to
// read the device's location settings.
package state;

import android.content.Context;

public final class LocationState {
    public static LocationState instance;

    public final Context context;

    public LocationState(Context context) {
        this.context = context;
    }
}
