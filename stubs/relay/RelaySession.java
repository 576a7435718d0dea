// Stand-in for the chat relay, an outside server that can't be had here: one visitor session
// as the stand-in keeps it in memory.
package relay;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A visitor session as the relay stand-in keeps it. {@link RelayStub} changes it while holding
 * its lock; the getters take the same lock and return copies.
 */
public final class RelaySession {

    final String id;
    final String websiteId;
    final List<JsonObject> history = new ArrayList<>();
    final List<String> segments = new ArrayList<>();
    final JsonObject data = new JsonObject();
    final JsonArray events = new JsonArray();
    final JsonArray customEvents = new JsonArray();
    final Set<Long> delivered = new LinkedHashSet<>();
    final Set<Long> read = new LinkedHashSet<>();
    final Set<Long> noticed = new LinkedHashSet<>();
    JsonObject state, company, device;
    String email, phone, nickname, url, composeState, composeText;
    long lastActive = System.currentTimeMillis();

    RelaySession(String id, String websiteId, JsonObject state) {
        this.id = id;
        this.websiteId = websiteId;
        this.state = state;
    }

    /** Returns the stored message (the live object) with this fingerprint, or null. */
    JsonObject find(long fingerprint) {
        for (JsonObject m : history) {
            if (m.has("fingerprint") && m.get("fingerprint").getAsLong() == fingerprint) return m;
        }
        return null;
    }

    /** @return the stored history (ChatMessage objects), oldest first. */
    public synchronized List<JsonObject> history() {
        List<JsonObject> copy = new ArrayList<>();
        history.forEach(m -> copy.add(m.deepCopy()));
        return copy;
    }

    /** @return the last SessionState the visitor sent, or the initial one. */
    public synchronized JsonObject state() { return state.deepCopy(); }

    /** @return the kept email, or null. */
    public synchronized String email() { return email; }

    /** @return the kept phone, or null. */
    public synchronized String phone() { return phone; }

    /** @return the kept nickname, or null. */
    public synchronized String nickname() { return nickname; }

    /** @return the kept page URL, or null. */
    public synchronized String url() { return url; }

    /** @return the kept company, or null. */
    public synchronized JsonObject company() { return company == null ? null : company.deepCopy(); }

    /** @return the segments, in the order they were first added. */
    public synchronized List<String> segments() { return new ArrayList<>(segments); }

    /** @return the merged session data. */
    public synchronized JsonObject data() { return data.deepCopy(); }

    /** @return the pushed events ({name, data, color}), in order. */
    public synchronized JsonArray events() { return events.deepCopy(); }

    /** @return the custom events, in order. */
    public synchronized JsonArray customEvents() { return customEvents.deepCopy(); }

    /** @return the fingerprints the visitor acknowledged as delivered. */
    public synchronized Set<Long> deliveredFingerprints() { return new LinkedHashSet<>(delivered); }

    /** @return the fingerprints the visitor acknowledged as read. */
    public synchronized Set<Long> readFingerprints() { return new LinkedHashSet<>(read); }

    /** @return the fingerprints the visitor noticed (message:notice). */
    public synchronized Set<Long> noticedFingerprints() { return new LinkedHashSet<>(noticed); }

    /** @return the visitor's last compose type ("start" or "stop"), or null. */
    public synchronized String composeState() { return composeState; }

    /** @return the visitor's last compose excerpt or preview content, or null. */
    public synchronized String composeText() { return composeText; }

    /** @return the device the visitor registered ({platform, key}), or null. */
    public synchronized JsonObject device() { return device == null ? null : device.deepCopy(); }
}
