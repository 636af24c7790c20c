package logging;

import android.util.Log;

/** Logs what the camera does: messages, and the name of each method that calls logCall. */
public class EventLogger {
    private static final String TAG = "Camera";

    public void log(String message) {
        Log.d(TAG, message);
    }

    public void logCall() {
        StackTraceElement[] stack = new Throwable().getStackTrace();
        if (stack.length > 1) {
            log(stack[1].getClassName() + "." + stack[1].getMethodName());
        }
    }
}
