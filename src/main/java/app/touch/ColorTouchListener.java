/*
 * Gives a view's GradientDrawable background a pressed color while a finger is down and restores
 * the theme's default color afterwards.
 */
package app.touch;

import android.graphics.drawable.GradientDrawable;
import android.view.MotionEvent;
import android.view.View;

import common.Theme;

public final class ColorTouchListener implements View.OnTouchListener {
    public final int color;
    public final GradientDrawable background;
    public final Theme state;

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        // Action 0 is ACTION_DOWN; every other action, including moves, resets the background to
        // the default color.
        if (event.getAction() == 0) {
            int pressedColor = this.color;
            this.background.setColor(pressedColor);
        } else {
            GradientDrawable drawable = this.background;
            int defaultColor = this.state.defaultColor;
            drawable.setColor(defaultColor);
        }

        // Returning false leaves the event unconsumed, so click handling on the view still runs.
        return false;
    }

    public ColorTouchListener(int color, GradientDrawable background, Theme state) {
        this.color = color;
        this.background = background;
        this.state = state;
    }
}
