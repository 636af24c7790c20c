/*
 * Blends an EffectLayout background map from one description to another on each animation step. It
 * uses the linear kind when both maps have it, then the radial kind, and otherwise treats both as
 * solid. Numeric fields are interpolated linearly and colour stops through GradientInterpolator. A
 * fresh map is built on every call and passed to setBackground.
 */
package app.widget;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import anim.AnimationTarget;
import util.GradientInterpolator;

public final class GradientAnimationUpdater extends AnimationTarget.Updater {
    public final EffectLayout view;
    public final Map fromBackground;
    public final Map toBackground;

    public GradientAnimationUpdater(EffectLayout layerView, Map map, Map map2) {
        this.view = layerView;
        this.fromBackground = map;
        this.toBackground = map2;
    }

    @Override
    public final boolean update(float f) {
        HashMap hashMap = new HashMap();
        // A kind is used only when both ends have it. A linear-to-radial pair falls through to the
        // solid branch, where a missing "solid" key throws NullPointerException.
        if (this.fromBackground.containsKey("linear") && this.toBackground.containsKey("linear")) {
            Map map = (Map) this.fromBackground.get("linear");
            Map map2 = (Map) this.toBackground.get("linear");
            HashMap linear = new HashMap();
            // The angle moves linearly with no wrap-around. For example, 0 to 90 at f 0.5 gives
            // 45.0, but 350 to 10 sweeps back through 180.
            linear.put("angle", Double.valueOf(((Number) map.get("angle")).doubleValue() + ((((Number) map2.get("angle")).doubleValue() - ((Number) map.get("angle")).doubleValue()) * f)));
            linear.put("entries", GradientInterpolator.interpolateEntries((ArrayList) map.get("entries"), (ArrayList) map2.get("entries"), f));
            hashMap.put("linear", linear);
        } else if (this.fromBackground.containsKey("radial") && this.toBackground.containsKey("radial")) {
            Map map3 = (Map) this.fromBackground.get("radial");
            Map map4 = (Map) this.toBackground.get("radial");
            HashMap radial = new HashMap();
            // startX, startY and size are each interpolated on their own as from + (to - from) *
            // f.
            radial.put("startX", Double.valueOf(((Number) map3.get("startX")).doubleValue() + ((((Number) map4.get("startX")).doubleValue() - ((Number) map3.get("startX")).doubleValue()) * f)));
            radial.put("startY", Double.valueOf(((Number) map3.get("startY")).doubleValue() + ((((Number) map4.get("startY")).doubleValue() - ((Number) map3.get("startY")).doubleValue()) * f)));
            radial.put("size", Double.valueOf(((Number) map3.get("size")).doubleValue() + ((((Number) map4.get("size")).doubleValue() - ((Number) map3.get("size")).doubleValue()) * f)));
            radial.put("entries", GradientInterpolator.interpolateEntries((ArrayList) map3.get("entries"), (ArrayList) map4.get("entries"), f));
            hashMap.put("radial", radial);
        } else {
            Map map5 = (Map) this.fromBackground.get("solid");
            Map map6 = (Map) this.toBackground.get("solid");
            HashMap hashMap3 = new HashMap();
            hashMap3.put("rgba", GradientInterpolator.interpolateRgba((Map) map5.get("rgba"), (Map) map6.get("rgba"), f));
            hashMap.put("solid", hashMap3);
        }
        this.view.setBackground(hashMap);
        // Returns true, unlike the colour, float and transform updaters in this package, which
        // return false.
        return true;
    }
}
