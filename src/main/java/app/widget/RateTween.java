/*
 * Animation updater that interpolates a VideoWidget's rate linearly: update(t) sets startRate +
 * (endRate - startRate) * t, so t = 0.5 from 1 to 3 gives 2, and it always returns false.
 */
package app.widget;

import anim.AnimationTarget;

public final class RateTween extends AnimationTarget.Updater
{
    public final VideoWidget target;
    public final float startRate;
    public final float endRate;

    public RateTween(VideoWidget target, float startRate, float endRate)
    {
        this.target = target;
        this.startRate = startRate;
        this.endRate = endRate;
    }

    @Override
    public final boolean update(float t) {
        target.setRate(startRate + (endRate - startRate) * t);
        return false;
    }
}
