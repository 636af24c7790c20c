package app.widget;

import anim.AnimationTarget;

public final class ColorAnimationUpdater extends AnimationTarget.Updater {
    public final int fromColor;
    public final EffectLayout view;
    public final int toColor;

    public ColorAnimationUpdater(EffectLayout layerView, int fromColor, int toColor) {
        this.view = layerView;
        this.fromColor = fromColor;
        this.toColor = toColor;
    }

    @Override
    public final boolean update(float f) {
        EffectLayout layerView = this.view;
        // Blends the two ARGB colours through the view's evaluator, from fromColor at 0 to toColor
        // at 1.
        layerView.setBackgroundColor(((Integer) layerView.argbEvaluator.evaluate(f, Integer.valueOf(this.fromColor), Integer.valueOf(this.toColor))).intValue());
        return false;
    }
}
