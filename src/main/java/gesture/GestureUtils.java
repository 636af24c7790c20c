/*
 * The four methods share one loop and differ only in the EffectLayout handler they call. The walk
 * starts at the parent passed in, so the view itself is never asked. It ends at the first handler
 * that returns true, or at the root, where getParent gives null. Nothing tells the caller whether
 * any ancestor took the gesture.
 */
package gesture;

import android.view.MotionEvent;
import android.view.ViewParent;

import app.widget.EffectLayout;

/**
 * Offers a gesture a view did not consume to each ancestor EffectLayout, nearest first, until
 * one consumes it.
 */
public final class GestureUtils {

    public static void dispatchSingleTapUp(MotionEvent e, ViewParent parent) {
        // For a view inside a FrameLayout inside an EffectLayout, the FrameLayout is skipped and
        // the EffectLayout's onSingleTapUp decides; if it returns false, the walk goes on above
        // it.
        while (parent != null && !((parent instanceof EffectLayout) && ((EffectLayout) parent).onSingleTapUp(e))) {
            parent = parent.getParent();
        }
    }

    public static void dispatchSingleTapConfirmed(MotionEvent e, ViewParent parent) {
        while (parent != null && !((parent instanceof EffectLayout) && ((EffectLayout) parent).onSingleTapConfirmed(e))) {
            parent = parent.getParent();
        }
    }

    public static void dispatchDoubleTap(MotionEvent e, ViewParent parent) {
        while (parent != null && !((parent instanceof EffectLayout) && ((EffectLayout) parent).onDoubleTap(e))) {
            parent = parent.getParent();
        }
    }

    public static void dispatchFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY, ViewParent parent) {
        // Both events and both velocities pass unchanged to every layout asked.
        while (parent != null && !((parent instanceof EffectLayout) && ((EffectLayout) parent).onFling(e1, e2, velocityX, velocityY))) {
            parent = parent.getParent();
        }
    }
}
