/*
 * A StackView that claims every touch while user interaction is enabled, so touches do not reach
 * views behind it.
 */
package app.widget;

import android.content.Context;
import android.view.MotionEvent;

public final class TouchBlockingView extends StackView {
    public TouchBlockingView(Context context) {
        super(context);
    }

    @Override
    public final boolean onTouchEvent(MotionEvent motionEvent) {
        boolean handled = super.onTouchEvent(motionEvent);
        // super still runs first, so its own handling happens either way.
        return this.userInteractionEnabled ? true : handled;
    }
}
