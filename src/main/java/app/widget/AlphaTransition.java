/*
 * Animation updater that moves an EffectLayout's alpha in a straight line between two fixed values
 * as the animation factor advances.
 */
package app.widget;

import anim.AnimationTarget;

public final class AlphaTransition extends AnimationTarget.Updater {
    public final float fromAlpha;
    public final float toAlpha;
    public final EffectLayout view;

    @Override
    public final boolean update(float factor) {
        // A factor of 0 gives fromAlpha and 1 gives toAlpha; for example, from 0.2 to 1.0 at
        // factor 0.5 gives 0.6.
        this.view.setAlpha(this.fromAlpha + ((this.toAlpha - this.fromAlpha) * factor));
        return false;
    }

    public AlphaTransition(EffectLayout view, float fromAlpha, float toAlpha) {
        this.view = view;
        this.fromAlpha = fromAlpha;
        this.toAlpha = toAlpha;
    }
}
