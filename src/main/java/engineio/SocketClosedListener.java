/*
 * Listener that ignores its own arguments and passes the fixed reason "socket closed" to the
 * wrapped listener.
 */
package engineio;

import emitter.EventEmitter;

public final class SocketClosedListener implements EventEmitter.Listener {

    public final EventEmitter.Listener listener;

    public SocketClosedListener(EventEmitter.Listener listener) {
        this.listener = listener;
    }

    @Override
    public final void call(Object... args) {
        this.listener.call("socket closed");
    }
}
