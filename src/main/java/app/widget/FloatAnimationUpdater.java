/*
 * Moves an AudioView's playback rate in a straight line from one value to another on each
 * animation step.
 */
package app.widget;

import anim.AnimationTarget;

public final class FloatAnimationUpdater extends AnimationTarget.Updater {
    public final AudioView target;
    public final float from;
    public final float to;

    public FloatAnimationUpdater(AudioView audioView, float from, float to) {
        this.target = audioView;
        this.from = from;
        this.to = to;
    }

    @Override
    public final boolean update(float pct) {
        AudioView audioView = this.target;
        float start = this.from;
        // Linear interpolation. For example, from 1.0 to 2.0 at pct 0.25 gives 1.25.
        float val = start + (pct * (this.to - start));
        audioView.setPlaybackRate(val);
        return false;
    }
}
