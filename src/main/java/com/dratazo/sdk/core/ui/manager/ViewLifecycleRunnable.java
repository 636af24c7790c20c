/*
 * Runnable that, when run, calls endAll, start and then cancelAll on one AnimationManager;
 * createViewCallback posts it to the main looper.
 */
package com.dratazo.sdk.core.ui.manager;

import anim.AnimationManager;

public final class ViewLifecycleRunnable implements Runnable {
    private final AnimationManager animationManager;

    @Override
    public final void run() {
        this.animationManager.endAll();
        this.animationManager.start();
        this.animationManager.cancelAll();
    }

    public ViewLifecycleRunnable(final AnimationManager animationManager) {
        this.animationManager = animationManager;
    }
}
