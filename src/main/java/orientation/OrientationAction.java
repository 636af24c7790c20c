/*
 * Zero-argument function object that applies a captured orientation state to the camera currently
 * selected in the handler's session. OrientationHandler creates one for each state change and
 * queues it.
 */
package orientation;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

public final class OrientationAction extends Lambda<Unit> implements Function0<Unit> {
    public final OrientationHandler handler;
    public final OrientationState $orientationState;

    public OrientationAction(OrientationHandler handler, OrientationState orientationState) {
        // Arity 0 passed to Lambda matches the Function0 interface.
        super(0);
        this.handler = handler;
        this.$orientationState = orientationState;
    }

    @Override
    public final Unit invoke() {
        handler.session.getSelectedCamera().updateOrientation(this.$orientationState);
        return Unit.INSTANCE;
    }
}
