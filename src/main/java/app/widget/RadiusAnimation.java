/*
 * Animation updater that moves an EffectLayout's four corner radii from one list of values to
 * another as the fraction advances.
 */
package app.widget;

import java.util.ArrayList;
import java.util.Arrays;

import anim.AnimationTarget;

public final class RadiusAnimation extends AnimationTarget.Updater {
    public final EffectLayout view;
    public final ArrayList fromValues;
    public final ArrayList toValues;

    public RadiusAnimation(EffectLayout view, ArrayList fromValues, ArrayList toValues) {
        this.view = view;
        this.fromValues = fromValues;
        this.toValues = toValues;
    }

    @Override
    public final boolean update(float fraction) {
        // Interpolate each of the four corner radii between the start and end values
        Float[] radii = new Float[4];
        for (int index = 0; index < 4; ++index) {
            // Both lists need at least four Numbers, truncated to int first; e.g. from 10 to 20 at
            // fraction 0.25 gives (20 - 10) * 0.25 + 10 = 12.5.
            float from = ((Number) this.fromValues.get(index)).intValue();
            radii[index] = (((Number) this.toValues.get(index)).intValue() - ((Number) this.fromValues.get(index)).intValue()) * fraction + from;
        }
        this.view.setRadius(new ArrayList(Arrays.asList(radii)));
        return true;
    }
}
