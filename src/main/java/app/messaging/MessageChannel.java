package app.messaging;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/** Publishes an event to the listeners of the channels named in the payload's "channels". */
public final class MessageChannel {

    public interface Listener {
        void onMessage(String channel, String event, Object message);
    }

    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    public void addListener(Listener listener) {
        listeners.add(listener);
    }

    public void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    public void publish(String event, Map payload) {
        Object channels = payload.get("channels");
        Object message = payload.get("message");
        for (Object name : channels instanceof Collection ? (Collection) channels : new ArrayList()) {
            if (ChannelHub.getInstance().subscriptions.contains(String.valueOf(name))) {
                for (Listener listener : listeners) {
                    listener.onMessage(String.valueOf(name), event, message);
                }
            }
        }
    }
}
