/*
 * Advances a looping timer by the deltas from audio level ticks, reports progress as a 0–100
 * "time" value, and fires markers passed during the step. elapsed wraps at durationMs: with 2000
 * ms, a 300 ms tick from 1900 leaves 200.
 */
package app.sensors;

import android.content.Context;
import android.content.pm.PackageManager;

import app.config.AppGlobals;

import app.feature.AudioLevelListener;

@SuppressWarnings({"WeakerAccess"})
public final class MicrophoneTimerSensor
        extends MarkerTrack
        implements AudioLevelListener {

    public long	elapsed = 0;
    public long	            durationMs = 2000;
    public boolean   	    repeat = true;

    public MicrophoneTimerSensor(Context context) {
        super(context);
    }

    /* SENSOR IMPLEMENTATION */

    @Override
    public final boolean isSupported() {
        return AppGlobals.getApplication().getPackageManager().hasSystemFeature(PackageManager.FEATURE_MICROPHONE);
    }

    /* AUDIO LEVEL LISTENER IMPLEMENTATION */

    @Override
    public final boolean isMarkerDue(long time, long timeDelta, long factor) {
        return AppGlobals.passedMarker(time, timeDelta, factor, durationMs, -1);
    }

    @Override
    public final void onLevelTick(long timeDelta, boolean listening) {
        // While listening, ticks advance only if repeat is set.
        if (visible || (listening && !repeat))
            return;

        // newElapsed keeps the value from before this step; triggerMarkers receives the advanced
        // value first.
        long newElapsed = elapsed;
        elapsed += timeDelta;
        elapsed %= durationMs;

        syncPosition(false, false);

        triggerMarkers(elapsed, newElapsed);
    }

    @Override
    public final boolean syncPosition(boolean notify, boolean updateOnly) {
        if (durationMs == 0)
            return false;

        // Integer division happens before the cast, e.g. 1900*100/2000 gives 95, so progress moves
        // in whole percents.
        float time = (float)(elapsed * 100 / durationMs);
        time = Math.min (Math.max (0, time), 100);
        return getSyncable().update("time", time, notify, updateOnly);
    }
}
