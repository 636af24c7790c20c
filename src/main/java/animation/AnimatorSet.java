package animation;

import android.view.View;
import android.view.animation.Interpolator;

import fd.a_2;
import i0.j0_2;
import i0.k0_2;

import java.util.ArrayList;

/**
 * Runs a fixed group of animators together; the group cannot grow while it is running.
 */
public final class AnimatorSet {

    /**
     * A negative value means no delay is passed on, so each animator keeps its own.
     */
    public long startDelay = -1;
    public Interpolator interpolator;
    public k0_2 listener;
    public boolean started;

    public final ListenerAdapter listenerAdapter = new ListenerAdapter();
    public final ArrayList<j0_2> animators = new ArrayList<>();

    public final class ListenerAdapter extends a_2 {

        public boolean ended = false;
        public int endCount = 0;

        // Notifies the listener only once, when the first animation starts
        @Override
        public final void c() {
            if (ended) {
                return;
            }

            ended = true;
            if (listener != null) {
                listener.c();
            }
        }

        // Notifies the listener after every animation has ended
        @Override
        public final void b() {
            // add() is ignored while started, so the size stays fixed for one run and the listener
            // ends once, after the last animator.
            if (++endCount != animators.size()) {
                return;
            }
            if (listener != null) {
                listener.b();
            }

            // Resetting here lets the same set start again and report start and end anew.
            endCount = 0;
            ended = false;
            started = false;
        }
    }

    public final void cancel() {
        if (!started) {
            return;
        }

        for (j0_2 animator : animators) {
            animator.b();
        }

        started = false;
    }

    public final AnimatorSet add(j0_2 animator) {
        if (!started) {
            animators.add(animator);
        }
        return this;
    }

    public final void start() {
        if (started) {
            return;
        }

        for (j0_2 animator : animators) {
            if (startDelay >= 0) {
                animator.c(startDelay);
            }
            if (interpolator != null) {
                // Views whose reference returns null are skipped here and at start.
                View view = animator.a.get();
                if (view != null) {
                    view.animate().setInterpolator(interpolator);
                }
            }
            if (listener != null) {
                animator.d(listenerAdapter);
            }

            View view = animator.a.get();
            if (view != null) {
                view.animate().start();
            }
        }

        started = true;
    }
}
