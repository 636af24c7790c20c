package com.dratazo.sdk.core.ui.manager;

import app.publication.ListenerAdapter;

import com.dratazo.sdk.external.PSCException;

/**
 * Watches window.main: when the script fails to start, whoever opened the folder is told, since
 * setData will never come.
 */
public final class ViewerContextInitializer extends WorldManager.ScriptCallback {
    private final PSCV8Manager manager;

    public ViewerContextInitializer(PSCV8Manager manager) {
        this.manager = manager;
    }

    @Override
    public final void onError(Exception e) {
        if (manager.listener instanceof ListenerAdapter && ((ListenerAdapter) manager.listener).callback != null) {
            ((ListenerAdapter) manager.listener).callback.onError(new PSCException(PSCException.PSCExceptionType.Unknown));
        }
    }
}
