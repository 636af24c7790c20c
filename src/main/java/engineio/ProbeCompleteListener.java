/*
 * Listener that takes a transport as its first argument and compares its name with the one held in
 * slot 0 of the shared array. Only when that slot is set and the names differ does it log at FINE
 * and call the wrapped listener with no arguments.
 */
package engineio;

import java.util.logging.Level;
import java.util.logging.Logger;

import emitter.EventEmitter;

public final class ProbeCompleteListener implements EventEmitter.Listener {

    public final EventEmitter.Listener listener;
    public final SyncView[] transports;

    public ProbeCompleteListener(SyncView[] transports, EventEmitter.Listener listener) {
        this.transports = transports;
        this.listener = listener;
    }

    @Override
    public final void call(Object... args) {
        SyncView transport = (SyncView) args[0];
        SyncView[] current = this.transports;

        if (current[0] != null && !transport.name.equals(current[0].name)) {
            Logger logger = EngineSocket.logger;
            if (logger.isLoggable(Level.FINE)) {
                logger.fine(String.format("'%s' works - aborting '%s'", transport.name, this.transports[0].name));
            }
            this.listener.call();
        }
    }
}
