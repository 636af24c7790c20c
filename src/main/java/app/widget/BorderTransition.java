/*
 * Animation updater that blends a shape's border between two states. Weight is interpolated
 * linearly, and color goes channel by channel through the shape's ARGB evaluator.
 */
package app.widget;

import anim.AnimationTarget;

public final class BorderTransition extends AnimationTarget.Updater {
    public final ShapeView target;

    public final float startWeight;

    public final float endWeight;

    public final int startColor;

    public final int endColor;

    @Override
    public final boolean update(float time) {
        // Time 0 gives the start value and 1 the end value; weight 2 to 6 at time 0.25 gives 3.
        this.target.setBorderWeight((this.endWeight - this.startWeight) * time + this.startWeight);
        this.target.setBorderColor((Integer)this.target.argbEvaluator.evaluate(time, this.startColor, this.endColor));
        return true;
    }

    public BorderTransition(final ShapeView target, float startWeight, float endWeight, int startColor, int endColor) {
        super();
        this.target = target;
        this.startWeight = startWeight;
        this.endWeight = endWeight;
        this.startColor = startColor;
        this.endColor = endColor;
    }
}
