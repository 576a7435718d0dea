package im.crisp.client.internal;

import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import im.crisp.client.Crisp;
import im.crisp.client.internal.bus.Dispatcher;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.json.GsonHolder;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;
import im.crisp.client.internal.storage.CrispClient;
import im.crisp.client.internal.theme.Strings;

import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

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

    /** Runs the main looper until the condition holds; fails after 60 s. */
    public static void waitFor(String what, BooleanSupplier condition) throws InterruptedException {
        final long deadline = System.currentTimeMillis() + 60000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > deadline) throw new AssertionError("timed out waiting for " + what);
            Thread.sleep(20);
        }
    }

    /** @return the first view under root whose text is that text, or null. */
    public static View find(View root, String text) {
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                final View found = find(((ViewGroup) root).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** A plain activity themed like the library's, holding one fragment. */
    public static final class HostActivity extends AppCompatActivity {

        public static Fragment fragment;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            setTheme(Strings.getNoActionBarStyle(this));
            super.onCreate(savedInstanceState);
            final FrameLayout root = new FrameLayout(this);
            root.setId(android.R.id.widget_frame);
            setContentView(root);
            getSupportFragmentManager().beginTransaction().add(android.R.id.widget_frame, fragment).commitNow();
        }
    }

    public static SettingsEvent settings(String json) {
        return GsonHolder.getGson().fromJson(json, SettingsEvent.class);
    }

    public static SessionJoinedEvent session(String json) {
        return GsonHolder.getGson().fromJson(json, SessionJoinedEvent.class);
    }
}
