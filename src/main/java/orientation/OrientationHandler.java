package orientation;

import he.CameraSession;

import je.OrientationState;

import kg.i_2;

import tasks.TaskQueue;

import tg.l_2;

import ug.f_2;

public final class OrientationHandler extends f_2 implements l_2 {
    public final CameraSession session;

    public OrientationHandler(CameraSession session) {
        super(1);
        this.session = session;
    }

    /** Queues a cancellable task that applies the new orientation state. */
    @Override
    public final Object j(Object o) {
        OrientationState orientationState = (OrientationState) o;
        // Queues one task per call, each holding its own state object; earlier tasks are not
        // replaced here.
        session.taskQueue.submit(new TaskQueue.Task<>(true, new OrientationAction(this, orientationState)));
        return i_2.a;
    }
}
