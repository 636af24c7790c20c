/*
 * Adds a channel delegate to the registry's list when run, skipping one already present (by
 * equals), so it is not notified twice.
 */
package app.storage;

import com.dratazo.sdk.external.PSCViewer;

public final class ChannelAddTask implements Runnable {
    public final DelegateRegistry owner;
    public final PSCViewer.PSCChannelDelegate delegate;

    public ChannelAddTask(DelegateRegistry registry, PSCViewer.PSCChannelDelegate delegate) {
        this.owner = registry;
        this.delegate = delegate;
    }

    @Override
    public final void run() {
        if (!this.owner.channelDelegates.contains(this.delegate)) {
            this.owner.channelDelegates.add(this.delegate);
        }
    }
}
