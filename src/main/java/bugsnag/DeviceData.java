package bugsnag;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.UUID;

/**
 * Device facts sent with reports. The id is generated once per install and kept in preferences.
 */
public final class DeviceData {
    public final String id;

    public DeviceData(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("com.bugsnag.android", Context.MODE_PRIVATE);
        String stored = prefs.getString("install.iud", null);
        if (stored == null) {
            stored = UUID.randomUUID().toString();
            prefs.edit().putString("install.iud", stored).apply();
        }
        this.id = stored;
    }
}
