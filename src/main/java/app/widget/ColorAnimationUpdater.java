/*
 * Moves an EffectLayout's background from one packed ARGB colour to another on each animation
 * step. It writes the blended colour as a solid background map of the form {"solid": {"rgba":
 * {red, green, blue, alpha}}}.
 */
package app.widget;

import android.graphics.Color;

import anim.AnimationTarget;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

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
        // The colour channels stay as 0–255 integers, but alpha is scaled to 0–1. For example, an
        // alpha byte of 128 becomes about 0.502.
        Map<String, Object> rgba = new HashMap<>();
        rgba.put("red", Color.red(color));
        rgba.put("green", Color.green(color));
        rgba.put("blue", Color.blue(color));
        rgba.put("alpha", Color.alpha(color) / 255f);
        layerView.setBackground(Collections.singletonMap("solid", Collections.singletonMap("rgba", rgba)));
        return false;
    }
}
