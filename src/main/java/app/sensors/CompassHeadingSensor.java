/*
 * Tracks turning about the yaw axis relative to the first non-zero yaw, reports it as a 0–100
 * "magnetic" value, and fires the first marker whose angle was crossed since the previous reading.
 * markerTimes holds marker angles in degrees, converted to radians for each check, and
 * persistedData maps each angle to its marker key. lastAngle carries the previous reading from one
 * call to the next.
 */
package app.sensors;

import android.content.Context;
import android.content.pm.PackageManager;

import app.config.AppGlobals;

import app.feature.OrientationListener;

import com.dratazo.sdk.core.ui.manager.ScriptManager;

import java.util.Iterator;

@SuppressWarnings({"WeakerAccess"})
public final class CompassHeadingSensor
        extends MarkerTrack
        implements OrientationListener {

    public float 	minAngle = 0;
    // Set to 2π radians in the constructor; this is the span that maps to 100%.
    public float 	fullCircle = 0;
    // -1 means there is no reference yet; the first non-zero yaw becomes the zero point.
    public double  startAngle = -1;
    public double  lastAngle = -1;

    public CompassHeadingSensor(Context context) {
        super(context);
        fullCircle = (float)Math.toRadians (360);
    }

    /* SENSOR IMPLEMENTATION */

    @Override
    public final boolean isSupported() {
        return AppGlobals.getApplication().getPackageManager().hasSystemFeature(PackageManager.FEATURE_SENSOR_GYROSCOPE);
    }

    /* ORIENTATION LISTENER IMPLEMENTATION */

    public final boolean isInRange(float angle, float newAngle, float oldAngle) {
        return AppGlobals.crossedAngle(angle, newAngle, oldAngle, 0, (float)(Math.PI*2));
    }

    @Override
    public final void onOrientation(float roll, float pitch, float yaw, float headingX, float headingY) {
        if (visible)
            return;

        if (startAngle == -1) {
            // A yaw of exactly 0 is treated as not yet available, so the reference waits for
            // another reading.
            if (yaw == 0) {
                return;
            }
            startAngle = yaw;
        }

        // The offset is wrapped into 0..2π and then shifted by π, so the starting heading maps to
        // π and reports 50%; a yaw 0.5 rad past the start gives π+0.5.
        double newAngle = yaw - startAngle;
        if (newAngle < 0) {
            newAngle += Math.PI*2;
        }

        newAngle += Math.PI;
        newAngle %= Math.PI*2;

        float accuracy = (float)((newAngle - minAngle) * 100.0f / (fullCircle - minAngle));
        accuracy = Math.min (Math.max (0, accuracy), 100);

        getSyncable().update("magnetic", accuracy, false, true);

        float newAngleFloat = (float)newAngle;
        // On the first update lastAngle is still -1, and that value is passed to the crossing test
        // as the previous angle.
        float lastAngleFloat = (float)lastAngle;

        Iterator<Number> iter = markerTimes.iterator();
        while (iter.hasNext()) {
            Number markerAngle = iter.next();
            float angle = (float)Math.toRadians(markerAngle.floatValue());

            if (isInRange(angle, newAngleFloat, lastAngleFloat)) {
                String marker = (String)persistedData.get(markerAngle);
                String script = "window.core.triggerEvent('" + proxyId + "', 'MARKER', ['" + marker + "'])";
                ((ScriptManager) manager).executeScript(script, null);
                if (markerTimes.size() > 1)
                    getSyncable().update("markers",
                            (float)(markerTimes.indexOf(markerAngle)*100)/(markerTimes.size()-1), false, false);
                break;
            }
        }

        // Stored after the marker checks, so the next call tests the span from this reading.
        lastAngle = newAngle;
    }
}
