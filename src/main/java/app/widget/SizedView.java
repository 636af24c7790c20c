package app.widget;

import android.content.Context;
import android.graphics.Rect;

import androidx.core.view.ViewCompat;

import anim.AnimationTarget;

import java.util.Map;

/**
 * A {@link StackPage} keeping its bounds in line with the transform
 * {@link #getTransformWidth() width} and {@link #getTransformHeight() height}.
 */
public class SizedView extends StackPage {
    public final Rect bounds = new Rect();

    public SizedView(Context context) {
        super(context);
    }

    /**
     * Creates and returns the {@link AnimationTarget transform animation} corresponding to
     * the specified `transform`.
     * <p>
     * While this view has an empty size and has not passed the layout check,
     * the `transform` is applied immediately and `null` is returned.
     *
     * @param transform The transformation to apply
     * @return The created {@link AnimationTarget transform animation} or `null`
     */
    @Override
    public AnimationTarget animateTransform(Map transform) {
        // The transform is applied at once and null returned only when the check fails and width
        // plus height is zero.
        if (!ViewCompat.isLaidOut(this) && getWidth() + getHeight() == 0) {
            this.setTransform(transform);
            return null;
        }
        // In all other cases an animation is built and applied over time.
        return super.animateTransform(transform);
    }

    /**
     * Sets this view transformation
     * and updates its bounds according to the size if any.
     *
     * @param transform The transformation to apply
     */
    @Override
    public void setTransform(Map transform) {
        super.setTransform(transform);
        // Bounds change only when both width and height are present; a transform carrying just one
        // keeps the old bounds.
        if (transform != null && transform.containsKey("width") && transform.containsKey("height")) {
            this.bounds.set(0, 0, this.getTransformWidth(), this.getTransformHeight());
        }
    }
}
