/*
 * Checks each location update against circular fences and fires MARKER events for presence, entry
 * or exit. restoreData2 keys persistedData by each fence's data map (lat, lng, optional radius,
 * enter and exit flags), with its marker key as the value. insideFences records, for each marker
 * key, whether the last update was inside, and the entry and exit tests compare against it. After
 * the fences are checked, a notifyUnits function call goes to the script side if the coordinates
 * moved. onProviderChanged fires the fence whose id is locationError, passing an empty error
 * object.
 */
package app.sensors;

import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;

import app.config.AppGlobals;

import app.feature.LocationCallback;

import app.util.JsonBridge;

import com.dratazo.sdk.core.ui.manager.ScriptManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class GeofenceSensor
        extends MarkerTrack
        implements LocationCallback {

    /**
     * Inside state for each marker key from the previous update; a missing key counts as outside.
     */
    public HashMap<String, Boolean> insideFences = new HashMap<>();
    public Location lastLocation = null;

    public GeofenceSensor(Context context) {
        super(context);
    }

    /* SENSOR IMPLEMENTATION */

    @Override
    public final void restoreData2(Map<String, Object> data) {
        if (data == null || data.size() <= 0) {
            persistedData = new HashMap<>();
        } else {
            Iterator<String> iter = data.keySet().iterator();
            while (iter.hasNext()) {
                String key = iter.next();
                persistedData.put(((Map)data.get(key)).get("data"), key);
            }
        }
        // No sort is applied here; onLocationUpdate walks persistedData directly.
        markerTimes = new ArrayList<>(persistedData.keySet());
    }

    @Override
    public final void clear() {
        // Inside state is reset as well, so after clear every fence counts as outside and entry
        // events can fire again.
        onDestroy();
        insideFences = new HashMap<>();
    }

    @Override
    public final boolean isSupported() {
        return AppGlobals.getApplication().getPackageManager().hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
    }

    /* LOCATION CALLBACK IMPLEMENTATION */

    @Override
    public final void onLocationUpdate(Location location) {
        // The first update always counts as a change.
        Boolean hasLocationChanged = true;
        if (lastLocation != null) {
            hasLocationChanged = (lastLocation.getLatitude() != location.getLatitude())
                    || (lastLocation.getLongitude() != location.getLongitude());
        }
        lastLocation = location;

        for (Object mapObject : persistedData.keySet()) {
            Map marker = (Map)mapObject;

            Object latO = marker.get("lat");
            Object lngO = marker.get("lng");
            double lat = -1;
            double lng = -1;

            if (latO instanceof String) {
                lat = Double.parseDouble((String)latO);
            } else if (latO instanceof Number) {
                lat = ((Number) latO).doubleValue();
            }
            if (lngO instanceof String) {
                lng = Double.parseDouble((String)lngO);
            } else if (lngO instanceof Number) {
                lng = ((Number) lngO).doubleValue();
            }

            // -1 marks a missing or non-numeric coordinate, and such fences are skipped; a
            // coordinate of exactly -1 is treated the same way.
            if (lat == -1 || lng == -1)
                continue;

            // Holds the fence centre for distanceTo, which returns metres.
            Location location2 = new Location(location.getProvider());
            location2.setLatitude(lat);
            location2.setLongitude(lng);

            Boolean oldGeo = insideFences.get((String)persistedData.get(marker));
            oldGeo = oldGeo == null ? false : oldGeo;

            Object enterO = marker.get("enter");
            Boolean enterValue = false;
            Boolean exitValue = false;
            if (enterO instanceof Boolean) {
                enterValue = (Boolean)enterO;
            }

            Object exitO = marker.get("exit");
            if (exitO instanceof Boolean) {
                exitValue = (Boolean)exitO;
            }

            Object distanceO = marker.get("radius");
            double distance = -1;
            if (distanceO instanceof String) {
                distance = Double.parseDouble((String)distanceO);
            } else if (distanceO instanceof Number) {
                distance = ((Number)distanceO).doubleValue();
            }

            // Without a per-fence radius, the sensor-wide detectionDistance value from data is
            // used.
            if (distance == -1)
                distance = ((Number)data.get("detectionDistance")).doubleValue();

            boolean newGeo = location.distanceTo(location2) < distance;

            // There are three firing cases. With neither flag set, the fence fires on every update
            // while inside. With enter set, it fires once on crossing in (oldGeo false). With exit
            // set, it fires once on crossing out. For example, an enter-only fence over two inside
            // updates fires once.
            if ((newGeo && !enterValue && !exitValue)
                    || (newGeo && enterValue && !oldGeo)
                    || (!newGeo && exitValue && oldGeo)) {

                String script = "window.core.triggerEvent('"+proxyId+"', 'MARKER', ['"+persistedData.get(marker)+"'])";
                ((ScriptManager) manager).executeScript(script, null);
            }

            // Stored after the check, so the next update sees this result as oldGeo.
            insideFences.put((String)persistedData.get(marker), newGeo);
        }

        // notifyUnits runs only when the coordinates moved and observableUnits is set.
        if (hasLocationChanged && observableUnits != null) {
            String script = "window.core.triggerFunction('" + proxyId + "', 'notifyUnits')";
            ((ScriptManager) manager).executeScript(script, null);
        }
    }

    @Override
    public final void onProviderChanged() {
        Map<Object, Object> errorData = new HashMap<>();

        for (Object mapObject : persistedData.keySet()) {

            // Keys that are not maps are skipped.
            if (!(mapObject instanceof Map))
                continue;

            String marker = (String)persistedData.get(mapObject);

            if ("locationError".equals(((Map) mapObject).get("id"))) {
                String script =  "window.core.triggerEvent('"+proxyId+"', 'MARKER', "
                        + "['"+marker+"', "+JsonBridge.toJson(errorData, null)+"])";
                ((ScriptManager) manager).executeScript(script, null);
                // Only the first locationError fence found fires.
                break;
            }
        }
    }
}
