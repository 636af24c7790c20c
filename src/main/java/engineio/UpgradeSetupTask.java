/*
 * Runnable that detaches listeners in one step: the open, error and close listeners from the
 * transport in slot 0 of the shared array, and the close and upgrading listeners from the socket.
 * The constructor only stores the listeners it is given, and nothing is removed until run is
 * called.
 */
package engineio;

import emitter.EventEmitter;

public final class UpgradeSetupTask implements Runnable {

    public final EventEmitter.Listener closeListener;
    public final EventEmitter.Listener errorListener;
    public final EventEmitter.Listener openListener;
    public final EngineSocket socket;
    public final EventEmitter.Listener transportCloseListener;
    public final EventEmitter.Listener upgradingListener;
    public final SyncView[] transports;

    public UpgradeSetupTask(SyncView[] transports, EventEmitter.Listener openListener, EventEmitter.Listener errorListener, EventEmitter.Listener closeListener, EngineSocket socket, EventEmitter.Listener transportCloseListener, EventEmitter.Listener upgradingListener) {
        this.transports = transports;
        this.openListener = openListener;
        this.errorListener = errorListener;
        this.closeListener = closeListener;
        this.socket = socket;
        this.transportCloseListener = transportCloseListener;
        this.upgradingListener = upgradingListener;
    }

    @Override
    public final void run() {
        // Slot 0 is read at run time, not at construction, so whichever transport the array holds
        // then is the one cleaned up; a null slot throws NullPointerException.
        this.transports[0].off("open", this.openListener);
        this.transports[0].off("error", this.errorListener);
        this.transports[0].off("close", this.closeListener);
        this.socket.off("close", this.transportCloseListener);
        this.socket.off("upgrading", this.upgradingListener);
    }
}
