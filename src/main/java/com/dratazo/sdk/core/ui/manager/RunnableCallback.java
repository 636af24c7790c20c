package com.dratazo.sdk.core.ui.manager;

import androidx.dynamicanimation.animation.DynamicAnimation;

/**
 * Runs a runnable when a spring comes to rest; two callbacks on the same runnable are equal, so a
 * spring takes it once.
 */
public final class RunnableCallback implements DynamicAnimation.OnAnimationEndListener {
    private final Runnable runnable;

    public RunnableCallback(Runnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public final void onAnimationEnd(DynamicAnimation animation, boolean canceled, float value, float velocity) {
        runnable.run();
    }

    @Override
    public final boolean equals(Object other) {
        return other instanceof RunnableCallback && ((RunnableCallback) other).runnable == runnable;
    }

    @Override
    public final int hashCode() {
        return runnable.hashCode();
    }
}
