package engineio;

import java.util.logging.Logger;

import emitter.EventEmitter;

/**
 * The engine.io socket's state: it is closed once, telling its "close" listeners why.
 */
public class EngineSocket extends EventEmitter {
    public enum ReadyState { OPENING, OPEN, CLOSED }

    public static final Logger logger = Logger.getLogger(EngineSocket.class.getName());

    public ReadyState readyState = ReadyState.OPENING;

    public void onClose(String reason, Exception error) {
        if (readyState == ReadyState.CLOSED) {
            return;
        }
        readyState = ReadyState.CLOSED;
        emit("close", reason, error);
    }
}
