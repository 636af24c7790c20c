// A stand-in for the platform's realtime hub: an engine.io (protocol 3) server on loopback over the long-polling
// transport, relaying plainly: a client's message {"action":"subscribe"|"unsubscribe","channels":[...]} changes its
// channels, {"action":"publish","event":...,"channels":[...],"message":...} reaches every client subscribed to one
// of the channels as {"event":...,"channel":...,"message":...}.
// Start: java stubs.hub.HubServer <port>; point the setting psc_hub_url at it.
package stubs.hub;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import stubs.LoopbackServer;

/**
 * Keeps each session until the client posts a close packet or stop() runs, and never expires one.
 * An engine.io server closes a client that misses its ping deadline. The open packet offers no
 * upgrades, so clients stay on long-polling. A POST packet of any type other than ping, close or
 * message is skipped without reply.
 */
public final class HubServer extends LoopbackServer {
    static final long PING_INTERVAL = 25000;
    static final long PING_TIMEOUT = 5000;

    /** A client's channels and the packets waiting for its next poll. */
    static final class Session {
        final Set<String> channels = ConcurrentHashMap.newKeySet();
        final BlockingQueue<String> out = new LinkedBlockingQueue<>();
    }

    private final ObjectMapper json = new ObjectMapper();
    private final Map<String, Session> sessions = new ConcurrentHashMap<>();

    public static void main(String[] args) throws IOException {
        HubServer hub = new HubServer();
        hub.start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println("Hub stand-in on http://127.0.0.1:" + hub.getPort());
    }

    /** Port 0 takes a free port; getPort() tells which. */
    public void start(int port) throws IOException {
        listen(port, "/engine.io/", this::handle);
    }

    @Override
    public void stop() {
        super.stop();
        sessions.clear();
    }

    /** Every channel some client is subscribed to. */
    public Set<String> subscriptions() {
        Set<String> all = new LinkedHashSet<>();
        for (Session session : sessions.values()) {
            all.addAll(session.channels);
        }
        return all;
    }

    public void publish(String event, Collection<?> channels, Object message) throws IOException {
        for (Session session : sessions.values()) {
            for (Object channel : channels) {
                if (session.channels.contains(String.valueOf(channel))) {
                    Map<String, Object> packet = new LinkedHashMap<>();
                    packet.put("event", event);
                    packet.put("channel", channel);
                    packet.put("message", message);
                    session.out.add("4" + json.writeValueAsString(packet));
                }
            }
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String query = String.valueOf(ex.getRequestURI().getRawQuery());
            String sid = query.matches(".*\\bsid=[^&]+.*") ? query.replaceAll(".*\\bsid=([^&]+).*", "$1") : null;
            Session session = sid == null ? null : sessions.get(sid);
            if (sid == null && ex.getRequestMethod().equals("GET")) {
                sid = UUID.randomUUID().toString();
                sessions.put(sid, new Session());
                Map<String, Object> open = new LinkedHashMap<>();
                open.put("sid", sid);
                open.put("upgrades", Collections.emptyList());
                open.put("pingInterval", PING_INTERVAL);
                open.put("pingTimeout", PING_TIMEOUT);
                send(ex, 200, payload(Collections.singletonList("0" + json.writeValueAsString(open))));
            } else if (session == null) {
                send(ex, 400, "{\"code\":1,\"message\":\"Session ID unknown\"}");
            } else if (ex.getRequestMethod().equals("GET")) {
                List<String> packets = new ArrayList<>();
                String first = session.out.poll(PING_INTERVAL, TimeUnit.MILLISECONDS);
                packets.add(first == null ? "6" : first);
                session.out.drainTo(packets);
                send(ex, 200, payload(packets));
            } else {
                receive(sid, session, new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                send(ex, 200, "ok");
            }
        } catch (Exception e) {
            send(ex, 500, String.valueOf(e));
        } finally {
            ex.close();
        }
    }

    /** The packets of a POST's payload, each "<length>:<packet>". */
    @SuppressWarnings("unchecked")
    private void receive(String sid, Session session, String payload) throws IOException {
        for (int at = 0; at < payload.length(); ) {
            int colon = payload.indexOf(':', at);
            int end = colon + 1 + Integer.parseInt(payload.substring(at, colon));
            String packet = payload.substring(colon + 1, end);
            at = end;
            if (packet.equals("2")) {
                session.out.add("3");
            } else if (packet.equals("1")) {
                sessions.remove(sid);
                session.out.add("1");
            } else if (packet.startsWith("4")) {
                Map<String, Object> message = json.readValue(packet.substring(1), Map.class);
                List<Object> channels = (List<Object>) message.get("channels");
                if ("subscribe".equals(message.get("action"))) {
                    channels.forEach(channel -> session.channels.add(String.valueOf(channel)));
                } else if ("unsubscribe".equals(message.get("action"))) {
                    channels.forEach(channel -> session.channels.remove(String.valueOf(channel)));
                } else if ("publish".equals(message.get("action"))) {
                    publish(String.valueOf(message.get("event")), channels, message.get("message"));
                }
            }
        }
    }

    private static String payload(List<String> packets) {
        StringBuilder payload = new StringBuilder();
        for (String packet : packets) {
            payload.append(packet.length()).append(':').append(packet);
        }
        return payload.toString();
    }

    private static void send(HttpExchange ex, int status, String body) throws IOException {
        send(ex, status, "text/plain; charset=UTF-8", body.getBytes(StandardCharsets.UTF_8));
    }
}
