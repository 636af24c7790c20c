/*
 * A MediaController that moves its parent frame into the anchor's parent, pinned to the bottom,
 * and fades it in and out. show fades the frame to alpha 1 and hide fades it to 0. FadeListener
 * sets the frame visible when a fade-in starts from 0 and sets it GONE when a fade-out ends at 0.
 * A touch listener on the anchor's parent toggles the controls on each press.
 */
package playercontrols;

import android.animation.Animator;
import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.MediaController;

public final class FloatingMediaController extends MediaController {

    public final FadeListener fadeListener;
    public final TouchToggleListener touchListener;
    /**
     * Set only in setAnchorView; show and hide call methods on it, so a non-null anchor must be
     * set before either runs.
     */
    public FrameLayout container;
    public View anchorView;

    public FloatingMediaController(Context context) {
        super(context);
        container = null;
        anchorView = null;
        fadeListener = new FadeListener();
        touchListener = new TouchToggleListener();
    }

    @Override
    public final void hide() {
        super.hide();
        container.animate().setListener(fadeListener).alpha(0f).start();
    }

    @Override
    public void setAnchorView(View view) {
        // When re-anchoring, the frame and the touch listener are first removed from the previous
        // parent.
        if (anchorView != null) {
            ViewGroup viewGroup = (ViewGroup) container.getParent();
            viewGroup.removeView(container);
            viewGroup.setOnTouchListener(null);
        }

        anchorView = view;

        if (anchorView != null) {
            // The controller's own parent must be a FrameLayout, and that frame's current parent
            // must be a LinearLayout or null, because of the casts below.
            container = (FrameLayout) getParent();
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            layoutParams.gravity = Gravity.BOTTOM;
            ViewGroup viewGroup1 = (ViewGroup) anchorView.getParent();
            viewGroup1.setOnTouchListener(touchListener);
            // The frame is detached before addView, because a view that still has a parent cannot
            // be added to another one.
            LinearLayout viewGroup2 = (LinearLayout) container.getParent();
            if (viewGroup2 != null) {
                viewGroup2.removeView(container);
            }
            // Starts the frame at the alpha that matches the current showing state, so the next
            // fade begins from the right value.
            container.setAlpha(isShowing() ? 1f : 0f);
            viewGroup1.addView(container, layoutParams);
        }

        super.setAnchorView(view);
    }

    @Override
    public final void show(int timeout) {
        super.show(timeout);
        container.animate().alpha(1f).start();
    }

    @Override
    public void setMediaPlayer(MediaPlayerControl player) {
        super.setMediaPlayer(player);
    }

    /**
     * Visibility changes only at alpha 0: a frame still at 0 when a fade starts becomes visible,
     * and a frame that has faded to 0 is set GONE so it takes no space or touches.
     */
    private final class FadeListener implements Animator.AnimatorListener {
        @Override
        public final void onAnimationCancel(Animator animation) {
        }

        @Override
        public final void onAnimationEnd(Animator animator) {
            if (container.getAlpha() == 0f) {
                container.setVisibility(View.GONE);
            }
        }

        @Override
        public final void onAnimationRepeat(Animator animation) {
        }

        @Override
        public final void onAnimationStart(Animator animator) {
            if (container.getAlpha() == 0f) {
                container.setVisibility(View.VISIBLE);
            }
        }
    }

    private final class TouchToggleListener implements View.OnTouchListener {

        /**
         * A press shows the controls for 3000 ms when they are hidden and hides them when they are
         * shown; a cancel always hides them. Every event returns true, so this listener keeps the
         * whole gesture.
         */
        @Override
        public final boolean onTouch(View v, MotionEvent ev) {
            switch (ev.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    if (isShowing()) {
                        hide();
                    } else {
                        show(3000);
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                    hide();
                    break;
                default:
                    break;
            }
            return true;
        }
    }
}
