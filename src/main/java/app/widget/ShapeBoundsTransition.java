/*
 * Animation updater that moves and resizes a shape by interpolating left, top, width and height
 * linearly between start and end bounds at the given time fraction.
 */
package app.widget;

import anim.AnimationTarget;

public final class ShapeBoundsTransition extends AnimationTarget.Updater {
    public final ShapeView target;

    public final float startLeft;

    public final float endLeft;

    public final float startTop;

    public final float endTop;

    public final float startWidth;

    public final float endWidth;

    public final float startHeight;

    public final float endHeight;

    @Override
    public final boolean update(float time) {
      // Each dimension uses start + (end - start) * time; left 0 to 100 at time 0.3 gives 30, and
      // time 1 lands exactly on the end values.
      this.target.setShapeBoundsLeft((this.endLeft - this.startLeft) * time + this.startLeft);
      this.target.setShapeBoundsTop((this.endTop - this.startTop) * time + this.startTop);
      this.target.setShapeBoundsWidth((this.endWidth - this.startWidth) * time + this.startWidth);
      this.target.setShapeBoundsHeight((this.endHeight - this.startHeight) * time + this.startHeight);
      return false;
    }

    /**
     * Arguments come in start/end pairs for each dimension; the fields are assigned in a different
     * order, but each takes its own argument.
     */
    public ShapeBoundsTransition(final ShapeView target, float startLeft, float endLeft, float startTop, float endTop,
                          float startWidth, float endWidth, float startHeight, float endHeight) {
        super();
        this.target = target;
        this.startLeft = startLeft;
        this.endLeft = endLeft;
        this.startTop = startTop;
        this.endTop = endTop;
        this.startWidth = startWidth;
        this.endHeight = endHeight;
        this.startHeight = startHeight;
        this.endWidth = endWidth;
    }
}
