package app.sensors;

import android.content.Context;

import com.dratazo.sdk.core.ui.manager.ScriptManager;

import app.component.ComponentLifecycle;
import app.config.AppConfig;
import sync.PropertyHost;
import sync.Syncable;
import app.widget.BaseWebModule;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

// Base module that fires timeline markers; subclasses decide when a marker is due
public class MarkerTrack extends BaseWebModule implements ComponentLifecycle, PropertyHost {
    public Syncable syncable = null;
    public int pendingIndex = 0;
    /**
     * Holds the keys of persistedData, sorted ascending by restoreData2. triggerMarkers scales
     * each value by 1000 before the check.
     */
    public ArrayList markerTimes = new ArrayList();
    public Map<String, Object> observableUnits = null;

    // The module's constructor
    public MarkerTrack(Context c) {
        super(c);
    }

    @Override
    public boolean syncPosition(boolean updateViews, boolean force) {
        return false;
    }

    @Override
    public void applySyncValue(String property, float value, boolean updateViews) {

    }

    @Override
    public final void setObservableUnits(Map value) {
        observableUnits = value;
    }

    @Override
    public final void onCreate() {
        super.onCreate();

        // Reports an unsupported device only after start and while not visible.
        if (started && !visible) {
            notifyUnsupported();
        }
    }

    @Override
    public final void onPause() {
        super.onPause();

        if (loaded && !visible) {
            notifyUnsupported();
        }
    }

    // Rebuilds the marker-time to marker-name map and sorts the marker times
    @Override
    public void restoreData2(Map<String, Object> data) {
        // Each entry of data maps a marker name to a map whose "data" value is the marker time.
        // The map is inverted here into time -> name. Null or empty data leaves no markers.
        if (data != null && data.size() > 0) {
            Iterator keys = data.keySet().iterator();
            for (; ; ) {
                if (!keys.hasNext()) {
                    break;
                }
                String name = (String) keys.next();
                this.persistedData.put(((Map) data.get(name)).get("data"), name);
            }
        } else {
            this.persistedData = new HashMap();
        }

        // Only forces AppConfig to be initialised
        HashMap unusedValues = AppConfig.values;

        // Sorting lets triggerMarkers reach the earliest due marker first.
        this.markerTimes = new ArrayList(this.persistedData.keySet());
        Collections.sort(this.markerTimes, new MarkerComparator());
    }

    @Override
    public void setActive(Boolean value) {
        boolean wasVisible = visible;
        visible = value;

        // Fires only on a change from visible to not visible, and only once both loaded and
        // started.
        if (loaded && started && wasVisible && !value) {
            notifyUnsupported();
        }
    }

    // Notifies the web application that the device cannot run this module
    public final void notifyUnsupported() {
        // The base isSupported always returns true, so nothing is sent unless a subclass overrides
        // it.
        if (!isSupported()) {
            ((ScriptManager) manager).executeScript("window.core.triggerEvent('" + proxyId + "', 'OBJECT_UNSUPPORTED')", null);
        }
    }

    // Tells whether a marker should be triggered between two points in time
    public boolean isMarkerDue(long markerTime, long time, long pastTime) {
        // The base track never reports a marker as due; subclasses supply the rule.
        return false;
    }

    // Triggers the first marker which sits between two points in time
    public final boolean triggerMarkers(long time, long pastTime) {
        Iterator it = this.markerTimes.iterator();

        // Only the first due marker in ascending time order fires per call, even when several are
        // due.
        while (it.hasNext()) {
            Number markerTime = (Number) it.next();

            // For example, marker time 1.5 becomes 1500.
            if (isMarkerDue((long) (markerTime.doubleValue() * 1000.0D), time, pastTime)) {
                final String data = (String) this.persistedData.get(markerTime);
                ((ScriptManager) manager).executeScript("window.core.triggerEvent('" + proxyId + "', 'MARKER', ['" + data + "'])", null);

                // This is the marker's position as a percentage: index 2 of 5 markers gives
                // 2*100/4 = 50. A single marker skips the update, which avoids dividing by zero.
                if (this.markerTimes.size() > 1) {
                    getSyncable().update("markers", (float) (this.markerTimes.indexOf(markerTime) * 100) / (this.markerTimes.size() - 1), false, false);
                }
                return true;
            }
        }

        return false;
    }

    // Tells whether the device supports this module
    public boolean isSupported() {
        return true;
    }

    // Lazily creates this object's syncable state
    @Override
    public final Syncable getSyncable() {
        if (syncable == null) {
            syncable = new Syncable(this);
        }

        return syncable;
    }
}
