package app.widget;

import anim.AnimationTarget;

/**
 * An {@link AnimationTarget.Updater} implementation
 * updating a {@link StackPager page}'s selected page index.
 */
public final class SliderProgressListener extends AnimationTarget.Updater {

    /**
     * A reference to the {@link StackPager} to update.
     */
    public final StackPager slider;

    /**
     * The source index to translate from.
     */
    public final int from;

    /**
     * The target index to translate to.
     */
    public final int to;

    /**
     * Creates an instance of {@link AnimationTarget.Updater} updating the specified `slider`
     * to translate between `from` and `to`.
     *
     * @param slider The target {@link StackPager page} to update
     * @param from   The source index to translate from
     * @param to     The target index to translate to
     */
    public SliderProgressListener(StackPager slider, int from, int to) {
        this.slider = slider;
        this.from = from;
        this.to = to;
    }

    /**
     * Updates the selected page index of the `slider` to be
     * a linear interpolation between `from` and `to` for the specified `progress`.
     *
     * @param progress The progress of the animation
     * @return Always `false`
     */
    @Override
    public final boolean update(float progress) {
        // Not clamped: progress outside 0..1 gives indices beyond from/to. Example: from 2, to 5,
        // progress 0.5 gives 2 + 3 * 0.5 = 3.5, rounded to 4.
        this.slider.setCurrentIndex(Math.round(this.from + (this.to - this.from) * progress), true);
        // Never reports completion; when the animation ends is left to its driver.
        return false;
    }
}
