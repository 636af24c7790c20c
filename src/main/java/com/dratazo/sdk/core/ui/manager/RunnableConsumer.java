package com.dratazo.sdk.core.ui.manager;

import org.jdeferred.DoneCallback;

/**
 * Runs a runnable once a promise is done; the result itself is not used.
 */
public final class RunnableConsumer implements DoneCallback {
    private final Runnable runnable;

    public RunnableConsumer(Runnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public final void onDone(Object result) {
        runnable.run();
    }
}
