package orientation;

import je.OrientationState;

import kg.i_2;

import ug.f_2;

public final class OrientationAction extends f_2 implements tg.a_2 {
    public final OrientationHandler handler;
    public final OrientationState $orientationState;

    public OrientationAction(OrientationHandler handler, OrientationState orientationState) {
        super(0);
        this.handler = handler;
        this.$orientationState = orientationState;
    }

    @Override
    public final Object b() {
        // Applies the state captured when the task was queued, even if a newer orientation has
        // since arrived.
        handler.session.getTransactionProcessor().updateOrientation(this.$orientationState);
        return i_2.a;
    }
}
