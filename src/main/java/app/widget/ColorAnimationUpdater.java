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
        // at 1, into the solid background the view draws.
        int color = ((Integer) layerView.argbEvaluator.evaluate(f, Integer.valueOf(this.fromColor), Integer.valueOf(this.toColor))).intValue();
        java.util.Map<String, Object> rgba = new java.util.HashMap<>();
        rgba.put("red", android.graphics.Color.red(color));
        rgba.put("green", android.graphics.Color.green(color));
        rgba.put("blue", android.graphics.Color.blue(color));
        rgba.put("alpha", android.graphics.Color.alpha(color) / 255f);
        layerView.setBackground(java.util.Collections.singletonMap("solid", java.util.Collections.singletonMap("rgba", rgba)));
        return false;
    }
}
