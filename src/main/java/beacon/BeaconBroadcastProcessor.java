/*
 * Lazily created process-wide singleton that counts register calls in a shared counter. Each
 * register call increments the counter, logs its value and then calls unregister, so the counter
 * ends where it started.
 */
package beacon;

import android.content.Context;

import logging.Logger;

public final class BeaconBroadcastProcessor {

    public static BeaconBroadcastProcessor instance = null;

    public int registerCount = 0;

    /**
     * Synchronized, so concurrent first calls still create a single instance.
     */
    public static synchronized BeaconBroadcastProcessor getInstance(Context context) {
        if (BeaconBroadcastProcessor.instance == null) {
            BeaconBroadcastProcessor.instance = new BeaconBroadcastProcessor();
        }
        return BeaconBroadcastProcessor.instance;
    }

    public final void register() {
        registerCount++;

        Logger.log("BeaconLocalBroadcastProcessor",
                "Register calls: global=" + registerCount);

        // Because unregister decrements, one register call leaves registerCount unchanged:
        // starting from 0 it logs "global=1" and then returns to 0.
        unregister();
    }

    public final void unregister() {
        registerCount--;
    }
}
