// Stand-in for the chat relay, an outside server that can't be had here: a socket.io server that
// keeps sessions in memory, for tests and for trying the chat by hand.
package relay;

import com.corundumstudio.socketio.Configuration;
import com.corundumstudio.socketio.SocketIOClient;
import com.corundumstudio.socketio.SocketIOServer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadLocalRandom;
import java.util.regex.Pattern;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * In-memory chat relay on 127.0.0.1, speaking the relay protocol over socket.io. Websites come
 * from a JSON data file; sessions live in memory. Operator actions are Java methods taking a
 * session id and, in {@link #main}, console commands acting on the session joined last.
 */
public final class RelayStub {

    private static final Gson GSON = new GsonBuilder().serializeNulls().create();
    private static final ObjectMapper JACKSON = new ObjectMapper();
    private static final Pattern EMAIL = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
    private static final String[] CLIENT_EVENTS = {"session:join", "message:send", "message:update",
        "message:notice", "message:acknowledge:delivered", "message:acknowledge:read:received",
        "session:state:update", "session:set_data", "session:set_segments", "session:push_events",
        "session:set_url", "session:set_company", "session:set_email", "session:set_phone",
        "session:set_nickname", "message:compose:state", "message:compose:send",
        "message:compose:preview", "session:push_custom", "session:set_device",
        "bucket:url:upload:generate"};
    private static final String HELP = "commands: reply <text> | compose start|stop | read | "
        + "remove <fingerprint> | feedback | rated | users | purge | search <query> | gifs | help";

    private final JsonObject websites;
    private final Map<String, RelaySession> sessions = new ConcurrentHashMap<>();
    private final List<String[]> received = new ArrayList<>(); // {type, json}; guards taken too
    private final Map<String, Integer> taken = new HashMap<>();
    private volatile String lastSessionId;
    private volatile PrintStream console;
    private volatile SocketIOServer server;
    private volatile int port;

    /** Reads the websites from {@code stubs/relay/relay-data.json} in the working directory. */
    public RelayStub() {
        this(Paths.get("stubs/relay/relay-data.json"));
    }

    /**
     * Reads the websites from a data file.
     *
     * @param dataFile JSON map of website id to website (settings, channels, operators, ...).
     */
    public RelayStub(Path dataFile) {
        try {
            websites = JsonParser.parseString(Files.readString(dataFile)).getAsJsonObject();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Starts serving on 127.0.0.1.
     *
     * @param port the port, or 0 to pick a free one.
     * @return the port in use.
     */
    public synchronized int start(int port) {
        if (port == 0) {
            try (ServerSocket probe = new ServerSocket(0)) {
                port = probe.getLocalPort();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        Configuration config = new Configuration();
        config.setHostname("127.0.0.1");
        config.setPort(port);
        config.getSocketConfig().setReuseAddress(true);
        SocketIOServer s = new SocketIOServer(config);
        for (String type : CLIENT_EVENTS) {
            s.addEventListener(type, Map.class, (client, data, ack) -> receive(client, type, data));
        }
        s.start();
        server = s;
        return this.port = port;
    }

    /** Stops the server (takes about 2 s); the stored sessions stay. */
    public synchronized void stop() {
        if (server != null) server.stop();
        server = null;
    }

    /** @return the server address, {@code http://127.0.0.1:<port>}. */
    public String getUrl() {
        return "http://127.0.0.1:" + port;
    }

    /** @return the id of the session joined last, or null. */
    public String lastSessionId() {
        return lastSessionId;
    }

    /** @return the stored session with this id, or null. */
    public RelaySession session(String sessionId) {
        return sessionId == null ? null : sessions.get(sessionId);
    }

    /** @return the types of all client events received so far, in order. */
    public List<String> receivedTypes() {
        synchronized (received) {
            List<String> types = new ArrayList<>();
            received.forEach(e -> types.add(e[0]));
            return types;
        }
    }

    /** @return the JSON of every client event of this type received so far, in order. */
    public List<String> receivedJson(String type) {
        synchronized (received) {
            List<String> jsons = new ArrayList<>();
            received.stream().filter(e -> e[0].equals(type)).forEach(e -> jsons.add(e[1]));
            return jsons;
        }
    }

    /**
     * Waits for the next client event of this type that no earlier call returned: the first call
     * for a type returns its first event (even one received before the call), the next call the
     * second, and so on.
     *
     * @return the event's JSON, or null when none arrived within the timeout.
     */
    public String awaitEvent(String type, long timeoutMs) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        synchronized (received) {
            for (long left = timeoutMs; ; left = deadline - System.currentTimeMillis()) {
                int wanted = taken.getOrDefault(type, 0);
                List<String> jsons = receivedJson(type); // the lock is reentrant
                if (jsons.size() > wanted) {
                    taken.put(type, wanted + 1);
                    return jsons.get(wanted);
                }
                if (left <= 0) return null;
                received.wait(left);
            }
        }
    }

    // ----- operator side -----

    /**
     * Sends a text message from the website's first operator, and stores it.
     *
     * @return the new message's fingerprint.
     */
    public long reply(String sessionId, String text) {
        RelaySession s = need(sessionId);
        JsonObject op = website(s.websiteId).getAsJsonArray("operators").get(0).getAsJsonObject();
        JsonObject user = json("user_id", op.get("user_id"), "nickname", op.get("nickname"),
            "avatar", op.get("avatar"), "type", "participant");
        long fingerprint = newFingerprint();
        JsonObject m = json("fingerprint", fingerprint, "type", "text", "content", text,
            "from", "operator", "user", user, "timestamp", System.currentTimeMillis(),
            "read", false, "pending", false, "delivered", false, "deleted", false);
        synchronized (s) {
            s.history.add(m);
            emit(s, "message:received", json("message", m));
        }
        return fingerprint;
    }

    /** Shows (start true) or hides the operator's compose indicator. */
    public void compose(String sessionId, boolean start) {
        emit(need(sessionId), "message:compose:received", json("type", start ? "start" : "stop"));
    }

    /**
     * Marks the visitor's messages as read by the operator.
     *
     * @return their fingerprints, as sent.
     */
    public List<Long> markRead(String sessionId) {
        RelaySession s = need(sessionId);
        List<Long> fingerprints = new ArrayList<>();
        synchronized (s) {
            for (JsonObject m : s.history) {
                if ("user".equals(str(m, "from"))) {
                    m.addProperty("read", true);
                    fingerprints.add(m.get("fingerprint").getAsLong());
                }
            }
            emit(s, "message:acknowledge:read:send", json("fingerprints", fingerprints));
        }
        return fingerprints;
    }

    /**
     * Removes a stored message and tells the visitor.
     *
     * @return false (and nothing sent) when the session has no such message.
     */
    public boolean remove(String sessionId, long fingerprint) {
        RelaySession s = need(sessionId);
        synchronized (s) {
            if (!s.history.remove(s.find(fingerprint))) return false;
            emit(s, "message:removed", json("fingerprint", fingerprint));
            return true;
        }
    }

    /** Asks the visitor to rate the conversation. */
    public void requestFeedback(String sessionId) {
        emit(need(sessionId), "session:request:feedback", new JsonObject());
    }

    /** Tells the visitor their rating was taken. */
    public void feedbackRated(String sessionId) {
        emit(need(sessionId), "session:feedback:rated", new JsonObject());
    }

    /** Sends the website's operators as the available users. */
    public void usersAvailable(String sessionId) {
        RelaySession s = need(sessionId);
        emit(s, "website:users:available", json("users", website(s.websiteId).get("operators")));
    }

    /** Asks the visitor's app to purge the session. */
    public void purge(String sessionId) {
        emit(need(sessionId), "session:request:purge", new JsonObject());
    }

    /**
     * Sends the helpdesk articles whose title contains the query, ignoring case.
     *
     * @return how many were sent.
     */
    public int searchHelpdesk(String sessionId, String query) {
        RelaySession s = need(sessionId);
        JsonArray items = new JsonArray();
        for (JsonElement a : website(s.websiteId).getAsJsonArray("articles")) {
            String title = String.valueOf(str(a.getAsJsonObject(), "title")).toLowerCase(Locale.ROOT);
            if (title.contains(query.toLowerCase(Locale.ROOT))) items.add(a);
        }
        emit(s, "helpdesk:article:searched", json("query", query, "items", items));
        return items.size();
    }

    /** Sends the website's GIF list. */
    public void listGifs(String sessionId) {
        RelaySession s = need(sessionId);
        emit(s, "media:animation:listed", json("results", website(s.websiteId).get("gifs")));
    }

    // ----- client events -----

    private void receive(SocketIOClient client, String type, Map<?, ?> raw) {
        JsonObject d = raw == null ? new JsonObject() : GSON.toJsonTree(raw).getAsJsonObject();
        String json = d.toString();
        say("<- " + type + " " + json);
        RelaySession s = session(client.get("session_id"));
        try {
            if (type.equals("session:join")) {
                join(client, d);
            } else if (s == null) {
                say("   ignored: this client has not joined a session");
            } else {
                synchronized (s) {
                    s.lastActive = System.currentTimeMillis();
                    handle(client, s, type, d);
                }
            }
        } catch (RuntimeException e) {
            say("   ignored, bad payload: " + e);
        } finally {
            synchronized (received) { // logged once handled, so awaitEvent callers see the result
                received.add(new String[]{type, json});
                received.notifyAll();
            }
        }
    }

    private void join(SocketIOClient client, JsonObject d) {
        String websiteId = str(d, "website_id");
        JsonObject site = website(websiteId);
        if (site == null) {
            send(client, "session:error", json("reason", "website:not_found"));
            return;
        }
        RelaySession s = session(str(d, "session_id"));
        if (s == null || !s.websiteId.equals(websiteId)) {
            JsonObject settings = site.getAsJsonObject("settings");
            boolean contact = settings.get("email_visitors").getAsBoolean()
                || settings.get("phone_visitors").getAsBoolean();
            String identity = contact ? "UNDECIDED" : "PROVIDED_OR_NOT_REQUIRED";
            JsonObject state = json("intent", json("identity", identity));
            s = new RelaySession("session_" + UUID.randomUUID(), websiteId, state);
            sessions.put(s.id, s);
        }
        String previous = client.get("session_id");
        if (previous != null) client.leaveRoom(previous);
        client.set("session_id", s.id);
        client.joinRoom(s.id);
        lastSessionId = s.id;
        JsonObject settingsEvent = json("website_id", websiteId, "website_name", site.get("website_name"),
            "email_domain", site.get("email_domain"), "settings", site.get("settings"),
            "channels", site.get("channels"));
        if (site.has("config")) settingsEvent.add("config", site.get("config"));
        send(client, "settings", settingsEvent);
        synchronized (s) {
            JsonArray messages = new JsonArray();
            s.history.forEach(messages::add);
            send(client, "session:joined", json("session_id", s.id, "website_id", websiteId,
                "state", s.state, "messages", messages, "buffered_messages", new JsonArray(),
                "users_available", site.get("operators"), "online", site.get("online"),
                "response_metrics", site.get("response_metrics"), "last_active", s.lastActive,
                "email", s.email, "phone", s.phone, "nickname", s.nickname));
            s.lastActive = System.currentTimeMillis();
        }
        say("   joined " + s.id);
    }

    /** Does the work of one client event on its session; runs holding the session's lock. */
    private void handle(SocketIOClient client, RelaySession s, String type, JsonObject d) {
        switch (type) {
            case "message:send" -> {
                JsonObject m = d.getAsJsonObject("message").deepCopy();
                if (!m.has("fingerprint")) m.addProperty("fingerprint", newFingerprint());
                if (str(m, "from") == null) m.addProperty("from", "user");
                if (str(m, "timestamp") == null) m.addProperty("timestamp", System.currentTimeMillis());
                m.addProperty("pending", false);
                m.addProperty("delivered", true);
                s.history.remove(s.find(m.get("fingerprint").getAsLong()));
                s.history.add(m);
                send(client, "message:sent", json("message", m));
            }
            case "message:update" -> {
                JsonObject m = s.find(d.get("fingerprint").getAsLong());
                if (m == null) return;
                m.add("content", d.get("content"));
                send(client, "message:updated", json("fingerprint", m.get("fingerprint"),
                    "content", m.get("content")));
            }
            case "message:notice" -> s.noticed.add(d.get("fingerprint").getAsLong());
            case "message:acknowledge:delivered", "message:acknowledge:read:received" -> {
                boolean read = type.endsWith("received");
                for (JsonElement f : d.getAsJsonArray("fingerprints")) {
                    (read ? s.read : s.delivered).add(f.getAsLong());
                    JsonObject m = s.find(f.getAsLong());
                    if (m != null) m.addProperty(read ? "read" : "delivered", true);
                }
            }
            case "session:state:update" -> {
                if (d.get("state") instanceof JsonObject state) s.state = state;
            }
            case "session:set_data" -> {
                d.getAsJsonObject("data").entrySet().forEach(e -> s.data.add(e.getKey(), e.getValue()));
            }
            case "session:set_segments" -> {
                if (d.has("overwrite") && d.get("overwrite").getAsBoolean()) s.segments.clear();
                for (JsonElement e : d.getAsJsonArray("segments")) {
                    if (!s.segments.contains(e.getAsString())) s.segments.add(e.getAsString());
                }
            }
            case "session:push_events" -> s.events.addAll(d.getAsJsonArray("events"));
            case "session:set_url" -> s.url = str(d, "url");
            case "session:set_company" -> s.company = d.getAsJsonObject("company");
            case "session:set_email" -> {
                String email = str(d, "email");
                if (email != null && EMAIL.matcher(email).matches()) {
                    s.email = email;
                } else {
                    send(client, "session:error", json("reason", "email:invalid_format"));
                }
            }
            case "session:set_phone" -> s.phone = str(d, "phone");
            case "session:set_nickname" -> s.nickname = str(d, "nickname");
            case "message:compose:state" -> s.composeState = str(d, "type");
            case "message:compose:send" -> {
                s.composeState = str(d, "type");
                s.composeText = str(d, "excerpt");
            }
            case "message:compose:preview" -> s.composeText = str(d, "content");
            case "session:push_custom" -> s.customEvents.add(d.get("event"));
            case "session:set_device" -> s.device = d;
            case "bucket:url:upload:generate" -> {
                String name = URLEncoder.encode(str(d.getAsJsonObject("file"), "name"), UTF_8)
                    .replace("+", "%20");
                String url = getUrl() + "/upload/" + s.id + "/" + str(d, "id") + "/" + name;
                send(client, "bucket:url:upload:generated", json("id", d.get("id"), "url", url));
            }
            default -> { }
        }
    }

    // ----- helpers -----

    private JsonObject website(String websiteId) {
        return websiteId != null && websites.get(websiteId) instanceof JsonObject site ? site : null;
    }

    private RelaySession need(String sessionId) {
        RelaySession s = session(sessionId);
        if (s == null) {
            String problem = sessionId == null ? "no session has joined yet" : "unknown session: " + sessionId;
            throw new IllegalArgumentException(problem);
        }
        return s;
    }

    /** Sends an event to every client bound to the session. */
    private void emit(RelaySession s, String event, JsonObject payload) {
        SocketIOServer current = server;
        if (current != null) current.getRoomOperations(s.id).sendEvent(event, toJava(payload));
        say("-> " + event + " " + payload);
    }

    /** Answers one client. */
    private void send(SocketIOClient client, String event, JsonObject payload) {
        client.sendEvent(event, toJava(payload));
        say("-> " + event + " " + payload);
    }

    private void say(String line) {
        PrintStream out = console;
        if (out != null) out.println(line.length() > 200 ? line.substring(0, 200) + "..." : line);
    }

    private static long newFingerprint() {
        return ThreadLocalRandom.current().nextLong(1, 1L << 53);
    }

    /** Builds a JSON object from key, value pairs (values: JSON elements, strings, numbers, ...). */
    private static JsonObject json(Object... keyValues) {
        JsonObject o = new JsonObject();
        for (int i = 0; i < keyValues.length; i += 2) {
            Object v = keyValues[i + 1];
            o.add((String) keyValues[i], v instanceof JsonElement e ? e : GSON.toJsonTree(v));
        }
        return o;
    }

    /** @return the member as a string (JSON text for objects and arrays), or null. */
    private static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        if (e == null || e.isJsonNull()) return null;
        return e.isJsonPrimitive() ? e.getAsString() : e.toString();
    }

    /**
     * Turns a payload into the Jackson tree that netty-socketio writes: integral numbers stay
     * exact (long fingerprints and dates), and null members are kept.
     */
    private static JsonNode toJava(JsonObject payload) {
        try {
            return JACKSON.readTree(payload.toString());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void command(String line) {
        String[] parts = line.trim().split("\\s+", 2);
        String cmd = parts[0], arg = parts.length > 1 ? parts[1] : "", id = lastSessionId;
        try {
            switch (cmd) {
                case "" -> { }
                case "help" -> System.out.println(HELP);
                case "reply" -> reply(id, arg);
                case "compose" -> {
                    if (!arg.matches("start|stop")) throw new IllegalArgumentException("compose start|stop");
                    compose(id, arg.equals("start"));
                }
                case "read" -> markRead(id);
                case "remove" -> {
                    if (!remove(id, Long.parseLong(arg))) System.out.println("no such message");
                }
                case "feedback" -> requestFeedback(id);
                case "rated" -> feedbackRated(id);
                case "users" -> usersAvailable(id);
                case "purge" -> purge(id);
                case "search" -> searchHelpdesk(id, arg);
                case "gifs" -> listGifs(id);
                default -> System.out.println("unknown command; " + HELP);
            }
        } catch (RuntimeException e) {
            System.out.println("error: " + e.getMessage());
        }
    }

    /**
     * Runs the relay by hand: prints its URL, then reads operator commands (see {@code help}) from
     * standard input, one per line, acting on the session joined last. After end of input it keeps
     * serving until killed.
     *
     * @param args [port (default 8080)] [data file (default stubs/relay/relay-data.json)]
     */
    public static void main(String[] args) throws IOException, InterruptedException {
        RelayStub relay = args.length > 1 ? new RelayStub(Paths.get(args[1])) : new RelayStub();
        relay.console = System.out;
        relay.start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println("relay stand-in serving on " + relay.getUrl() + "; " + HELP);
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, UTF_8));
        for (String line; (line = in.readLine()) != null; ) relay.command(line);
        new CountDownLatch(1).await(); // keep serving
    }
}
