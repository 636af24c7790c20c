package app.widget;

import anim.AnimationTarget;

/**
 * Sets the AudioView volume by linear interpolation between from and to. For example, progress
 * 0.25 from 0.2 to 1.0 gives 0.4.
 */
public final class VolumeAnimation extends AnimationTarget.Updater {
    public final AudioView view;
    public final float from;
    public final float to;

    public VolumeAnimation(AudioView mediaPlayer, float from, float to) {
        this.view = mediaPlayer;
        this.from = from;
        this.to = to;
    }

    @Override
    public final boolean update(float f) {
        view.setVolume(((to - from) * f) + from);
        return false;
    }
}
