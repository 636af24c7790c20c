package app.messaging;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * The realtime channels the app listens on: one per downloaded publication and one named after
 * the signed-in user. Messages go through the hub's MessageChannel.
 */
public final class ChannelHub {
    private static ChannelHub instance;
    private static final MessageChannel channel = new MessageChannel();
    public final Set<String> subscriptions = Collections.synchronizedSet(new LinkedHashSet<String>());
    public String userId;

    public static synchronized ChannelHub getInstance() {
        if (instance == null) {
            instance = new ChannelHub();
        }
        return instance;
    }

    public static MessageChannel getChannel() {
        return channel;
    }

    public void setUserId(String id) {
        if (userId != null) {
            subscriptions.remove(userId);
        }
        userId = id;
        if (id != null) {
            subscriptions.add(id);
        }
    }

    public void add(String publicationId) {
        if (publicationId != null) {
            subscriptions.add(publicationId);
        }
    }

    public void remove(String publicationId) {
        if (publicationId != null) {
            subscriptions.remove(publicationId);
        }
    }
}
