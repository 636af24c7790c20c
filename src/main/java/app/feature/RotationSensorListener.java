/*
 * Reads the accelerometer and passes each reading to ready AccelerometerListener modules, after
 * remapping x and y to the display rotation. startListening registers at game rate and
 * stopListening unregisters. onSensorChanged remaps the axes and dispatches the result.
 */
package app.feature;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.view.Surface;

import com.dratazo.sdk.core.ui.activity.PSCProjectFolderActivity;
import com.dratazo.sdk.core.ui.manager.ScriptManager;

import app.util.ActivityUtils;
import ui.model.ViewProxy;

public final class RotationSensorListener extends BaseSensorListener {

    public Sensor sensor;
    public SensorManager sensorManager;
    /**
     * Read once in the constructor; a later screen rotation is not picked up.
     */
    public int displayRotation;

    public RotationSensorListener(Context context) {
        super(context);

        // The context itself is used when it is a PSCProjectFolderActivity; otherwise the top
        // activity supplies the display rotation.
        Activity appMgr = (context instanceof PSCProjectFolderActivity ?
                (PSCProjectFolderActivity) context :
                ActivityUtils.getTopActivity());
        displayRotation = appMgr.getWindowManager().getDefaultDisplay().getRotation();

        // Get an instance of the sensor service and use that to get an instance of a particular sensor
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        if (sensorManager != null) {
            // sensor stays null when the device has no accelerometer, and startListening then
            // registers nothing.
            sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        }
    }

    @Override
    public void startListening() {
        super.startListening();
        if (sensorManager != null && sensor != null) {
            sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_GAME);
        }
    }

    @Override
    public void stopListening() {
        super.stopListening();
        if (sensorManager != null) {
            // Unregisters this listener from every sensor it was registered for.
            sensorManager.unregisterListener(this);
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {

        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];

        // Map the device axes onto the current display rotation
        switch (displayRotation) {
            // For example, raw (1, 2, 9.8) becomes (2, -1, 9.8).
            case Surface.ROTATION_90: {
                float realX = event.values[1];
                float realY = -event.values[0];
                x = realX;
                y = realY;
                break;
            }
            // At 180 both screen axes run against the device's, which undoes the upright sign flip,
            // so the raw readings stand.
            case Surface.ROTATION_180: {
                break;
            }
            // For example, raw (1, 2, 9.8) becomes (-2, 1, 9.8); z is never remapped in any case.
            case Surface.ROTATION_270: {
                float realX = -event.values[1];
                float realY = event.values[0];
                x = realX;
                y = realY;
                break;
            }
            // Upright, x and y are both negated: raw (1, 2) gives (-1, -2).
            case Surface.ROTATION_0:
                x = -event.values[0];
                y = -event.values[1];
                break;
        }

        // Every ready AccelerometerListener in the code map gets the reading, whatever codes it
        // registered.
        for (String key : codeMap.keySet()) {
            ViewProxy module = ((ScriptManager) manager).proxyFor(key);
            if (module != null &&
                    module instanceof AccelerometerListener
                    && module.isReady()) {
                ((AccelerometerListener) module).onAcceleration(x, y, z);
            }
        }
    }
}
