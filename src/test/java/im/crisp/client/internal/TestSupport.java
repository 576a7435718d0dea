package im.crisp.client.internal;

import im.crisp.client.Crisp;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.json.GsonHolder;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;
import im.crisp.client.internal.storage.CrispClient;

import org.robolectric.RuntimeEnvironment;

/** Shared set-up of the tests: a configured library and an empty store. */
public final class TestSupport {

    private TestSupport() {
    }

    /** Configures the library for "site-1" and empties the store. */
    public static CrispClient resetStore() throws Exception {
        Crisp.configure(RuntimeEnvironment.getApplication(), "site-1");
        final CrispClient store = CrispClient.getInstance();
        for (ChatMessage message : store.getMessages()) store.removeMessage(message.getFingerprint());
        store.saveSettings(null);
        final java.lang.reflect.Field session = CrispClient.class.getDeclaredField("session");
        session.setAccessible(true);
        session.set(store, null);
        return store;
    }

    public static SettingsEvent settings(String json) {
        return GsonHolder.getGson().fromJson(json, SettingsEvent.class);
    }

    public static SessionJoinedEvent session(String json) {
        return GsonHolder.getGson().fromJson(json, SessionJoinedEvent.class);
    }
}
