/*
 * Groups several ViewPropertyAnimatorCompat animations so that they start together with a shared
 * start delay and interpolator, and report to one listener as a whole. Animators are collected
 * with add before start. Start configures each one, attaches the shared ListenerAdapter and
 * launches it. The started flag blocks adding and restarting until every animation has ended or
 * cancel is called. The adapter forwards only the first start callback, and by counting end
 * callbacks against the list size it forwards a single end callback.
 */
package animation;

import android.view.View;
import android.view.animation.Interpolator;

import androidx.core.view.ViewPropertyAnimatorCompat;
import androidx.core.view.ViewPropertyAnimatorListener;
import androidx.core.view.ViewPropertyAnimatorListenerAdapter;

import java.util.ArrayList;

public final class AnimatorSet {

    /**
     * A negative value means no delay is set, so each animator keeps its own; start applies the
     * value only when it is zero or more.
     */
    public long startDelay = -1;
    public Interpolator interpolator;
    public ViewPropertyAnimatorListener listener;
    public boolean started;

    public final ListenerAdapter listenerAdapter = new ListenerAdapter();
    public final ArrayList<ViewPropertyAnimatorCompat> animators = new ArrayList<>();

    public final class ListenerAdapter extends ViewPropertyAnimatorListenerAdapter {

        /**
         * Despite its name, this is true from the first start callback until the whole set
         * finishes, which suppresses repeated start notifications.
         */
        public boolean ended = false;
        public int endCount = 0;

        // Notifies the listener only once, when the first animation starts
        @Override
        public final void onAnimationStart(View view) {
            if (ended) {
                return;
            }

            ended = true;
            if (listener != null) {
                listener.onAnimationStart(view);
            }
        }

        // Notifies the listener after every animation has ended
        @Override
        public final void onAnimationEnd(View view) {
            // With three animators, the third end callback makes endCount 3, equal to the size, so
            // the listener is told once; the two earlier calls return early.
            if (++endCount != animators.size()) {
                return;
            }
            if (listener != null) {
                listener.onAnimationEnd(view);
            }

            // Resetting all three flags here lets the same set be started again and report afresh.
            endCount = 0;
            ended = false;
            started = false;
        }
    }

    public final void cancel() {
        if (!started) {
            return;
        }

        for (ViewPropertyAnimatorCompat animator : animators) {
            animator.cancel();
        }

        started = false;
    }

    /**
     * Adds are ignored while running, so the size used to count end callbacks stays fixed.
     */
    public final AnimatorSet add(ViewPropertyAnimatorCompat animator) {
        if (!started) {
            animators.add(animator);
        }
        return this;
    }

    public final void start() {
        if (started) {
            return;
        }

        for (ViewPropertyAnimatorCompat animator : animators) {
            if (startDelay >= 0) {
                animator.setStartDelay(startDelay);
            }
            if (interpolator != null) {
                animator.setInterpolator(interpolator);
            }
            animator.setListener(listenerAdapter);
            animator.start();
        }

        started = true;
    }
}
