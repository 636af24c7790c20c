/*
 * Bridges a BLE detector service to script events and back. The detector reports through
 * notifyValue, where the type picks one of four paths: a synced value update, a MARKER event
 * looked up by characteristic UUID, an online/offline event, or a pairing event. applySyncValue
 * works in the other direction: it marks the syncable dirty and sends a value to the detector when
 * the message parses as a UUID. restoreData2 maps each entry's normalised uid string to its marker
 * key. getBleDetector fetches the detector from the script manager on first use.
 */
package app.sensors;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import app.config.AppGlobals;

import ble.BleDetector;
import ble.BleServiceListener;

import com.dratazo.sdk.core.ui.manager.ScriptManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public final class BleBeaconSensor
        extends MarkerTrack
        implements BleServiceListener {

    /**
     * Returned as the service UUID by getServiceUuid.
     */
    public String beaconId;
    public BleDetector bleDetector = null;
    public ArrayList<UUID> uuids = null;
    /**
     * Last online state reported with type 2; setActive replays it when the sensor leaves the
     * visible state.
     */
    public Boolean online = true;

    public BleBeaconSensor(Context context) {
        super(context);
    }

    /* SENSOR IMPLEMENTATION */

    @Override
    public final boolean isSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && AppGlobals.getApplication().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)
                && getBleDetector().isBleSupported();
    }

    // type 0: value update, 1: marker, 2: online state, 3: pairing state
    @Override
    public final void notifyValue(int type, String message, Object values) {
        // A type 0 value must be a Float or the cast throws. It clears the dirty flag that
        // applySyncValue sets.
        if (!visible && type == 0) {
            getSyncable().dirty = false;
            getSyncable().update(message, (Float) values, false, false);
        } else if (!visible && type == 1) {
            // message is matched against keys built with UUID.toString, which are lowercase, so
            // only a lowercase UUID string finds a marker.
            Object marker = persistedData.get(message);
            if (marker != null) {
                String script = "window.core.triggerEvent('" + proxyId + "', 'MARKER', "
                        + "['" + marker + "'])";
                ((ScriptManager) manager).executeScript(script, null);
            }
        } else if (type == 2) {
            // The online flag is stored even while visible, so a later replay carries the latest
            // state; no event is sent in that case.
            if (!visible) {
                String event = (Boolean)values ? "OBJECT_ONLINE" : "OBJECT_OFFLINE";
                String script = "window.core.triggerEvent('" + proxyId + "', '" + event + "')";
                ((ScriptManager) manager).executeScript(script, null);
            }
            online = (Boolean)values;
        } else if (type == 3) {
            // Pairing events fire whether or not visible is set.
            String event = ((Boolean)values) ? "OBJECT_PAIR_CONNECTED" : "OBJECT_PAIR_DISCONNECTED";
            String script = "window.core.triggerEvent('" + proxyId + "', '" + event + "')";
            ((ScriptManager) manager).executeScript(script, null);
        }
    }

    @Override
    public final void restoreData2(Map<String, Object> data) {
        if (data == null || data.size() <= 0) {
            persistedData = new HashMap<>();
            // Markers are looked up by UUID through persistedData, so no markerTimes list is built
            // here.
            return;
        }

        Iterator<String> iter = data.keySet().iterator();
        while (iter.hasNext()) {
            String key = (String)iter.next();
            try {
                // Each entry is expected as {data: {uid: ...}}; an entry missing either level or
                // holding an unparsable uid is logged and skipped, and the rest are still loaded.
                String _data = (String)((Map)((Map)data.get(key)).get("data")).get("uid");
                UUID uuid = UUID.fromString(_data);
                // Parsing and printing the UUID normalises case, so uids that differ only in
                // letter case end up as one key.
                _data = uuid.toString();
                persistedData.put(_data, key);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    public final void setActive(Boolean _active) {
        // The previous state is taken before super.setActive can change visible.
        boolean oldState = visible;
        super.setActive(_active);

        if (loaded && started) {
            // The stored online state is replayed only on leaving visible (it was set and the
            // argument is false), and only once the sensor is loaded and started.
            if (oldState && !_active) {
                notifyValue(2, null, online);
            }
        }
    }

    /* BLE SERVICE LISTENER IMPLEMENTATION */

    @Override
    public final String getServiceUuid() {
        return beaconId;
    }

    @Override
    public final ArrayList<UUID> getCharacteristicUuids() {
        return uuids;
    }

    @Override
    public final void applySyncValue(String message, float values, boolean updateOnlyDominant) {
        if (visible)
            return;

        // Set before sending; the next type 0 notifyValue clears it.
        getSyncable().dirty = true;

        try {
            // throws for anything that is not a UUID
            UUID.fromString(message);
            if (getBleDetector() != null) {
                // The value is sent as text with eight decimals in a fixed locale, e.g. 0.5
                // becomes "0.50000000", so the decimal separator does not follow device settings.
                getBleDetector().sendMessage(message.toLowerCase(), String.format(Locale.ENGLISH, "%.8f", values), false);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public final BleDetector getBleDetector() {
        // Cached after the first lookup; while the proxy lookup yields null, each call tries
        // again.
        if (bleDetector == null)
            bleDetector = (BleDetector) ((ScriptManager) manager).proxyFor("bleDetector");
        return bleDetector;
    }
}
