package im.crisp.client.internal;

import im.crisp.client.Crisp;
import im.crisp.client.internal.bus.Dispatcher;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.json.GsonHolder;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;
import im.crisp.client.internal.storage.CrispClient;

import org.robolectric.RuntimeEnvironment;

import relay.RelayStub;

/** Shared set-up of the tests: a configured library and an empty store. */
public final class TestSupport {

    private TestSupport() {
    }

    private static RelayStub relay;

    /**
     * @return the relay stand-in, started once for all the tests on a free port of 127.0.0.1,
     * which the library's relay setting points at.
     */
    public static synchronized RelayStub relay() {
        if (relay == null) {
            relay = new RelayStub();
            relay.start(0);
        }
        System.setProperty(Dispatcher.RELAY_URL_PROPERTY, relay.getUrl());
        return relay;
    }

    /** Configures the library for the stand-in's website, with the relay set, and empties the store. */
    public static CrispClient resetStore() throws Exception {
        relay();
        Crisp.configure(RuntimeEnvironment.getApplication(), "demo-website");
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
