/*
 * Listener that ignores its own arguments and passes the fixed reason "transport closed" to the
 * wrapped listener.
 */
package engineio;

import emitter.EventEmitter;

public final class TransportClosedListener implements EventEmitter.Listener {

    public final EventEmitter.Listener listener;

    public TransportClosedListener(EventEmitter.Listener listener) {
        this.listener = listener;
    }

    @Override
    public final void call(Object... args) {
        this.listener.call("transport closed");
    }
}
