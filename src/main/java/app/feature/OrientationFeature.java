/*
 * Fuses motion sensors into device orientation angles for script views. Accelerometer and
 * magnetometer readings seed a rotation quaternion until SensorManager yields a valid rotation
 * matrix. Those two sensors are then unregistered, and gyroscope readings integrate the quaternion
 * forward in time. Gravity readings are mapped into display axes. On each gyroscope event, the
 * quaternion becomes a rotation matrix, is remapped for the display rotation captured at
 * construction and turned into yaw, pitch and roll. Those angles and gravity x and y go to every
 * ready OrientationListener proxy in codeMap.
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

import errors.VectorLengthException;
import geometry.Quaternion;
import ui.model.ViewProxy;
import app.util.ActivityUtils;

import java.util.Arrays;

public final class OrientationFeature extends BaseSensorListener {

    public SensorManager sensorManager;
    /**
     * Read once in the constructor; the remapping below uses this captured value.
     */
    public int displayRotation;

    /**
     * Current orientation as a quaternion, null until the first accelerometer event.
     */
    public Quaternion rotation;
    /**
     * Gyroscope step quaternion laid out as x, y, z, then w at index 3.
     */
    public double[] quaternionDelta = new double[4];

    /**
     * Yaw, pitch and roll in radians, in getOrientation order. They stay zero until hasOrientation
     * is set.
     */
    public float[] orientationAngles = new float[3];
    public float[] rotationVector = new float[4];
    public float[] rotationMatrix = new float[9];
    public float deltaTime = 0.0f;
    /**
     * Set once accelerometer and magnetometer give a valid rotation matrix. It gates gyroscope
     * integration and the angle update.
     */
    public boolean hasOrientation = false;

    public float[] gyroValues = new float[3];
    public float[] magneticValues = new float[3];
    public float[] accelerometerValues = new float[3];
    public float[] gravityValues = new float[3];
    public float[] tempRotationMatrix = new float[9];
    public float[] tempAngles = new float[3];

    /**
     * Gyroscope timestamps in nanoseconds. previousTimestamp 0 means no earlier oriented sample,
     * so that event only records its time.
     */
    public long currentTimestamp = 0;
    public long previousTimestamp = 0;

    public OrientationFeature(Context context) {
        super(context);
        // The activity is needed only for its window manager, which supplies the display rotation.
        Activity activity = (context instanceof PSCProjectFolderActivity) ?
                (PSCProjectFolderActivity) context : ActivityUtils.getTopActivity();
        sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
        //noinspection deprecation
        displayRotation = activity.getWindowManager().getDefaultDisplay().getRotation();
    }

    @Override
    public final void startListening() {
        listening = true;
        if (sensorManager != null) {
            // The three fusion sensors run at the fastest rate. Gravity is given 0, which is the
            // value of SENSOR_DELAY_FASTEST.
            sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_FASTEST);
            sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_FASTEST);
            sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE), SensorManager.SENSOR_DELAY_FASTEST);
            sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY), 0);
        }
    }

    @Override
    public final void stopListening() {
        listening = false;
        if (sensorManager != null) {
            sensorManager.unregisterListener(this);
        }
    }

    @Override
    public final void onSensorChanged(SensorEvent event) {
        if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            // Copies three values; gyroValues has length 3, as do the destination arrays.
            System.arraycopy(event.values, 0, accelerometerValues, 0, gyroValues.length);
            // getRotationMatrix returns false when no valid matrix can be built. With
            // magneticValues still all zero before any magnetometer reading, it fails and
            // tempAngles keep their old values.
            if (SensorManager.getRotationMatrix(tempRotationMatrix, null, accelerometerValues, magneticValues)) {
                SensorManager.getOrientation(tempRotationMatrix, tempAngles);
                hasOrientation = true;
            }
            // Initial rotation built from the yaw, pitch and roll angles
            double cosYaw = Math.cos(tempAngles[0] / 2.0f);
            double sinYaw = Math.sin(tempAngles[0] / 2.0f);
            // Each angle is halved because quaternion components use half-angles, and pitch enters
            // with its sign flipped.
            double cosPitch = Math.cos(-tempAngles[1] / 2.0f);
            double sinPitch = Math.sin(-tempAngles[1] / 2.0f);
            double cosRoll = Math.cos(tempAngles[2] / 2.0f);
            double sinRoll = Math.sin(tempAngles[2] / 2.0f);
            double cosYawCosPitch = cosYaw * cosPitch;
            double sinYawSinPitch = sinYaw * sinPitch;
            double sinYawCosPitch = sinYaw * cosPitch;
            double sinPitchCosYaw = sinPitch * cosYaw;
            // Arguments are w, x, y, z, matching how the gyroscope step below reads current.w, x,
            // y and z. All angles zero give (1, 0, 0, 0), the identity.
            rotation = new Quaternion(cosYawCosPitch * cosRoll - sinYawSinPitch * sinRoll,
                    sinPitchCosYaw * cosRoll - sinYawCosPitch * sinRoll,
                    sinYawSinPitch * cosRoll + cosYawCosPitch * sinRoll,
                    sinPitchCosYaw * sinRoll + sinYawCosPitch * cosRoll);
            // Until orientation exists, the quaternion is rebuilt on every accelerometer event;
            // afterwards only the gyroscope moves it.
            if (hasOrientation && sensorManager != null) {
                sensorManager.unregisterListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER));
                sensorManager.unregisterListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD));
            }
        }
        if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD) {
            System.arraycopy(event.values, 0, magneticValues, 0, gyroValues.length);
        }
        if (event.sensor.getType() == Sensor.TYPE_GYROSCOPE) {
            System.arraycopy(event.values, 0, gyroValues, 0, gyroValues.length);
            currentTimestamp = event.timestamp;
            if (hasOrientation) {
                if (previousTimestamp != 0) {
                    // Nanoseconds to seconds. Example: samples 5,000,000 ns apart give 0.005 s.
                    deltaTime = (currentTimestamp - previousTimestamp) * 1.0E-9f;
                    float omegaMagnitude = (float) Math.sqrt(Math.pow(gyroValues[0], 2.0) + Math.pow(gyroValues[1], 2.0) + Math.pow(gyroValues[2], 2.0));
                    // The rate vector becomes a unit axis only when its length is non-negligible.
                    // Otherwise the tiny vector stays and the step is close to identity.
                    if (omegaMagnitude > 1.0E-9f) {
                        gyroValues[0] /= omegaMagnitude;
                        gyroValues[1] /= omegaMagnitude;
                        gyroValues[2] /= omegaMagnitude;
                    }
                    // Rotation angle theta is |omega| times dt. Example: 2 rad/s over 0.005 s
                    // gives theta 0.01, so sin(theta/2) is about 0.005 and cos(theta/2) about
                    // 0.9999875.
                    final float thetaOverTwo = omegaMagnitude * deltaTime / 2.0f;
                    final float sinThetaOverTwo = (float) Math.sin(thetaOverTwo);
                    final float cosThetaOverTwo = (float) Math.cos(thetaOverTwo);
                    quaternionDelta[0] = sinThetaOverTwo * gyroValues[0];
                    quaternionDelta[1] = sinThetaOverTwo * gyroValues[1];
                    quaternionDelta[2] = sinThetaOverTwo * gyroValues[2];
                    quaternionDelta[3] = cosThetaOverTwo;
                    double deltaW = quaternionDelta[3];
                    double[] deltaVector = Arrays.copyOfRange(quaternionDelta, 0, 3);
                    if (deltaVector.length != 3) {
                        throw new VectorLengthException(deltaVector.length);
                    }
                    double deltaX = deltaVector[0];
                    double deltaY = deltaVector[1];
                    double deltaZ = deltaVector[2];
                    // rotation is non-null here, because hasOrientation is only set inside the
                    // accelerometer branch, which also assigns rotation.
                    Quaternion current = rotation;
                    double w = current.w;
                    double x = current.x;
                    double y = current.y;
                    double z = current.z;
                    // Hamilton product of the current rotation and the gyroscope delta
                    rotation = new Quaternion(w * deltaW - x * deltaX - y * deltaY - z * deltaZ,
                            y * deltaZ + (x * deltaW + w * deltaX) - z * deltaY,
                            z * deltaX + (y * deltaW + (w * deltaY - x * deltaZ)),
                            z * deltaW + (x * deltaY + w * deltaZ - y * deltaX));
                }
                // The timestamp advances only once orientation exists, so the first integration
                // step starts from the first oriented gyroscope sample.
                previousTimestamp = currentTimestamp;
            }
        }
        if (event.sensor.getType() == Sensor.TYPE_GRAVITY) {
            // z passes through unchanged; x and y are swapped or negated per display rotation.
            // Example: ROTATION_0 turns sensor (gx, gy) into (gy, -gx).
            gravityValues[0] = event.values[0];
            gravityValues[1] = event.values[1];
            gravityValues[2] = event.values[2];
            switch (displayRotation) {
                case Surface.ROTATION_0:
                    gravityValues[0] = event.values[1];
                    gravityValues[1] = -event.values[0];
                    break;
                case Surface.ROTATION_90:
                    gravityValues[0] = event.values[0];
                    gravityValues[1] = event.values[1];
                    break;
                case Surface.ROTATION_180:
                    gravityValues[0] = -event.values[1];
                    gravityValues[1] = event.values[0];
                    break;
                case Surface.ROTATION_270:
                    gravityValues[0] = -event.values[0];
                    gravityValues[1] = -event.values[1];
                    break;
            }
        }
        // Only gyroscope events reach listeners; the other sensors just update state.
        if (event.sensor.getType() != Sensor.TYPE_GYROSCOPE) {
            return;
        }
        if (hasOrientation) {
            // Packs the first three entries of getVector, then w, into the four-value layout that
            // getRotationMatrixFromVector reads.
            rotationVector[0] = (float) rotation.getVector()[0];
            rotationVector[1] = (float) rotation.getVector()[1];
            rotationVector[2] = (float) rotation.getVector()[2];
            rotationVector[3] = (float) rotation.w;
            SensorManager.getRotationMatrixFromVector(rotationMatrix, rotationVector);
            // Remap the rotation to the display's rotation
            float[] correctedRotMatrix = new float[9];
            switch (displayRotation) {
                case Surface.ROTATION_0:
                    SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X, correctedRotMatrix);
                    break;
                case Surface.ROTATION_90:
                    SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_MINUS_X, SensorManager.AXIS_MINUS_Y, correctedRotMatrix);
                    break;
                case Surface.ROTATION_180:
                    SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_MINUS_Y, SensorManager.AXIS_X, correctedRotMatrix);
                    break;
                case Surface.ROTATION_270:
                    SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_X, SensorManager.AXIS_Y, correctedRotMatrix);
                    break;
            }
            // The field now points at the remapped array; the next event's
            // getRotationMatrixFromVector writes into it.
            rotationMatrix = correctedRotMatrix;
            SensorManager.getOrientation(rotationMatrix, orientationAngles);
        }
        // Before orientation exists these are still zero, but listeners receive them, together
        // with current gravity.
        float pitch = orientationAngles[1];
        float roll = orientationAngles[2];
        float yaw = orientationAngles[0];
        for (String nativeUid : codeMap.keySet()) {
            ViewProxy viewProxy = ((ScriptManager) manager).proxyFor(nativeUid);
            if (viewProxy != null && viewProxy instanceof OrientationListener && viewProxy.isReady()) {
                ((OrientationListener) viewProxy).onOrientation(roll, pitch, yaw, gravityValues[0], gravityValues[1]);
            }
        }
    }
}
