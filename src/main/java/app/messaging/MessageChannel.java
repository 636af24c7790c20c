package app.messaging;

import app.util.Threads;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The hub's messages: publish sends an event to the channels named in the payload's "channels";
 * what arrives on a subscribed channel reaches the listeners on the main thread.
 */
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
        HashMap message = new HashMap(payload);
        message.put("action", "publish");
        message.put("event", event);
        ChannelHub.getInstance().send(message);
    }

    void deliver(String channel, String event, Object message) {
        Threads.runOnUiThread(() -> {
            for (Listener listener : listeners) {
                listener.onMessage(channel, event, message);
            }
        });
    }
}
