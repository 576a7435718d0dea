/*
 * Wraps one socket.io connection behind a static, lazily made instance. obtain creates it from the
 * relay address and queues callers until the socket connects. onConnect then hands each queued
 * caller the connection, and either closes it when no listener is registered or tells the
 * listeners and sends a SessionJoin. Incoming events are matched by type name to event classes,
 * parsed with Gson and passed to every listener. Removing the last listener closes the socket and
 * clears the instance, so the next obtain builds a fresh one.
 */
package im.crisp.client.internal.bus;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import im.crisp.client.Crisp;
import im.crisp.client.R;
import im.crisp.client.internal.errors.ServerException;
import im.crisp.client.internal.events.InboundEvent;
import im.crisp.client.internal.inbound.AnimationListed;
import im.crisp.client.internal.inbound.ArticleSuggested;
import im.crisp.client.internal.inbound.AvailableUsers;
import im.crisp.client.internal.inbound.Compose;
import im.crisp.client.internal.inbound.ConversationUpdate;
import im.crisp.client.internal.inbound.DataEvent;
import im.crisp.client.internal.inbound.MessageReceived;
import im.crisp.client.internal.inbound.MessageRemoved;
import im.crisp.client.internal.inbound.MessageSent;
import im.crisp.client.internal.inbound.MessageUpdated;
import im.crisp.client.internal.inbound.ReadReceipts;
import im.crisp.client.internal.json.GsonHolder;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;
import im.crisp.client.internal.outbound.OutboundEvent;
import im.crisp.client.internal.outbound.SessionJoin;
import im.crisp.client.internal.theme.LocaleHelper;

