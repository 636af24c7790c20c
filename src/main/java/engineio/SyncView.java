package engineio;

import emitter.EventEmitter;

/**
 * A transport of the engine.io socket (polling or websocket), known by its name.
 */
public class SyncView extends EventEmitter {
    public final String name;

    public SyncView(String name) {
        this.name = name;
    }
}
