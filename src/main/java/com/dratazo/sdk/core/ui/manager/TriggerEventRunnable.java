package com.dratazo.sdk.core.ui.manager;

/**
 * Sends one event of a unit to the script, as added by its addEventListener.
 */
public final class TriggerEventRunnable implements Runnable {
    private final PSCV8Manager manager;
    private final String proxyId;
    private final String eventType;

    public TriggerEventRunnable(PSCV8Manager manager, String proxyId, String eventType) {
        this.manager = manager;
        this.proxyId = proxyId;
        this.eventType = eventType;
    }

    @Override
    public final void run() {
        manager.executeScript("window.core.triggerEvent('" + proxyId + "', '" + eventType + "')", null);
    }
}
