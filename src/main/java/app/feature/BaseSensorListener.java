package app.feature;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import app.widget.BaseWebModule;

/**
 * A base class for sensor-driven features that notify the modules registered in the code map.
 */
public class BaseSensorListener extends BaseWebModule implements SensorEventListener {
    /**
     * Module key to the event codes it registered; subclasses walk the keys on each event.
     */
    public Map<String, ArrayList<Number>> codeMap = new HashMap<>();
    public boolean listening = false;

    public BaseSensorListener(Context context) {
        super(context);
    }

    /**
     * Sets the event codes registered for each module key.
     */
    public void setCodeMap(Map codeMap) {
        // Keeps the given map itself rather than a copy; the raw type means element types go
        // unchecked.
        this.codeMap = codeMap;
    }

    /**
     * Start sensor processing.
     */
    public void startListening() {
        listening = true;
    }


    /**
     * Stop sensor processing.
     */
    public void stopListening() {
        listening = false;
    }

    @Override
    public final void onDestroy() {
        // stopListening runs first so subclasses release sensors, recorders and sessions before
        // base teardown.
        stopListening();
        super.onDestroy();
    }

    @Override
    public final void onAccuracyChanged(Sensor sensor, int accuracy) {
        // DO NOTHING
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // DO NOTHING
    }
}
