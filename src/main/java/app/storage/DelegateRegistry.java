/*
 * Process-wide holder of the channel and publication delegate lists, created lazily by
 * getInstance. Its notify methods wrap an event in a ChannelSyncNotifyTask or PublicationEventTask
 * and pass it to Threads.runOnSerialExecutor instead of calling delegates directly.
 */
package app.storage;

import com.dratazo.sdk.external.PSCException;
import com.dratazo.sdk.external.PSCPublication;
import com.dratazo.sdk.external.PSCViewer;

import java.util.ArrayList;

import app.util.Threads;

public final class DelegateRegistry {
    public static DelegateRegistry instance;
    public ArrayList<PSCViewer.PSCChannelDelegate> channelDelegates = new ArrayList<>();
    public ArrayList<PSCViewer.PSCPublicationDelegate> publicationDelegates = new ArrayList<>();

    public DelegateRegistry() {
    }

    public static DelegateRegistry getInstance() {
        if (instance == null) {
            instance = new DelegateRegistry();
        }

        return instance;
    }

    public final void notifyChannelSync(int update, PSCException error) {
        Threads.runOnSerialExecutor(new ChannelSyncNotifyTask(this, update, error));
    }

    /**
     * The task constructor takes the publication before the event kind, in the opposite order to
     * this method.
     */
    public final void notifyPublicationEvent(int event, PSCPublication publication, PSCException error) {
        Threads.runOnSerialExecutor(new PublicationEventTask(this, publication, event, error));
    }
}
