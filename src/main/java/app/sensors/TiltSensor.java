/*
 * Maps device tilt to 0–100 "x" and "y" values and fires markers placed at roll/pitch angle pairs.
 * Orientation updates drive both the values and the marker crossing checks; accelerometer updates
 * build an accumulated offset that also feeds x and y. In mode 2 the heading angle stands in for
 * both axes. markerTimes holds [roll, pitch] degree pairs sorted by PointComparator, persistedData
 * maps each pair to its marker key, and lastX/lastY hold the previous angles used by the crossing
 * tests. pendingIndex bits select which axes are matched and hold back the matching value updates.
 */
package app.sensors;

import android.content.Context;
import android.content.pm.PackageManager;

import app.config.AppGlobals;

import app.feature.AccelerometerListener;
import app.feature.OrientationListener;

import com.dratazo.sdk.core.ui.manager.ScriptManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class TiltSensor
        extends MarkerTrack
        implements OrientationListener, AccelerometerListener {

    public float   offsetX = 0;
    public float   offsetY = 0;
    /**
     * Integer.MAX_VALUE means there is no previous reading; onOrientation fills it from the first
     * update and onDestroy resets it.
     */
    public float   lastX = Integer.MAX_VALUE;
    public float   lastY = Integer.MAX_VALUE;

    public boolean   	relative = false;
    public int   		mode = 1;

    /**
     * Limits in radians that map to the ends of the 0..100 range; roll is inverted, so minRoll
     * gives 100.
     */
    public float 	minRoll    = (float)Math.toRadians(-20); // -20 deg
    public float 	maxRoll    = (float)Math.toRadians(20); // 20 deg
    public float 	minPitch   = (float)Math.toRadians(-5); // -5 deg
    public float 	maxPitch   = (float)Math.toRadians(60); // 60 deg

    public TiltSensor(Context context) {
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
        markerTimes = new ArrayList<>(persistedData.keySet());
        Collections.sort(markerTimes, new PointComparator());
    }

    @Override
    public final boolean isSupported() {
        PackageManager packageManager = AppGlobals.getApplication().getPackageManager();
        return packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE)
                && packageManager.hasSystemFeature(PackageManager.FEATURE_SENSOR_ACCELEROMETER);
    }

    /* CATCH GYROSCOPE ACTIVITY */

    public final boolean matchMarkers(float x, float y, boolean debug) {
        if (visible)
            return false;

        Iterator<ArrayList> iter = markerTimes.iterator();

        while (iter.hasNext()) {
            ArrayList time = iter.next();

            float timeX = (float)Math.toRadians (((Number)time.get(0)).doubleValue());
            float timeY = (float)Math.toRadians (((Number)time.get(1)).doubleValue());

            boolean testX = AppGlobals.crossedAngle (timeX, x, lastX, (float)Math.toRadians (-180), (float)Math.toRadians (180));
            boolean testY = AppGlobals.crossedAngle (timeY, y, lastY, (float)Math.toRadians (-180), (float)Math.toRadians (180));

            // With pendingIndex 0 a marker needs both axes crossed; bit 1 needs only the pitch
            // crossing and bit 2 only the roll crossing.
            if ((pendingIndex == 0 && (testX && testY))
                    || ((pendingIndex & 1) != 0 && testY) || ((pendingIndex & 2) != 0 && testX))
            {
                String marker = (String)persistedData.get(time);
                String script = "window.core.triggerEvent('" + proxyId + "', 'MARKER', ['" + marker + "'])";
                ((ScriptManager) manager).executeScript(script, null);
                // Progress comes from the marker's sorted position, e.g. the third of five gives
                // 2*100/4 = 50; with one marker the update is skipped because the divisor would be
                // zero.
                if (markerTimes.size() > 1)
                    getSyncable().update("markers",
                            (float)(markerTimes.indexOf(time)*100)/(markerTimes.size()-1), false, false);
                // Stops at the first hit and returns true, so the caller moves lastX and lastY
                // forward.
                return true;
            }
        }
        return false;
    }

    /* ORIENTATION LISTENER IMPLEMENTATION */

    @Override
    public final void onOrientation(float roll, float pitch, float yaw, float headingX, float headingY) {
        // Outside mode 2, the first reading fills lastX and lastY, so the first crossing test has
        // a real previous angle.
        if (mode != 2 && (lastX == Integer.MAX_VALUE || lastY == Integer.MAX_VALUE)) {
            lastX = roll;
            lastY = pitch;
        }

        if (visible) {
            // The previous angles keep following the device while visible is set, so the next
            // crossing test starts from the current pose.
            lastX = roll;
            lastY = pitch;
            return;
        }

        // Check tilt angle
        if (mode == 2) {
            // atan2 of the heading components gives an angle in -π..π, used as both x and y.
            float angle = (float)Math.atan2 (headingY, headingX);

            if (lastX == Integer.MAX_VALUE || lastY == Integer.MAX_VALUE) {
                lastX = angle;
                lastY = angle;
            }

            // Uses the roll limits without inversion: with ±20°, an angle of 0 gives 50.
            float accuracy = (angle - minRoll) * 100.0f / (maxRoll - minRoll);
            accuracy = Math.min (Math.max (0, accuracy), 100);

            getSyncable().update("x", accuracy, false, true);

            matchMarkers (angle, angle, false);

            lastX = angle;
            lastY = angle;
            return;
        }

        if (!relative) {
            if ((pendingIndex & 1) == 0) {
                // Roll is inverted: with the defaults, -20° gives 100, 0° gives 50 and +20° gives
                // 0.
                float accuracy = 100 - (roll - minRoll) * 100.0f / (maxRoll - minRoll);
                accuracy = Math.min (Math.max (0, accuracy), 100);

                getSyncable().update("x", accuracy, false, true);
            }

            if ((pendingIndex & 2) == 0) {
                // A pitch of 27.5°, midway between -5° and 60°, gives 50.
                float accuracy = (pitch - minPitch) * 100.0f / (maxPitch - minPitch);
                accuracy = Math.min (Math.max (0, accuracy), 100);

                getSyncable().update("y", accuracy, false, true);
            }
        }

        // Outside mode 2, the previous angles move forward only on a marker hit (besides the
        // first-reading fill and visible updates), so a crossing is measured from that point
        // rather than from the last reading.
        if (matchMarkers (roll, pitch, false)) {
            lastX = roll;
            lastY = pitch;
        }
    }

    /* CATCH ACCELEROMETER ACTIVITY */

    @Override
    public final void onAcceleration(float x, float y, float z) {
        if (visible)
            return;

        // Adds a tenth of each reading to the running offset, then clamps it to twenty times the
        // angle limits.
        offsetX += (x / 10);
        offsetY += (y / 10);

        offsetX = Math.min (Math.max (minRoll  * 20, offsetX), maxRoll  * 20);
        offsetY = Math.min (Math.max (minPitch * 20, offsetY), maxPitch * 20);

        if ((pendingIndex & 1) == 0) {
            // Both axes are inverted here, whereas pitch from onOrientation is not.
            float accuracy = 100 - (offsetX - minRoll * 20) * 100.0f / (maxRoll * 20 - minRoll * 20);
            accuracy = Math.min (Math.max (0, accuracy), 100);

            getSyncable().update("x", accuracy, false, true);
        }

        if ((pendingIndex & 2) == 0) {
            float accuracy = 100 - (offsetY - minPitch * 20) * 100.0f / (maxPitch * 20 - minPitch * 20);
            accuracy = Math.min (Math.max (0, accuracy), 100);

            getSyncable().update("y", accuracy, false, true);
        }
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Reset so that the next orientation update fills the previous angles afresh.
        lastX = Integer.MAX_VALUE;
        lastY = Integer.MAX_VALUE;
    }
}
