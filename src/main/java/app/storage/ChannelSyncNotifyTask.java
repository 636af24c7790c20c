/*
 * Carries a channel-sync event and, when run, calls the matching callback on every registered
 * channel delegate; DelegateRegistry.notifyChannelSync builds it and hands it to the serial
 * executor.
 */
package app.storage;

import com.dratazo.sdk.external.PSCChannel;
import com.dratazo.sdk.external.PSCException;
import com.dratazo.sdk.external.PSCViewer;


public final class ChannelSyncNotifyTask implements Runnable {
    public final DelegateRegistry owner;
    public final int kind;
    public final PSCChannel channel;
    public final PSCException error;

    public ChannelSyncNotifyTask(DelegateRegistry registry, int kind, PSCException error) {
        this.owner = registry;
        this.kind = kind;
        this.channel = null;
        this.error = error;
    }

    @Override
    public final void run() {
        // Kind is 1-based: 1 calls start, 2 finish and 3 error, the only callback given the stored
        // exception; any other value notifies nobody.
        switch (this.kind - 1) {
            case 0:
                for (PSCViewer.PSCChannelDelegate delegate : this.owner.channelDelegates) {
                    delegate.onChannelSynchronizationStart(this.channel);
                }
                break;
            case 1:
                for (PSCViewer.PSCChannelDelegate delegate : this.owner.channelDelegates) {
                    delegate.onChannelSynchronizationFinish(this.channel);
                }
                break;
            case 2:
                for (PSCViewer.PSCChannelDelegate delegate : this.owner.channelDelegates) {
                    delegate.onChannelSynchronizationError(this.channel, this.error);
                }
        }
    }
}