import io.socket.client.IO;
import io.socket.client.Socket;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The socket to the chat relay, shared by all its users. On connecting it joins a session of the
 * configured website, resuming the one last joined. The relay's address is read at connect time
 * from the {@value #RELAY_URL_PROPERTY} system property, else from the {@code crisp_relay_url}
 * string resource, which a host app may override.
 */
public final class Dispatcher {

    /**
     * Read only when a new instance is built, so setting it while a Dispatcher exists has no
     * effect until that one closes.
     */
    public static final String RELAY_URL_PROPERTY = "crisp.relay.url";

    private static final String TAG = "CrispDispatcher";
    /**
     * Server errors arrive on this event, and the reason field of their payload becomes the
     * message of a ServerException.
     */
    private static final String ERROR_EVENT = "session:error";
    /**
     * Inbound event classes by type; the types that carry nothing are plain {@link InboundEvent}s.
     */
    private static final Map<String, Class<? extends InboundEvent>> EVENT_CLASSES = new HashMap<>();

    static {
        // A type missing from this map is never subscribed, so its events are dropped; each new
        // inbound type needs an entry here.
        EVENT_CLASSES.put("settings", SettingsEvent.class);
        EVENT_CLASSES.put("session:joined", SessionJoinedEvent.class);
        EVENT_CLASSES.put("message:acknowledge:read:send", ReadReceipts.class);
        EVENT_CLASSES.put("message:sent", MessageSent.class);
        EVENT_CLASSES.put("message:updated", MessageUpdated.class);
        EVENT_CLASSES.put("message:received", MessageReceived.class);
        EVENT_CLASSES.put("message:compose:received", Compose.class);
        EVENT_CLASSES.put("message:removed", MessageRemoved.class);
        EVENT_CLASSES.put("website:users:available", AvailableUsers.class);
        // Types mapped to the plain class are dispatched without reading their payload, so
        // listeners learn only the type.
        EVENT_CLASSES.put("session:request:purge", InboundEvent.class);
        EVENT_CLASSES.put("bucket:url:upload:generated", DataEvent.class);
        EVENT_CLASSES.put("media:animation:listed", AnimationListed.class);
        EVENT_CLASSES.put("helpdesk:article:searched", ConversationUpdate.class);
        EVENT_CLASSES.put("helpdesk:article:suggested", ArticleSuggested.class);
        EVENT_CLASSES.put("session:request:feedback", InboundEvent.class);
        EVENT_CLASSES.put("session:feedback:rated", InboundEvent.class);
    }

    @Nullable
    private static Dispatcher instance;

    @NonNull
    private final Socket socket;
    /**
     * Copy-on-write lets listeners be added or removed, even from inside a handler, while socket
     * handlers iterate over the list without locking.
     */
    private final List<SocketListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Callbacks waiting for the connect; guarded by this instance's lock.
     */
    private final List<Callback> waiting = new ArrayList<>();

    private Dispatcher(@NonNull String relayUrl) throws URISyntaxException {
        socket = IO.socket(relayUrl);
        socket.on(Socket.EVENT_CONNECT, args -> onConnect());
        // The first argument, if any, becomes the reason inside the IOException given to every
        // waiting callback.
        socket.on(Socket.EVENT_CONNECT_ERROR, args -> onConnectError(args.length > 0 ? args[0] : null));
        socket.on(Socket.EVENT_DISCONNECT, args -> {
            for (SocketListener listener : listeners) listener.handleSocketClose();
        });
        socket.on(ERROR_EVENT, args -> {
            // A missing or non-object payload becomes an empty object, so the reason falls back to
            // "unknown".
            final JSONObject payload = args.length > 0 && args[0] instanceof JSONObject ? (JSONObject) args[0] : new JSONObject();
            final ServerException error = new ServerException(payload.optString("reason", "unknown"));
            for (SocketListener listener : listeners) listener.handleError(error);
        });
        // Each entry gets its own handler, and each lambda captures its own entry, so every type
        // parses into its own class.
        for (final Map.Entry<String, Class<? extends InboundEvent>> entry : EVENT_CLASSES.entrySet()) {
            socket.on(entry.getKey(), args -> onEvent(entry.getKey(), entry.getValue(), args));
        }
    }

    /**
     * Hands the connected Dispatcher to the callback, connecting first when needed, or the
     * failure to connect. The request is made under the lock that closing takes, so a
     * connection is not closed between being handed out and being used.
     */
    public static void obtain(@NonNull Callback callback) {
        synchronized (Dispatcher.class) {
            final Context context = Crisp.getContext();
            if (instance == null) {
                // On a missing configuration or a malformed address the callback gets the error
                // and instance stays null, so the next call tries again.
                if (context == null || Crisp.getWebsiteId() == null) {
                    callback.onError(new IllegalStateException("Crisp.configure was not called"));
                    return;
                }
                final String property = System.getProperty(RELAY_URL_PROPERTY);
                try {
                    // When the property is set, the resource is not read.
                    instance = new Dispatcher(property != null ? property : context.getString(R.string.crisp_relay_url));
                } catch (URISyntaxException e) {
                    callback.onError(e);
                    return;
                }
            }
            instance.request(callback);
        }
    }

    private void request(@NonNull Callback callback) {
        synchronized (this) {
            if (!socket.connected()) {
                waiting.add(callback);
                // Only the first waiting caller starts connecting. A second and third obtain
                // before the connect event just join the list and are served by the same connect.
                if (waiting.size() == 1) socket.connect();
                return;
            }
        }
        // Runs outside this instance's lock, so the callback may call back into the Dispatcher.
        callback.onReady(this);
    }

    private void onConnect() {
        final List<Callback> ready;
        synchronized (this) {
            // The list is copied and cleared under the lock, and callbacks run after it is
            // released, so a callback that calls obtain again is not added to the list being read.
            ready = new ArrayList<>(waiting);
            waiting.clear();
        }
        for (Callback callback : ready) callback.onReady(this);
        // A connection opened only for sends, which no listener hears, is not kept
        if (closeIfUnused()) return;
        for (SocketListener listener : listeners) listener.handleSocketOpen();
        // The join asks to resume the session id Crisp kept, which is null until a session for
        // this website has been joined.
        send(new SessionJoin(Crisp.getWebsiteId(), Crisp.getSessionId(), LocaleHelper.getLocales(false)));
    }

    private void onConnectError(@Nullable Object reason) {
        final List<Callback> failed;
        synchronized (this) {
            failed = new ArrayList<>(waiting);
            waiting.clear();
        }
        final IOException error = new IOException("Cannot connect to the chat relay: " + reason);
        for (Callback callback : failed) callback.onError(error);
    }

    private void onEvent(@NonNull String type, @NonNull Class<? extends InboundEvent> eventClass, @NonNull Object[] args) {
        // Plain types skip Gson. The rest parse the string form of the first argument, or an empty
        // object when there is none, into the mapped class.
        final InboundEvent event = eventClass == InboundEvent.class
                ? new InboundEvent(type)
                : GsonHolder.getGson().fromJson(args.length > 0 ? String.valueOf(args[0]) : "{}", eventClass);
        for (SocketListener listener : listeners) listener.handleEvent(event);
    }

    /**
     * Emits an outbound event with its JSON payload.
     */
    public void send(@NonNull OutboundEvent event) {
        try {
            // The event goes through Gson to text and then into a JSONObject, which the socket
            // emits; a payload that is not a JSON object is logged, not thrown.
            socket.emit(event.getType(), new JSONObject(GsonHolder.getGson().toJson(event)));
        } catch (JSONException e) {
            Log.e(TAG, "Cannot send " + event.getType(), e);
        }
    }

    public void addListener(@NonNull SocketListener listener) {
        // Adding a listener that is already present is ignored, so each one is notified once per
        // event.
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    /**
     * Removes a listener; the socket closes once none is left, and the next {@link #obtain}
     * connects again.
     */
    public void removeListener(@NonNull SocketListener listener) {
        listeners.remove(listener);
        closeIfUnused();
    }

    private boolean closeIfUnused() {
        synchronized (Dispatcher.class) {
            // A registered listener keeps the connection open; both onConnect and removeListener
            // rely on this check.
            if (!listeners.isEmpty()) return false;
            // The static instance is cleared only if it is still this one, so an older Dispatcher
            // closing late does not drop a newer one.
            if (instance == this) instance = null;
            // All handlers are removed before disconnecting, so nothing handles events from this
            // socket once it is closing.
            socket.off();
            socket.disconnect();
            return true;
        }
    }

    /**
     * Receives the connected Dispatcher, or the failure to connect.
     */
    public interface Callback {

        /**
         * May run on the caller's thread, from obtain, or from a socket handler after a connect
         * attempt.
         */
        void onReady(@NonNull Dispatcher connection);

        void onError(@NonNull Throwable e);
    }

    /**
     * Receives what happens on the socket.
     */
    public interface SocketListener {

        /**
         * These are called from the socket's handlers, not from the thread that added the
         * listener.
         */
        void handleEvent(@NonNull InboundEvent event);

        void handleError(@NonNull Throwable error);

        void handleSocketOpen();

        void handleSocketClose();
    }
}
