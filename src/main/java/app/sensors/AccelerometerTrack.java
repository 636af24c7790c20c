package app.sensors;

import android.content.Context;

import app.config.AppGlobals;

import app.feature.AccelerometerListener;

// Module that advances a looping timeline while the device is shaken and triggers markers on it
public final class AccelerometerTrack extends MarkerTrack implements AccelerometerListener {
    // Elapsed time, variable is measured in milliseconds
    public long elapsedTime = 0;
    // Length of the looping timeline, in milliseconds
    public long interval = 2000;

    // The module's constructor
    public AccelerometerTrack(Context c) {
        super(c);
    }

    // Method runs when device is moved, used to register motion
    @Override
    public final void onAcceleration(float x, float y, float z) {
        if (!visible) {
            // Dividing by standard gravity turns m/s² into g; at rest the magnitude is about 1 g.
            float gx = x / 9.80665F;
            float gy = y / 9.80665F;
            float gz = z / 9.80665F;
            // Counts an acceleration above 1.3 g as motion
            if (Math.sqrt(gz * gz + (gy * gy + gx * gx)) > 1.2999999523162842D) {
                long previousTime = this.elapsedTime;
                // Each motion sample moves the timeline by a thirtieth of a second. With the 2000
                // ms interval, 1980 + 33 wraps to 13.
                elapsedTime = (long) (elapsedTime + 33.333336F);
                elapsedTime %= interval;
                syncPosition(false, false);
                // Passes the times before and after this step as the window to check.
                triggerMarkers(elapsedTime, previousTime);
            }
        }
    }

    // Method used to check whether the accelerometer is supported
    @Override
    public final boolean isSupported() {
        return AppGlobals.getApplication().getPackageManager().hasSystemFeature("android.hardware.sensor.accelerometer");
    }

    // Method used to check whether a marker should be triggered at a certain time
    @Override
    public final boolean isMarkerDue(long markerTime, long time, long pastTime) {
        return AppGlobals.passedMarker(markerTime, time, pastTime, interval, -1);
    }

    @Override
    public final boolean syncPosition(boolean updateViews, boolean force)
    {
        // The integer division runs first, so progress moves in whole percent: 500 ms of 2000
        // gives 25.
        return getSyncable().update("time", Math.min(Math.max(0.0F, (float) (elapsedTime * 100L / interval)), 100.0F), updateViews, force);
    }

    @Override
    public final void applySyncValue(String property, float value, boolean updateViews)
    {
    }

}
