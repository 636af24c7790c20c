/*
 * One-argument function object bound to a camera session. It wraps each orientation state it
 * receives in an OrientationAction and submits it to the session's executor instead of applying it
 * at once.
 */
package orientation;

import camera.CameraEntry;
import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;
import tasks.TaskQueue;

public final class OrientationHandler extends Lambda<Unit> implements Function1<OrientationState, Unit> {
    public final CameraEntry session;

    public OrientationHandler(CameraEntry session) {
        super(1);
        this.session = session;
    }

    /** Queues a cancellable task that applies the new orientation state. */
    @Override
    public final Unit invoke(OrientationState orientationState) {
        // The action looks up the selected camera when it runs, not when it is submitted here.
        session.executor.submit(new TaskQueue.Operation<>(true, new OrientationAction(this, orientationState)));
        return Unit.INSTANCE;
    }
}
