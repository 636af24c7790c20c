// Stand-in for Fotoapparat's OrientationSensor (not served): follows the device orientation, rounded
// to quarter turns, and the screen rotation, and reports each change.
package orientation;

import android.content.Context;
import android.view.OrientationEventListener;
import android.view.WindowManager;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

public final class OrientationSensor {
    private final Context context;
    private final OrientationEventListener eventListener;
    private Function1<OrientationState, Unit> listener;
    public volatile OrientationState lastKnownOrientationState;

    public OrientationSensor(Context context) {
        this.context = context;
        lastKnownOrientationState = new OrientationState(new PreviewOrientation(0), screenOrientation());
        eventListener = new OrientationEventListener(context) {
            @Override
            public void onOrientationChanged(int degrees) {
                if (degrees == ORIENTATION_UNKNOWN) {
                    return;
                }
                OrientationState state = new OrientationState(new PreviewOrientation((degrees + 45) / 90 * 90 % 360), screenOrientation());
                OrientationState last = lastKnownOrientationState;
                if (!state.deviceOrientation.equals(last.deviceOrientation) || !state.screenOrientation.equals(last.screenOrientation)) {
                    lastKnownOrientationState = state;
                    Function1<OrientationState, Unit> current = listener;
                    if (current != null) {
                        current.invoke(state);
                    }
                }
            }
        };
    }

    private PreviewOrientation screenOrientation() {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        return new PreviewOrientation(windowManager == null ? 0 : 90 * windowManager.getDefaultDisplay().getRotation());
    }

    public void start(Function1<OrientationState, Unit> listener) {
        this.listener = listener;
        eventListener.enable();
    }

    public void stop() {
        eventListener.disable();
        listener = null;
    }
}
