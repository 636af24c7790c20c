/*
 * Removes the first equal channel delegate from the registry's list when run; removing one that is
 * absent changes nothing.
 */
package app.storage;

import com.dratazo.sdk.external.PSCViewer;

public final class ChannelRemoveTask implements Runnable {
    public final DelegateRegistry owner;
    public final PSCViewer.PSCChannelDelegate delegate;

    public ChannelRemoveTask(DelegateRegistry registry, PSCViewer.PSCChannelDelegate delegate) {
        this.owner = registry;
        this.delegate = delegate;
    }

    @Override
    public final void run() {
        this.owner.channelDelegates.remove(this.delegate);
    }
}
