package com.dratazo.sdk.core.ui.manager;

import org.jdeferred.DoneCallback;

/**
 * Tells the script a transaction is complete once every proxy it created has loaded.
 */
public final class TransactionCompletedListener implements DoneCallback {
    private final PSCV8Manager manager;
    private final String uuid;

    public TransactionCompletedListener(PSCV8Manager manager, String uuid) {
        this.manager = manager;
        this.uuid = uuid;
    }

    @Override
    public final void onDone(Object result) {
        manager.executeScript("window.core.transactionCompleted('" + uuid + "')", null);
    }
}
