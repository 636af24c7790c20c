package app.widget;

import anim.AnimationTarget;

/**
 * An {@link AnimationTarget.Updater} implementation
 * responsible for forwarding the progress to an underlying {@link AnimationTarget}.
 */
public final class ForwardingProgressListener extends AnimationTarget.Updater {

    /**
     * A reference to the {@link AnimationTarget} to forward the progress to.
     */
    public final AnimationTarget target;

    /**
     * Creates an instance of {@link AnimationTarget.Updater} forwarding the progress
     * to the specified `child` {@link AnimationTarget}.
     *
     * @param child The {@link AnimationTarget} to forward the progress to
     */
    public ForwardingProgressListener(AnimationTarget child) {
        // The child must not be null; update calls it without a check.
        this.target = child;
    }

    /**
     * Forwards the `progress` to the {@link AnimationTarget} {@link #target}
     * by calling {@link AnimationTarget#update(float)}.
     *
     * @param progress The progress of the animation to forward to its {@link #target}
     * @return The result of the {@link #target}'s update
     */
    @Override
    public final boolean update(float progress) {
        // The child's return value decides whether the animation reports done.
        return this.target.update(progress);
    }
}
