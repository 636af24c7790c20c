/*
 * Keeps one engine.io socket to the hub and the set of subscribed channel names. Every outgoing
 * message goes through send, which calls connect first. So a closed socket or a changed hub URL
 * gets a new socket that resubscribes to the whole set before the message goes out. Incoming
 * socket messages are parsed and handed to the shared MessageChannel.
 */
package app.messaging;

import app.config.AppGlobals;

import app.storage.BeaconScanner;
import app.util.JsonBridge;

import engineio.EngineSocket;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * The realtime channels the app listens on: one per downloaded publication and one named after
 * the signed-in user, subscribed to on the hub's engine.io socket (the setting psc_hub_url).
 * Messages go through the hub's MessageChannel; one with key "beacon" carries a BeaconScanner action.
 */
public final class ChannelHub {
    private static ChannelHub instance;
    /**
     * Static, so getChannel and deliver work on the same channel object; the constructor adds the
     * beacon listener to it.
     */
    private static final MessageChannel channel = new MessageChannel();
    /**
     * Insertion-ordered and synchronized. A snapshot by iteration must hold the set's own lock, as
     * subscription does.
     */
    public final Set<String> subscriptions = Collections.synchronizedSet(new LinkedHashSet<String>());
    public String userId;
    public EngineSocket socket;

    private ChannelHub() {
        channel.addListener((name, event, message) -> {
            HashMap map = JsonBridge.fromJson(String.valueOf(message), HashMap.class);
            // A message whose JSON parses to nothing, or whose key is not "beacon", is ignored by
            // this listener. Beacon data that is not a map is passed as null.
            if (map != null && "beacon".equals(map.get("key"))) {
                if (BeaconScanner.instance == null) {
                    BeaconScanner.instance = new BeaconScanner();
                }
                Object data = map.get("data");
                BeaconScanner.instance.handleAction(data instanceof HashMap ? (HashMap) data : null);
            }
        });
        connect();
    }

    public static synchronized ChannelHub getInstance() {
        if (instance == null) {
            instance = new ChannelHub();
        }
        return instance;
    }

    public static MessageChannel getChannel() {
        return channel;
    }

    /** The socket to the hub's address, opened anew (subscribing to every channel) when none is open to it. */
    synchronized EngineSocket connect() {
        String url = AppGlobals.setting("psc_hub_url");
        // Without a configured hub address nothing connects, and send drops its message.
        if (url == null) {
            return null;
        }
        // A socket is reused only while it is not closed and its uri equals the current setting.
        // For example, after the setting changes, the old socket is closed and replaced.
        if (socket == null || socket.readyState == EngineSocket.ReadyState.CLOSED || !socket.uri.equals(url)) {
            if (socket != null) {
                socket.close();
            }
            socket = new EngineSocket(url);
            socket.on("message", args -> {
                Map map = JsonBridge.fromJson((String) args[0], HashMap.class);
                if (map != null) {
                    channel.deliver(String.valueOf(map.get("channel")), String.valueOf(map.get("event")),
                            map.get("message"));
                }
            });
            socket.open();
            // Each new socket subscribes to every channel collected so far, restoring them after a
            // reconnect.
            socket.send(JsonBridge.toJson(subscription("subscribe", subscriptions), null));
        }
        return socket;
    }

    void send(Map message) {
        EngineSocket hub = connect();
        if (hub != null) {
            hub.send(JsonBridge.toJson(message, null));
        }
    }

    private static Map subscription(String action, Collection<String> channels) {
        HashMap message = new HashMap();
        message.put("action", action);
        // Copying under the set's lock keeps a concurrent add or remove from breaking the
        // iteration.
        synchronized (channels) {
            message.put("channels", new ArrayList<>(channels));
        }
        return message;
    }

    public void setUserId(String id) {
        // The previous user's channel is dropped first, so switching users leaves only the new
        // user's channel subscribed.
        if (userId != null) {
            subscriptions.remove(userId);
            send(subscription("unsubscribe", Collections.singleton(userId)));
        }
        userId = id;
        if (id != null) {
            subscriptions.add(id);
            send(subscription("subscribe", Collections.singleton(id)));
        }
    }

    public void add(String publicationId) {
        if (publicationId != null) {
            subscriptions.add(publicationId);
            send(subscription("subscribe", Collections.singleton(publicationId)));
        }
    }

    public void remove(String publicationId) {
        if (publicationId != null) {
            subscriptions.remove(publicationId);
            send(subscription("unsubscribe", Collections.singleton(publicationId)));
        }
    }
}
