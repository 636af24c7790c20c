/*
 * One reader thread sends the handshake GET, then repeats GETs while the socket is not closed, and
 * hands each decoded packet to the event thread. Sends are buffered under the socket's lock and,
 * once it is open, flushed as one payload that a single writer thread POSTs. A timer sends pings
 * every pingInterval and reschedules a timeout task on every packet received. onClose sets CLOSED
 * and runs its teardown only on its first call.
 */
package engineio;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import org.json.JSONException;

import app.packet.Packet;
import app.packet.PacketParser;
import app.packet.StringAppender;
import app.thread.EventThread;
import emitter.EventEmitter;
import app.packet.Utf8Exception;

/**
 * An engine.io (protocol 3) client socket over the long-polling transport: a GET without a session id opens it with
 * the handshake, then a GET at a time waits for the server's packets and each POST carries the packets sent. It emits
 * "open", "message" (the text) and, once, "close" (reason, error) on the event thread.
 */
public class EngineSocket extends EventEmitter {
    public enum ReadyState { OPENING, OPEN, CLOSED }

    public static final Logger logger = Logger.getLogger(EngineSocket.class.getName());

    public final String uri;
    /**
     * Volatile because the poll thread reads it between requests while other threads change it.
     */
    public volatile ReadyState readyState = ReadyState.OPENING;
    public HandshakeData handshake;
    /**
     * Guarded by the socket's monitor: only the synchronized send and flush touch it.
     */
    private final List<Packet> writeBuffer = new ArrayList<>();
    /**
     * A single thread, so POSTs go out one after another in the order flush queued them.
     */
    private final ExecutorService writer = Executors.newSingleThreadExecutor(EngineSocket::daemon);
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(EngineSocket::daemon);
    private ScheduledFuture<?> pingTimeout;

    public EngineSocket(String uri) {
        this.uri = uri.endsWith("/") ? uri.substring(0, uri.length() - 1) : uri;
    }

    public EngineSocket open() {
        daemon(this::poll).start();
        return this;
    }

    private static Thread daemon(Runnable runnable) {
        Thread thread = new Thread(runnable, "EngineSocket");
        thread.setDaemon(true);
        return thread;
    }

    private void poll() {
        try {
            // decodePayload never returns an empty list, so get(0) always exists; the first
            // packet's data is parsed as the handshake, and any packets after it in the same
            // payload are handled after onOpen.
            List<Packet<String>> first = decodePayload(request(null));
            handshake = new HandshakeData(first.get(0).data);
            EventThread.executeTask(this::onOpen);
            for (Packet<String> packet : first.subList(1, first.size())) {
                EventThread.executeTask(() -> onPacket(packet));
            }
            // The state is checked only between requests, so a GET already in flight at close
            // still returns or times out, and onPacket then drops its packets.
            while (readyState != ReadyState.CLOSED) {
                for (Packet<String> packet : decodePayload(request(null))) {
                    EventThread.executeTask(() -> onPacket(packet));
                }
            }
        } catch (IOException | JSONException e) {
            EventThread.executeTask(() -> onClose("transport error", e));
        }
    }

    /**
     * A close processed before this task runs leaves the socket closed rather than reopening it.
     */
    private synchronized void onOpen() {
        if (readyState == ReadyState.CLOSED) {
            return;
        }
        readyState = ReadyState.OPEN;
        // The first ping goes one interval after open; pings pass through the write buffer like
        // any other packet.
        timer.scheduleAtFixedRate(() -> send(new Packet<String>("ping", null)),
                handshake.pingInterval, handshake.pingInterval, TimeUnit.MILLISECONDS);
        // Starts the deadline at once, so a server that goes quiet straight after the handshake is
        // also caught.
        onHeartbeat();
        emit("open");
        // Sends whatever was buffered while the socket was still OPENING.
        flush();
    }

    private void onPacket(Packet<String> packet) {
        if (readyState == ReadyState.CLOSED) {
            return;
        }
        // Every packet resets the deadline, whatever its type; types other than message, close and
        // error do nothing more.
        onHeartbeat();
        if (packet.type.equals("message")) {
            emit("message", packet.data);
        } else if (packet.type.equals("close")) {
            onClose("transport close", null);
        } else if (packet.type.equals("error")) {
            onClose("parse error", new EngineIOException(packet.data));
        }
    }

    /** The server is taken for gone when nothing comes from it within a ping interval and a ping timeout. */
    private synchronized void onHeartbeat() {
        if (pingTimeout != null) {
            pingTimeout.cancel(false);
        }
        // With pingInterval 25000 and pingTimeout 5000, the task is due 30000 ms after the latest
        // packet.
        pingTimeout = timer.schedule(new PingTimeoutTask(this),
                handshake.pingInterval + handshake.pingTimeout, TimeUnit.MILLISECONDS);
    }

