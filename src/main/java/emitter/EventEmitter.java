/*
 * Keeps an ordered list of listeners per event name and calls them synchronously, on the emitting
 * thread, in the order they were added; each method returns the emitter so calls can be chained.
 */
package emitter;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Named events with listeners, as the engine.io socket and its transports use them.
 */
public class EventEmitter {
    public interface Listener {
        void call(Object... args);
    }

    /**
     * Copy-on-write lists let on and off run during an emit, which goes on over the list as it was
     * when the emit began.
     */
    private final Map<String, List<Listener>> listeners = new ConcurrentHashMap<>();

    public EventEmitter on(String event, Listener listener) {
        listeners.computeIfAbsent(event, name -> new CopyOnWriteArrayList<>()).add(listener);
        return this;
    }

    public EventEmitter off(String event, Listener listener) {
        List<Listener> list = listeners.get(event);
        if (list != null) {
            // Removes only the first equal entry, so a listener added twice still fires once after
            // one off.
            list.remove(listener);
        }
        return this;
    }

    public EventEmitter emit(String event, Object... args) {
        List<Listener> list = listeners.get(event);
        if (list != null) {
            for (Listener listener : list) {
                listener.call(args);
            }
        }
        return this;
    }
}
