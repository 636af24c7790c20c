/*
 * Layout that caps its measured size at optional maximums and passes the tap, double-tap and fling
 * gestures it does not handle on to its parent through GestureUtils.
 */
package app.widget;

import android.content.Context;
import android.view.MotionEvent;

import gesture.GestureUtils;

public final class SizeLimitedView extends EffectLayout {
    /**
     * Zero means no limit for that dimension.
     */
    public int maxWidth;
    public int maxHeight;

    public SizeLimitedView(Context context) {
        super(context);
        this.maxWidth = 0;
        this.maxHeight = 0;
    }

    public void setMaximumWidth(int width) {
        this.maxWidth = width;
        // Requests layout so the new cap takes effect on the next measure pass.
        this.requestLayout();
    }

    public void setMaximumHeight(int height) {
        this.maxHeight = height;
        this.requestLayout();
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The superclass measures first and its result is then clamped; e.g. a measured width of
        // 500 with maxWidth 300 becomes 300, while 200 stays 200.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = this.getMeasuredWidth();
        int height = this.getMeasuredHeight();
        if (this.maxWidth != 0) {
            width = Math.min(width, this.maxWidth);
        }

        if (this.maxHeight != 0) {
            height = Math.min(height, this.maxHeight);
        }

        this.setMeasuredDimension(width, height);
    }

    @Override
    public final boolean onSingleTapUp(MotionEvent event) {
        // When the superclass does not handle the tap, the event is forwarded to the parent and
        // false is returned; the double-tap and fling handlers below follow the same pattern.
        if (!super.onSingleTapUp(event)) {
            GestureUtils.dispatchSingleTapUp(event, this.getParent());
            return false;
        } else {
            return true;
        }
    }

    @Override
    public final boolean onSingleTapConfirmed(MotionEvent event) {
        if (!super.onSingleTapConfirmed(event)) {
            GestureUtils.dispatchSingleTapConfirmed(event, this.getParent());
            return false;
        } else {
            return true;
        }
    }

    @Override
    public final boolean onDoubleTap(MotionEvent event) {
        if (!super.onDoubleTap(event)) {
            GestureUtils.dispatchDoubleTap(event, this.getParent());
            return false;
        } else {
            return true;
        }
    }

    @Override
    public final boolean onFling(MotionEvent start, MotionEvent end, float velocityX, float velocityY) {
        if (start != null && end != null) {
            if (!super.onFling(start, end, velocityX, velocityY)) {
                GestureUtils.dispatchFling(start, end, velocityX, velocityY, this.getParent());
                return false;
            } else {
                return true;
            }
        } else {
            // A fling with a null start or end event is neither handled nor forwarded.
            return false;
        }
    }
}