    public void send(String message) {
        send(new Packet<>("message", message));
    }

    /** Kept in the write buffer until the socket is open. */
    public synchronized void send(Packet packet) {
        // After close, sent packets are dropped without notice.
        if (readyState != ReadyState.CLOSED) {
            writeBuffer.add(packet);
            flush();
        }
    }

    private synchronized void flush() {
        // While OPENING, packets stay in the buffer until onOpen flushes them.
        if (readyState != ReadyState.OPEN || writeBuffer.isEmpty()) {
            return;
        }
        StringBuilder payload = new StringBuilder();
        try {
            for (Packet packet : writeBuffer) {
                PacketParser.encode(packet, false, new StringAppender(payload));
            }
        } catch (Utf8Exception e) {
            EventThread.executeTask(() -> onClose("parse error", e));
            return;
        }
        // Cleared only after every packet has been encoded; if encoding fails, the buffer is left
        // as it is and the socket closes instead.
        writeBuffer.clear();
        writer.execute(() -> {
            try {
                request(payload.toString());
            } catch (IOException e) {
                EventThread.executeTask(() -> onClose("transport error", e));
            }
        });
    }

    /** Tells the server and closes. */
    public void close() {
        // The close packet is queued before the forced close, so an open socket hands its POST to
        // the writer first. writer.shutdown lets that POST finish, but on a socket still OPENING
        // the packet is never sent.
        send(new Packet<String>("close", null));
        EventThread.executeTask(() -> onClose("forced close", null));
    }

    public void onClose(String reason, Exception error) {
        // Only the test and the change of state are locked, so a second call returns at once; the
        // teardown and the "close" emit run outside the lock.
        synchronized (this) {
            if (readyState == ReadyState.CLOSED) {
                return;
            }
            readyState = ReadyState.CLOSED;
        }
        // shutdownNow cancels the ping and timeout tasks, while shutdown still lets POSTs already
        // queued run.
        timer.shutdownNow();
        writer.shutdown();
        emit("close", reason, error);
    }

    /** A GET (body null) or a POST of the transport, answering the response's text. */
    private String request(String body) throws IOException {
        // Leaving out the sid is what makes the first GET the handshake.
        String sid = handshake != null ? "&sid=" + handshake.sessionId : "";
        URL url = new URL(uri + "/engine.io/?EIO=3&transport=polling" + sid);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        if (handshake != null) {
            // A long-poll held longer than pingInterval + pingTimeout fails with a timeout
            // IOException, which closes the socket through poll.
            connection.setReadTimeout((int) (handshake.pingInterval + handshake.pingTimeout));
        }
        if (body != null) {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "text/plain;charset=UTF-8");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body.getBytes(StandardCharsets.UTF_8));
            }
        }
        int code = connection.getResponseCode();
        if (code != 200) {
            throw new IOException("HTTP " + code);
        }
        ByteArrayOutputStream text = new ByteArrayOutputStream();
        try (InputStream in = connection.getInputStream()) {
            byte[] buffer = new byte[8192];
            // The whole body is collected as bytes before decoding, so a multi-byte character
            // split across two reads stays intact.
            for (int read; (read = in.read(buffer)) != -1; ) {
                text.write(buffer, 0, read);
            }
        }
        return new String(text.toByteArray(), StandardCharsets.UTF_8);
    }

    /** The packets of a text payload, each "<length>:<packet>". */
    static List<Packet<String>> decodePayload(String payload) {
        List<Packet<String>> packets = new ArrayList<>();
        // An empty payload yields one error packet, which keeps the result from ever being empty.
        if (payload.isEmpty()) {
            packets.add(PacketParser.errorPacket);
        }
        int at = 0;
        while (at < payload.length()) {
            int colon = payload.indexOf(':', at);
            int length = -1;
            try {
                // A missing colon (substring to -1) or a prefix that is not a number leaves the
                // length at -1.
                length = Integer.parseInt(payload.substring(at, colon));
            } catch (NumberFormatException | IndexOutOfBoundsException ignored) {
            }
            // "6:4hello2:40" gives "4hello", then "40", and stops at the end; a bad length, or one
            // that runs past the end, adds an error packet and stops. Lengths count Java chars,
            // not bytes.
            if (length < 0 || colon + 1 + length > payload.length()) {
                packets.add(PacketParser.errorPacket);
                break;
            }
            packets.add(PacketParser.decode(payload.substring(colon + 1, colon + 1 + length), false));
            at = colon + 1 + length;
        }
        return packets;
    }
}
