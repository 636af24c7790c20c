/*
 * Plays a vibration pattern, given as comma-separated millisecond durations, on the device
 * vibrator if it has one.
 */
package app.widget;

import android.content.Context;
import android.os.Vibrator;

public final class VibrationPlayer extends BaseWebModule {
    public VibrationPlayer(Context context) {
        super(context);
    }

    public final void vibrate(String activity) {
        Vibrator vibrator = (Vibrator) app.config.AppGlobals.getApplication().getSystemService(Context.VIBRATOR_SERVICE);

        if (vibrator != null && vibrator.hasVibrator()) {
            String[] parts = activity.split(",");
            // A leading zero delay makes the first value a vibration; e.g. "100,50,200" becomes
            // {0,100,50,200}, played once with repeat -1. Non-integer parts throw
            // NumberFormatException.
            long[] pattern = new long[parts.length + 1];
            pattern[0] = 0L;

            for (int index = 0, partsCount = parts.length; index < partsCount; ++index) {
                pattern[index + 1] = Long.parseLong(parts[index]);
            }
            vibrator.vibrate(pattern, -1);
        }
    }
}
