/*
 * Turns beacon distance readings into a 0–100 accuracy value and into MARKER script events for
 * distance bands. restoreData2 fills persistedData, mapping each band map (with min and max) to
 * its marker key, and builds markerTimes, the bands sorted by min and then by max. Each
 * setDistance call stores the reading, pushes accuracy through syncPosition, and then fires the
 * first band that holds the distance, but only when that band's key differs from lastMarker.
 * lastMarker is cleared on stop and on destroy, so the same band fires again afterwards.
 */
package app.sensors;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import app.config.AppGlobals;

import app.feature.EddystoneListener;

import com.dratazo.sdk.core.ui.manager.ScriptManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class BeaconRangeSensor
        extends MarkerTrack
        implements EddystoneListener {

    /**
     * Returned as the namespace by getNamespace; units is returned as the instance by getInstance.
     */
    public String 	label = null;
    public String 	units = null;
    /**
     * Distance that maps to 100% accuracy; a reading of 5 gives 5*100/20 = 25.
     */
    public double 	referenceDistance = 20;
    /**
     * -1 means no reading yet; syncPosition then returns false.
     */
    public double 	distance = -1;
    /**
     * Key of the last marker fired, so repeated readings inside the same band trigger it once.
     */
    public String  lastMarker = null;

    public BeaconRangeSensor(Context context) {
        super(context);
    }

    /* SENSOR IMPLEMENTATION */

    @Override
    public final void restoreData2(Map<String, Object> data) {
        if (data == null || data.size() <= 0) {
            persistedData = new HashMap<>();
        } else {
            // Each entry's "data" value becomes the lookup key and the entry's own key becomes the
            // stored value, so persistedData is keyed by band map.
            Iterator<String> iter = data.keySet().iterator();
            while (iter.hasNext()) {
                String key = (String)iter.next();
                persistedData.put(((Map)data.get(key)).get("data"), key);
            }
        }
        // setDistance stops at the first matching band, so with overlapping bands the one with the
        // lowest min wins.
        markerTimes = new ArrayList<>(persistedData.keySet());
        Collections.sort(markerTimes, new RangeComparator());
    }

    @Override
    public final boolean isSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP
                && AppGlobals.getApplication().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    /* EDDYSTONE LISTENER IMPLEMENTATION */

    @Override
    public final String getNamespace() {
        return label;
    }

    @Override
    public final String getInstance() {
        return units;
    }

    @Override
    public final boolean isEnabled() {
        // While visible is set the listener reports itself disabled; otherwise each call fires a
        // DEVICE_BEACON_CLOSEST event before returning true.
        if (visible) {
            return false;
        } else {
            String script = "window.core.triggerEvent('"+proxyId+"', 'DEVICE_BEACON_CLOSEST')";
            ((ScriptManager) manager).executeScript(script, null);
            return true;
        }
    }

    @Override
    public final void setDistance(double distance) {
        if (visible)
            return;

        this.distance = distance;
        syncPosition(false, false);

        if (!visible) {
            Iterator<Map> iterator = markerTimes.iterator();
            while (iterator.hasNext()) {
                Map marker = iterator.next();
                double min = ((Number)marker.get("min")).doubleValue();
                double max = ((Number)marker.get("max")).doubleValue();

                // Bands are half-open: with bands [0,5) and [5,10), a reading of exactly 5 matches
                // only the second.
                if (distance >= min && distance < max) {
                    String markerData = (String)persistedData.get(marker);
                    if (!markerData.equals(lastMarker)) {
                        String script = "window.core.triggerEvent('"+proxyId+"', 'MARKER', ['"+markerData+"'])";
                        ((ScriptManager) manager).executeScript(script, null);
                        // Progress is the band's position among the sorted bands, e.g. the second
                        // of three gives 1*100/2 = 50; with one band the update is skipped because
                        // the divisor would be zero.
                        if (markerTimes.size() > 1)
                            getSyncable().update("markers",
                                    (float)(markerTimes.indexOf(marker)*100)/(markerTimes.size()-1), false, false);
                        lastMarker = markerData;
                    }
                    break;
                }
            }
        }
    }

    @Override
    public final boolean syncPosition(boolean notify, boolean updateOnly) {
        if (distance == -1)
            return false;

        // % accuracy = distance/reference distance
        float accuracy = (float)(distance * 100 / referenceDistance);
        // Clamped to 0..100, so every reading at or beyond referenceDistance reports 100.
        accuracy = Math.min (Math.max (0, accuracy), 100);
        return getSyncable().update("accuracy", accuracy, notify, updateOnly);
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        lastMarker = null;
    }

    @Override
    public final void onStop() {
        // Unlike onDestroy, this does not call the superclass; it only clears started and
        // lastMarker.
        started = false;
        lastMarker = null;
    }
}
