/*
 * Keeps the chat's local state, its socket connection and its UI listeners in step. Each public
 * call first changes the session or messages held by the shared CrispClient store; only when the
 * store accepts the change does it tell listeners and ask Dispatcher.obtain for a connection on
 * which an outbound event is sent. Inbound events come through handleEvent or dispatchEvent, which
 * switch on the event type string, update the store, fan out to listeners and sometimes answer the
 * server with receipts, notices or state updates. Sent or edited messages stay pending until a
 * "message:sent" or "message:updated" event resolves them, or until a shared timer task resolves
 * them after a timeout. Adding the first listener subscribes the manager to the socket, and
 * removing the last one unsubscribes it.
 */
package im.crisp.client.internal.bus;

import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonObject;

import im.crisp.client.Crisp;
import im.crisp.client.data.Company;
import im.crisp.client.data.SessionEvent;
import im.crisp.client.internal.chat.ContactChannels.ContactChannel;
import im.crisp.client.internal.content.ContentRequest;
import im.crisp.client.internal.content.MessageContent;
import im.crisp.client.internal.content.UploadEvent;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.data.SessionState;
import im.crisp.client.internal.data.Settings;
import im.crisp.client.internal.errors.RetryAction;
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
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;
import im.crisp.client.internal.network.events.outbound.BucketUrlUploadGenerateEvent;
import im.crisp.client.internal.outbound.CompanyUpdate;
import im.crisp.client.internal.outbound.CustomEvent;
import im.crisp.client.internal.outbound.EmailUpdate;
import im.crisp.client.internal.outbound.MessageContentUpdate;
import im.crisp.client.internal.outbound.MessageEvent;
import im.crisp.client.internal.outbound.MessageNotice;
import im.crisp.client.internal.outbound.MessageRead;
import im.crisp.client.internal.outbound.NicknameUpdate;
import im.crisp.client.internal.outbound.PhoneUpdate;
import im.crisp.client.internal.outbound.ReceiptEvent;
import im.crisp.client.internal.outbound.SegmentUpdate;
import im.crisp.client.internal.outbound.SessionData;
import im.crisp.client.internal.outbound.SessionEvents;
import im.crisp.client.internal.outbound.SessionKey;
import im.crisp.client.internal.outbound.StateUpdate;
import im.crisp.client.internal.outbound.TypingContent;
import im.crisp.client.internal.outbound.TypingEvent;
import im.crisp.client.internal.outbound.TypingState;
import im.crisp.client.internal.outbound.UrlUpdate;
import im.crisp.client.internal.state.ChatState;
import im.crisp.client.internal.storage.CrispClient;
import im.crisp.client.internal.theme.ListenerRef;
import im.crisp.client.internal.theme.LocaleHelper;

import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One process-wide instance, reached through getInstance. It registers itself with Dispatcher as a
 * SocketListener, so socket traffic arrives in handleEvent, handleError, handleSocketOpen and
 * handleSocketClose.
 */
public final class ChatManager implements Dispatcher.SocketListener {

    private static final String TAG = "CrispBus";
    /**
     * Delay before the first purge run and also the period between runs, in milliseconds.
     */
    private static final int PURGE_INTERVAL_MS = 5000;
    /**
     * Age in milliseconds past which the purge task resolves a pending message with false. A
     * message timestamped 31000 ms ago is resolved on the next run; one timestamped 29000 ms ago
     * is kept.
     */
    private static final int MESSAGE_TIMEOUT_MS = 30000;

    /**
     * Assigned only by getInstance and never reset in this class.
     */
    @Nullable
    private static ChatManager instance;

    /**
     * Listeners are held through weak references. The socket and the purge task notify them from
     * their own threads while screens add and remove them, hence a copy-on-write list.
     */
    private final CopyOnWriteArrayList<ListenerRef<Listener>> listeners = new CopyOnWriteArrayList<>();
    /**
     * Every method reads and writes session, settings and messages through this store; the manager
     * keeps no copy of them itself.
     */
    private final CrispClient store = CrispClient.getInstance();
    /**
     * A single Timer, so purgeTask runs on its background thread, and any listener calls made by a
     * purge run happen on that thread.
     */
    private final Timer timer = new Timer();
    /**
     * Non-null only while a purge task is scheduled. It is read and written only inside the two
     * synchronized methods below, which keeps at most one task on the timer.
     */
    private TimerTask purgeTask;

    @NonNull
    public static ChatManager getInstance() {
        // Created on the first call; later calls get the same object back.
        if (instance == null) instance = new ChatManager();
        return instance;
    }

    /**
     * Applies a feedback state to the current session and removes the feedback request message.
     *
     * @param state feedback state to apply.
     * @return whether the session was updated.
     */
    private boolean applyFeedbackState(@NonNull SessionState.Intent.FeedbackState state) {
        // Without a session there is nothing to change, so false is returned with no listener call
        // and no network traffic.
        final SessionJoinedEvent session = store.getSession();
        if (session == null) return false;

        // The state object lives inside the session, so changing it in place and then saving the
        // session is what stores the new feedback state.
        final SessionState sessionState = session.getSessionState();
        sessionState.setFeedback(state);
        // Listeners and the server hear about the change only after the store reports a successful
        // save.
        if (store.saveSession(session)) {
            notifySessionJoined(session);

            // The state update goes out once a connection is ready. Connection failures are
            // dropped, so the return value reflects only the local save.
            Dispatcher.obtain(new Dispatcher.Callback() {
                @Override
                public void onReady(@NonNull Dispatcher connection) {
                    connection.send(StateUpdate.forSession(sessionState));
                }

                @Override
                public void onError(@NonNull Throwable e) {
                    // Ignore
                }
            });

            // Remove the feedback request message
            final ChatMessage feedbackRequest = store.getMessage(ChatMessage.FEEDBACK_FINGERPRINT);
            // The message is fetched before removal so that listeners receive the instance that
            // was removed, and a deletion is reported only when the store actually removed it.
            if (feedbackRequest != null && store.removeMessage(ChatMessage.FEEDBACK_FINGERPRINT)) {
                notifyMessageDeleted(feedbackRequest);
            }
            // True even when there was no feedback request message to remove.
            return true;
        }
        return false;
    }

    /**
     * Periodically resolves pending messages that timed out, and stops once none are left.
     */
    private synchronized void schedulePurgeTask() {
        // A task is created only when none is scheduled. Calls made while one runs do nothing, so
        // every send or edit can call this without stacking timers.
        if (purgeTask == null) {
            purgeTask = new TimerTask() {

                @Override
                public void run() {
                    // One clock reading per run, so every message in this pass is measured against
                    // the same instant.
                    final Date now = new Date();
                    // Stays null unless at least one message is still inside the timeout; null
                    // therefore means nothing is left pending after this pass.
                    Boolean notEmpty = null;
                    // Walks a copy, because resolving a message inside the loop changes the
                    // store's pending set.
                    final ArrayList<ChatMessage> pendingMessages = new ArrayList<>(store.getPendingMessages());
                    for (ChatMessage message : pendingMessages) {
                        // Example: a message timestamped 40000 ms before now gives 40000 > 30000,
                        // so it is resolved. At exactly 30000 ms the test is false and the message
                        // waits for the next run.
                        if (now.getTime() - message.getTimestamp().getTime() > MESSAGE_TIMEOUT_MS) {
                            // Resolved with false, and the instance the store returns is passed to
                            // listeners through onMessageAdded.
                            ChatMessage purged = store.resolvePendingMessage(message, false);
                            notifyMessageAdded(purged);
                            continue;
                        }
                        notEmpty = true;
                    }
                    // When every pending message was resolved or none existed, the run asks to
                    // stop itself; cancelPurgeTask checks the store again under the lock before
                    // cancelling.
                    if (notEmpty == null) cancelPurgeTask();
                }
            };
            // Runs at 5000 ms after scheduling and then every 5000 ms. A message sent as the task
            // starts is first past 30000 ms on the run at 35000 ms, so a timed-out message is
            // resolved after somewhat more than 30 and up to about 35 seconds.
            timer.schedule(purgeTask, PURGE_INTERVAL_MS, PURGE_INTERVAL_MS);
        }
    }

    private synchronized void cancelPurgeTask() {
        // Checked again under the lock that schedulePurgeTask takes: a message made pending on
        // another thread since the caller's check keeps the task, which it would otherwise lose.
        if (purgeTask != null && store.getPendingMessages().isEmpty()) {
            // A cancelled TimerTask cannot be scheduled again, so the field is cleared and the
            // next schedulePurgeTask call builds a fresh task.
            purgeTask.cancel();
            purgeTask = null;
        }
    }

    /**
     * Subscribes this manager to socket events once a connection is available.
     */
    private void connect() {
        Dispatcher.obtain(new Dispatcher.Callback() {
            @Override
            public void onReady(@NonNull Dispatcher connection) {
                connection.addListener(ChatManager.this);
            }

            @Override
            public void onError(@NonNull Throwable e) {
                // On failure a RetryAction goes through handleError. That method passes it on to
                // listeners as an error, and the action it carries calls connect again.
                handleError(new RetryAction(() -> connect()));
            }
        });
    }

    /**
     * Removes listeners whose references were cleared.
     */
    private void removeStaleListeners() {
        // The copy-on-write iterator walks a snapshot, so removing entries during the loop neither
        // throws nor skips any entry.
        for (ListenerRef<ChatManager.Listener> listenerRef : listeners) {
            if (listenerRef.get() == null) {
                listeners.remove(listenerRef);
            }
        }
    }

    /**
     * Each notify method follows the same pattern: drop cleared references, then call every
     * remaining listener in order of registration, on the thread that invoked the notify method.
     */
    private void notifySocketOpened() {
        removeStaleListeners();
        for (WeakReference<ChatManager.Listener> listenerRef : listeners) {
            listenerRef.get().onSocketOpened();
        }
    }

    private void notifySocketClosed() {
        removeStaleListeners();
        for (WeakReference<ChatManager.Listener> listenerRef : listeners) {
            listenerRef.get().onSocketClosed();
        }
    }

    private void notifySettingsReceived(SettingsEvent event) {
        removeStaleListeners();
        for (WeakReference<ChatManager.Listener> listenerRef : listeners) {
            listenerRef.get().onSettingsReceived(event);
        }
    }

    /**
     * Besides the server's "session:joined", this is called after local session changes such as
     * email, phone, feedback state or available users, so it carries the current session rather
     * than only a join.
     */
    private void notifySessionJoined(SessionJoinedEvent event) {
        removeStaleListeners();
        for (WeakReference<ChatManager.Listener> listenerRef : listeners) {
            listenerRef.get().onSessionJoined(event);
        }
    }

    /**
     * Triggered by "session:request:purge"; the manager itself clears nothing from the store.
     */
    private void notifyPurgeRequested() {
        removeStaleListeners();
        for (ListenerRef<Listener> listenerRef : listeners) {
            listenerRef.get().onPurgeRequested();
        }
    }

    /**
     * Used only by reset.
     */
    private void notifyChatReset() {
        removeStaleListeners();
        for (ListenerRef<Listener> listenerRef : listeners) {
            listenerRef.get().onChatReset();
        }
    }

    private void notifyConversationEvent(@NonNull ConversationUpdate.Request event) {
        removeStaleListeners();
        for (ListenerRef<Listener> listenerRef : listeners) {
            listenerRef.get().onConversationEvent(event);
        }
    }

    /**
     * Called by sendMessage and sendDraftMessage once the event is handed to a connection, and by
     * silent history replay when a user message is new locally.
     */
    private void notifyMessageSent(ChatMessage message) {
        removeStaleListeners();
        for (WeakReference<ChatManager.Listener> listenerRef : listeners) {
            listenerRef.get().onMessageSent(message);
        }
    }

    /**
     * Only the purge task calls this, so these callbacks run on the Timer thread and carry
     * messages resolved after the timeout.
     */
    private void notifyMessageAdded(ChatMessage message) {
        removeStaleListeners();
        for (WeakReference<ChatManager.Listener> listenerRef : listeners) {
            listenerRef.get().onMessageAdded(message);
        }
    }

    private void notifyMessageUpdated(ChatMessage message) {
        removeStaleListeners();
        for (WeakReference<ChatManager.Listener> listenerRef : listeners) {
            listenerRef.get().onMessageUpdated(message);
        }
    }

    /**
     * Receives the fingerprints the store has just marked read, either from the session history or
     * from a read-receipt event.
     */
    private void notifyMessagesRead(List<Long> fingerprints) {
        removeStaleListeners();
        for (WeakReference<ChatManager.Listener> listenerRef : listeners) {
            listenerRef.get().onMessagesRead(fingerprints);
        }
    }

    private void notifyMessageReceived(ChatMessage message) {
        removeStaleListeners();
        for (WeakReference<ChatManager.Listener> listenerRef : listeners) {
            listenerRef.get().onMessageReceived(message);
        }
    }

    /**
     * Used when an existing message is changed or replaced in place: the setup message, rebuilt
     * contact or feedback requests, content updates from the server, and resendMessage.
     */
    private void notifyMessageComposed(ChatMessage message) {
        removeStaleListeners();
        for (WeakReference<ChatManager.Listener> listenerRef : listeners) {
            listenerRef.get().onMessageComposed(message);
        }
    }

    /**
     * Callers fetch the message before removing it, so listeners receive the removed instance;
     * "message:removed" also flags it as deleted first.
     */
    private void notifyMessageDeleted(ChatMessage message) {
        removeStaleListeners();
        for (WeakReference<ChatManager.Listener> listenerRef : listeners) {
            listenerRef.get().onMessageDeleted(message);
        }
    }

    private void notifyDataReceived(DataEvent event) {
        removeStaleListeners();
        for (WeakReference<ChatManager.Listener> listenerRef : listeners) {
            listenerRef.get().onDataReceived(event);
        }
    }

    private void notifyAnimationListed(AnimationListed event) {
        removeStaleListeners();
        for (WeakReference<ChatManager.Listener> listenerRef : listeners) {
            listenerRef.get().onAnimationListed(event);
        }
    }

    private void notifyArticleSearched(ConversationUpdate event) {
        removeStaleListeners();
        for (WeakReference<ChatManager.Listener> listenerRef : listeners) {
            listenerRef.get().onArticleSearched(event);
        }
    }

    private void notifyArticleSuggested(ArticleSuggested event) {
        removeStaleListeners();
        for (WeakReference<ChatManager.Listener> listenerRef : listeners) {
            listenerRef.get().onArticleSuggested(event);
        }
    }

    /**
     * Reached for every error that handleError does not handle itself, including the RetryAction
     * built by connect.
     */
    private void notifyError(final Throwable error) {
        removeStaleListeners();
        for (WeakReference<ChatManager.Listener> listenerRef : listeners) {
            listenerRef.get().onError(error);
        }
    }

    /**
     * Called from requestField and from the second and later calls to requestContactDetails.
     */
    private void notifyContactFieldRequired(final Settings.ContactMethod contactMethod) {
        removeStaleListeners();
        for (WeakReference<ChatManager.Listener> listenerRef : listeners) {
            listenerRef.get().onContactFieldRequired(contactMethod);
        }
    }

    /**
     * Only markMessageAcknowledged calls this, and it changes nothing in the store.
     */
    private void notifyMessageAcknowledged(@NonNull final ChatMessage message) {
        removeStaleListeners();
        for (WeakReference<ChatManager.Listener> listenerRef : listeners) {
            listenerRef.get().onMessageAcknowledged(message);

        }
    }

    /**
     * Listeners receive the list exactly as updateChannels was given it.
     */
    private void notifyChannelsReceived(@NonNull List<ContactChannel> channels) {
        removeStaleListeners();
        for (WeakReference<ChatManager.Listener> listenerRef : listeners) {
            listenerRef.get().onChannelsReceived(channels);
        }
    }

    private void notifyClosed() {
        removeStaleListeners();
        for (WeakReference<ChatManager.Listener> listenerRef : listeners) {
            listenerRef.get().onClosed();
        }
    }

    private void notifyConnectionChanged(boolean isConnected) {
        removeStaleListeners();
        for (ListenerRef<Listener> listenerRef : listeners) {
            listenerRef.get().onConnectionChanged(isConnected);
        }
    }

    private void notifyVisibilityChanged(boolean isVisible) {
        removeStaleListeners();
        for (ListenerRef<Listener> listenerRef : listeners) {
            listenerRef.get().onVisibilityChanged(isVisible);
        }
    }

    private void notifyStateChanged(@Nullable ChatState state) {
        removeStaleListeners();
        for (ListenerRef<Listener> listenerRef : listeners) {
            listenerRef.get().onStateChanged(state);
        }
    }

    private void notifyContentRequested(@Nullable ContentRequest request) {
        removeStaleListeners();
        for (ListenerRef<Listener> listenerRef : listeners) {
            listenerRef.get().onContentRequested(request);
        }
    }

    /**
     * Sent only by sendContent, when no message could be built from the request.
     */
    private void notifyMessageFailed() {
        removeStaleListeners();
        for (ListenerRef<Listener> listenerRef : listeners) {
            listenerRef.get().onMessageFailed();
        }
    }

    /**
     * Only broadcastUploadEvent calls this; the store is not consulted.
     */
    private void notifyUploadEvent(@NonNull UploadEvent uploadEvent) {
        removeStaleListeners();
        for (ListenerRef<Listener> listenerRef : listeners) {
            listenerRef.get().onUploadEvent(uploadEvent);
        }
    }

    private void notifyHelpdeskOpened() {
        removeStaleListeners();
        for (ListenerRef<Listener> listenerRef : listeners) {
            listenerRef.get().onHelpdeskOpened();
        }
    }

    private void notifyCustomEvent(@NonNull String event, @NonNull String payload) {
        removeStaleListeners();
        for (ListenerRef<Listener> listenerRef : listeners) {
            listenerRef.get().onCustomEvent(event, payload);
        }
    }

    private void notifyLoaded() {
        removeStaleListeners();
        for (ListenerRef<Listener> listenerRef : listeners) {
            listenerRef.get().onLoaded();
        }
    }

    private void notifyFlush() {
        removeStaleListeners();
        for (ListenerRef<Listener> listenerRef : listeners) {
            listenerRef.get().onFlush();
        }
    }

    // -------------------------------------------------------------------------
    // Start of public API
    // -------------------------------------------------------------------------

    /**
     * Notifies listeners that the chat was reset.
     */
    public void reset() {
        // Only listeners are told. The store, the pending messages and the purge timer are left as
        // they are.
        notifyChatReset();
    }

    public void requestConversationUpdate(@NonNull ConversationUpdate.Request updateEvent) {
        // Passed straight to listeners; nothing is stored or sent to the server.
        notifyConversationEvent(updateEvent);
    }

    /**
     * Sends the composing state of the current user.
     *
     * @param key    composer content
     * @param status whether the composer is active
     */
    public void setTyping(@Nullable final String key, final boolean status) {
        // No session check: the typing state is sent whenever a connection becomes ready, and
        // connection failures are ignored.
        Dispatcher.obtain(new Dispatcher.Callback() {
            @Override
            public void onReady(@NonNull Dispatcher connection) {
                // True maps to START and false to STOP, with the key passed through even when it
                // is null.
                connection.send(new TypingState(key, status ? TypingState.Action.START : TypingState.Action.STOP));
            }

            @Override
            public void onError(@NonNull Throwable e) {
                // Ignore
            }
        });
    }

    /**
     * Sends composed message from current user.
     *
     * @param message composed message.
     * @return indicative of whether the request were processed successfully.
     */
    public boolean sendMessage(@NonNull final ChatMessage message) {
        // Computed before the message is stored, so it describes the history as it was before this
        // send.
        final boolean isFirstMessage = !store.hasSentMessages();
        final SessionJoinedEvent session = store.getSession();
        // Without a session, or when the store does not accept the message, nothing is sent,
        // nothing is scheduled and false is returned.
        if (session == null || !store.addMessage(message)) return false;
        // The instance read back from the store is the one sent and reported, and it may not be
        // the argument object.
        final ChatMessage added = store.getMessage(message.getFingerprint());

        // The purge timer starts before any connection exists, so a message that never gets a
        // "message:sent" reply is still resolved after the timeout.
        schedulePurgeTask();

        Dispatcher.obtain(new Dispatcher.Callback() {
            @Override
            public void onReady(@NonNull Dispatcher connection) {
                // Listeners get onMessageSent only after the event is handed to the connection,
                // which can be well after this method has returned.
                connection.send(MessageEvent.from(added, session.getSessionId()));
                notifyMessageSent(added);

                // Only the first message of a session that requires contact details refreshes the
                // session for listeners, sends its state and posts the contact request prompt.
                if (isFirstMessage && session.isContactRequired()) {
                    notifySessionJoined(session);
                    connection.send(StateUpdate.forSession(session.getSessionState()));

                    // Ask for contact details after the first message
                    ChatMessage contactRequest = ChatMessage.createContactRequest();
                    // createContactRequest may return null; then no prompt is added.
                    if (contactRequest != null && store.addMessage(contactRequest)) {
                        notifyMessageReceived(contactRequest);
                    }
                }
            }

            @Override
            public void onError(@NonNull Throwable e) {
                // Ignore
            }
        });
        // True means the message was stored locally, not that it was delivered. Delivery is
        // settled later by "message:sent" or by the purge timeout.
        return true;
    }

    public boolean updateMessageContent(final long fingerprint, @NonNull final MessageContent content) {
        // Content updates from this entry point are always sent to the server and tracked as
        // pending.
        return updateMessage(fingerprint, content, true);
    }

    /**
     * Updates the content of already composed message.
     *
     * @param fingerprint  used as unique message identifier.
     * @param content      the new message content.
     * @param notifyServer whether the update is sent to the server.
     * @return indicative of whether the request were processed successfully.
     */
    public boolean updateMessage(final long fingerprint, @NonNull final MessageContent content, boolean notifyServer) {
        final ChatMessage message = store.getMessage(fingerprint);
        // Unknown fingerprints are refused, and so is content whose class differs from the stored
        // content's class, so an edit can never change what kind of message it is.
        if (message == null || !message.getContent().getClass().equals(content.getClass())) {
            return false;
        }
        // The stored instance is changed in place before the store is asked to save it.
        message.setContent(content);
        // Edits bound for the server become pending with a fresh timestamp, so the purge timeout
        // counts from the edit rather than from the original send.
        if (notifyServer) {
            message.setPending(true);
            message.setTimestamp(new Date());
        }

        if (store.updateMessage(message, false, notifyServer)) {
            if (notifyServer) {
                // The pending edit is later resolved by a "message:updated" event or by the purge
                // task.
                schedulePurgeTask();
                Dispatcher.obtain(new Dispatcher.Callback() {
                    @Override
                    public void onReady(@NonNull Dispatcher connection) {
                        connection.send(new MessageContentUpdate(fingerprint, content));
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        // Ignore
                    }
                });
            }
            // Listeners are not notified here in either case; with notifyServer false the edit
            // stays local and nothing is scheduled.
            return true;
        }
        return false;
    }

    /**
     * Notifies listeners that an existing message changed.
     *
     * @param message existing message
     * @return always true
     */
    public boolean resendMessage(@NonNull final ChatMessage message) {
        // Nothing is stored, sent or scheduled; listeners only get onMessageComposed for the given
        // message.
        notifyMessageComposed(message);
        return true;
    }

    public boolean acknowledgeMessage(@NonNull final ChatMessage message) {
        // A message already read needs no work, so it counts as success without touching the store
        // or the network.
        if (message.isRead()) return true;

        // Mark the message as read locally
        List<Long> fingerprints = Collections.singletonList(message.getFingerprint());
        if (store.markMessagesRead(fingerprints)) {
            // Messages created locally are only marked read in the store; a read event and a state
            // update are sent only for the other messages.
            if (!LocaleHelper.isLocalMessage(message)) {
                Dispatcher.obtain(new Dispatcher.Callback() {
                    @Override
                    public void onReady(@NonNull Dispatcher connection) {
                        connection.send(new MessageRead(message));
                        // findMessages runs when the connection is ready, so the state sent
                        // reflects the store at that moment.
                        connection.send(StateUpdate.forMessages(store.findMessages(fingerprints)));
                    }

                    @Override
                    public void onError(@NonNull Throwable e) {
                        // Ignore
                    }
                });
            }
            return true;
        }
        // False when the store reports that it did not mark the message read; nothing is sent
        // then.
        return false;
    }

    public boolean sendDraftMessage(@NonNull final ChatMessage message) {
        final SessionJoinedEvent session = store.getSession();
        // The argument is marked pending and timestamped before the session check.
        message.setPending(true);
        message.setTimestamp(new Date());

        // Unlike sendMessage, the message is stored with putMessage and the argument itself is
        // what gets sent and reported.
        if (session == null || !store.putMessage(message, false)) return false;

        Dispatcher.obtain(new Dispatcher.Callback() {
            @Override
            public void onReady(@NonNull Dispatcher connection) {
                // Here the purge timer starts only once a connection is ready, whereas sendMessage
                // starts it before asking for one.
                schedulePurgeTask();
                connection.send(MessageEvent.from(message, session.getSessionId()));
                notifyMessageSent(message);
            }

            @Override
            public void onError(@NonNull Throwable e) {
                // Ignore
            }
        });
        return true;
    }

    /**
     * Sets a boolean value in the session data.
     *
     * @return indicative of whether the request were processed successfully.
     */
    public boolean setBooleanData(@NonNull String key, final boolean value) {
        // A one-entry map; the integer and string maps are passed as null.
        HashMap<String, Boolean> data = new HashMap<>(1);
        data.put(key, value);
        return updateSessionData(data, null, null);
    }

    /**
     * Sets an integer value in the session data.
     *
     * @return indicative of whether the request were processed successfully.
     */
    public boolean setIntegerData(@NonNull String key, final int value) {
        HashMap<String, Integer> data = new HashMap<>(1);
        data.put(key, value);
        // Only the integer map is filled; the other two are null.
        return updateSessionData(null, data, null);
    }

    /**
     * Sets a string value in the session data.
     *
     * @return indicative of whether the request were processed successfully.
     */
    public boolean setStringData(@NonNull String key, final String value) {
        HashMap<String, String> data = new HashMap<>(1);
        data.put(key, value);
        // Only the string map is filled; a null value is put into the map as given.
        return updateSessionData(null, null, data);
    }

    public boolean updateSessionData(@Nullable HashMap<String, Boolean> booleanData,
                                     @Nullable HashMap<String, Integer> numberData,
                                     @Nullable HashMap<String, String> stringData
    ) {
        final SessionJoinedEvent session = store.getSession();
        if (session == null) return false;

        // The session builds the JsonObject payload from the three maps, and that same object is
        // what gets sent below.
        final JsonObject data = session.setData(booleanData, numberData, stringData);

        // The server update is requested only after a successful save. Connection failures are
        // ignored, so true means the session was saved, not that the data reached the server.
        if (store.saveSession(session)) {
            Dispatcher.obtain(new Dispatcher.Callback() {
                @Override
                public void onReady(@NonNull Dispatcher connection) {
                    connection.send(new SessionData(data));
                }

                @Override
                public void onError(@NonNull Throwable e) {
                    // Ignore
                }
            });
            return true;
        }
        return false;
    }

    /**
     * Updates the user segments.
     * @param segments List of segments.
     * @param overwrite Defines whether the corresponding segments should replace the old ones.
     * @return indicative of whether the request were processed successfully.
     */
    public boolean updateSegments(@NonNull final List<String> segments, final boolean overwrite) {
        final SessionJoinedEvent session = store.getSession();

        if (session == null) return false;

        // The same overwrite flag drives both the local session change and the SegmentUpdate sent
        // to the server.
        session.setSegments(segments, overwrite);

        if (store.saveSession(session)) {
            Dispatcher.obtain(new Dispatcher.Callback() {
                @Override
                public void onReady(@NonNull Dispatcher connection) {
                    connection.send(new SegmentUpdate(segments, overwrite));
                }

                @Override
                public void onError(@NonNull Throwable e) {
                    // Ignore
                }
            });
            return true;
        }
        return false;
    }

    /**
     * Sends a list of session events.
     *
     * @param events list of {@link SessionEvent}
     */
    public void sendSessionEvents(final List<SessionEvent> events) {
        // No session check and nothing stored: the events are only sent once a connection is
        // ready.
        Dispatcher.obtain(new Dispatcher.Callback() {
            @Override
            public void onReady(@NonNull Dispatcher connection) {
                connection.send(new SessionEvents(events));
            }

            @Override
            public void onError(@NonNull Throwable e) {
                // Ignore
            }
        });
    }

    /**
     * Sets the current URL of the user.
     *
     * @param url current URL.
     * @return indicative of whether the request were processed successfully.
     */
    public boolean setCurrentUrl(@NonNull final URL url) {
        final SessionJoinedEvent session = store.getSession();
        if (session == null) return false;

        // Same order as the other setters: change the session, save it, and only on success send
        // the update.
        session.setUrl(url);

        if (store.saveSession(session)) {
            Dispatcher.obtain(new Dispatcher.Callback() {
                @Override
                public void onReady(@NonNull Dispatcher connection) {
                    connection.send(new UrlUpdate(url));
                }

                @Override
                public void onError(@NonNull Throwable e) {
                    // Ignore
                }
            });
            return true;
        }
        return false;
    }

    /**
     * Update the user's company.
     *
     * @param company company of the current user
     * @return indicative of whether the request were processed successfully.
     */
    public boolean setCompany(@NonNull final Company company) {
        final SessionJoinedEvent session = store.getSession();
        if (session == null) return false;

        // The company is stored in the session before the save; a failed save returns false and
        // sends nothing.
        session.setCompany(company);

        if (store.saveSession(session)) {
            Dispatcher.obtain(new Dispatcher.Callback() {
                @Override
                public void onReady(@NonNull Dispatcher connection) {
                    connection.send(new CompanyUpdate(company));
                }

                @Override
                public void onError(@NonNull Throwable e) {
                    // Ignore
                }
            });
            return true;
        }
        return false;
    }

    /**
     * Sets the email of the user in the session and removes the contact details request.
     *
     * @param email of current user.
     * @return indicative of whether the request were processed successfully.
     */
    public boolean setUserEmail(@NonNull final String email) {
        final SessionJoinedEvent session = store.getSession();
        ChatMessage message = store.getMessage(ChatMessage.CONTACT_FINGERPRINT);
        if (session == null) return false;

        session.setEmail(email);

        // Succeeds only if the session is saved and the contact request is either absent or
        // removed. The message is read before the null check so the one removed is the one
        // reported to listeners.
        if (store.saveSession(session) && (message == null || store.removeMessage(ChatMessage.CONTACT_FINGERPRINT))) {
            // Listeners first get the changed session and then the deletion of the contact
            // request, if one was removed.
            notifySessionJoined(session);
            if (message != null) notifyMessageDeleted(message);

            Dispatcher.obtain(new Dispatcher.Callback() {
                @Override
                public void onReady(@NonNull Dispatcher connection) {
                    // The email goes out before the session state, so the server has the address
                    // when it receives the updated state.
                    connection.send(new EmailUpdate(email));
                    connection.send(StateUpdate.forSession(session.getSessionState()));
                }

                @Override
                public void onError(@NonNull Throwable e) {
                    // Ignore
                }
            });
            return true;
        }
        return false;
    }

    /**
     * Sets the nickname of the user in the session.
     *
     * @param nickname of current user.
     * @return indicative of whether the request were processed successfully.
     */
    public boolean setUserNickname(@NonNull final String nickname) {
        final SessionJoinedEvent session = store.getSession();
        if (session == null) return false;

        session.setNickname(nickname);

        // Unlike email and phone, a nickname neither removes the contact request nor sends the
        // session state.
        if (store.saveSession(session)) {
            Dispatcher.obtain(new Dispatcher.Callback() {
                @Override
                public void onReady(@NonNull Dispatcher connection) {
                    connection.send(new NicknameUpdate(nickname));
                }

                @Override
                public void onError(@NonNull Throwable e) {
                    // Ignore
                }
            });
            return true;
        }
        return false;
    }

    /**
     * Sets the phone number of the user in the session and removes the contact details request.
     *
     * @param phone of current user.
     * @return indicative of whether the request were processed successfully.
     */
    public boolean setUserPhone(@NonNull final String phone) {
        final SessionJoinedEvent session = store.getSession();
        ChatMessage message = store.getMessage(ChatMessage.CONTACT_FINGERPRINT);

        if (session == null) return false;

        session.setPhone(phone);

        // Same rule as for the email: the session must be saved and the contact request removed
        // when present.
        if (store.saveSession(session) && (message == null || store.removeMessage(ChatMessage.CONTACT_FINGERPRINT))) {
            notifySessionJoined(session);
            if (message != null) notifyMessageDeleted(message);

            Dispatcher.obtain(new Dispatcher.Callback() {
                @Override
                public void onReady(@NonNull Dispatcher connection) {
                    // As with the email, the phone number is sent before the session state.
                    connection.send(new PhoneUpdate(phone));
                    connection.send(StateUpdate.forSession(session.getSessionState()));
                }

                @Override
                public void onError(@NonNull Throwable e) {
                    // Ignore
                }
            });
            return true;
        }
        return false;
    }

    public void requestField(final Settings.ContactMethod contactMethod) {
        // Listeners only; the settings' contact methods are not checked.
        notifyContactFieldRequired(contactMethod);
    }

    public void setConversationPreference(@NonNull final SessionState.Intent.IdentityType identityType) {
        final SessionJoinedEvent session = store.getSession();
        if (session == null) return;

        final SessionState sessionState = session.getSessionState();
        // The identity is set on the in-memory session state and sent, but the session is not
        // saved through the store and listeners are not notified.
        sessionState.setIdentity(identityType);

        Dispatcher.obtain(new Dispatcher.Callback() {
            @Override
            public void onReady(@NonNull Dispatcher connection) {
                connection.send(StateUpdate.forSession(sessionState));
            }

            @Override
            public void onError(@NonNull Throwable e) {
                // Ignore
            }
        });
    }

    public void requestContactDetails() {
        final SessionJoinedEvent session = store.getSession();
        if (session == null) return;

        // When no contact request exists, the first call only adds it and stops. Later calls prompt
        // for a field instead.
        if (!store.hasMessage(ChatMessage.CONTACT_FINGERPRINT)) {
            ChatMessage message = ChatMessage.createContactDetailsRequest(true);
            // createContactDetailsRequest may return null, and the store may refuse the message;
            // in both cases nothing is reported or sent.
            if (message == null || !store.addMessage(message)) return;
            notifyMessageReceived(message);

            Dispatcher.obtain(new Dispatcher.Callback() {
                @Override
                public void onReady(@NonNull Dispatcher connection) {
                    connection.send(StateUpdate.forSession(session.getSessionState()));
                }

                @Override
                public void onError(@NonNull Throwable e) {
                    // Ignore
                }
            });
            return;
        }

        // Without stored settings, no contact field can be chosen, so nothing happens.
        final SettingsEvent settingsEvent = store.getSettings();
        if (settingsEvent == null) return;

        final AbstractCollection<Settings.ContactMethod> contactMethods = settingsEvent.settings.getContactMethods();

        // Email takes priority: with methods {PHONE, EMAIL} listeners are asked for EMAIL; PHONE
        // is asked for only when EMAIL is absent, and with neither nothing happens.
        if (contactMethods.contains(Settings.ContactMethod.EMAIL)) {
            notifyContactFieldRequired(Settings.ContactMethod.EMAIL);
        } else if (contactMethods.contains(Settings.ContactMethod.PHONE)) {
            notifyContactFieldRequired(Settings.ContactMethod.PHONE);
        }
    }

    public void markMessageAcknowledged(@NonNull final ChatMessage message) {
        // Unlike acknowledgeMessage, nothing is marked read in the store and nothing is sent.
        notifyMessageAcknowledged(message);
    }

    public void sendTypingEvent(@NonNull final String content) {
        // Built before a connection is requested, so the callback sends the event for the content
        // given here.
        final TypingEvent typingEvent = new TypingEvent(content);
        Dispatcher.obtain(new Dispatcher.Callback() {
            @Override
            public void onReady(@NonNull Dispatcher connection) {
                connection.send(typingEvent);
                // The content is sent as well only when it is longer than one character: "a" sends
                // only the TypingEvent, "ab" sends both.
                if (content.length() > 1) {
                    connection.send(new TypingContent(content));
                }
            }

            @Override
            public void onError(@NonNull Throwable e) {
                // Ignore
            }
        });
    }

    public void updateChannels(@NonNull List<ContactChannel> channels) {
        // Listeners only; channels are not stored.
        notifyChannelsReceived(channels);
    }

    public void broadcastClosed() {
        // This and the other broadcast methods below only forward to listeners, without touching
        // the store or the server.
        notifyClosed();
    }

    public void broadcastConnectionChanged(boolean isConnected) {
        notifyConnectionChanged(isConnected);
    }

    public void broadcastVisibilityChanged(final boolean isVisible) {
        notifyVisibilityChanged(isVisible);
    }

    public void broadcastState(final ChatState state) {
        notifyStateChanged(state);
    }

    public void sendCustomEvent(@NonNull String event) {
        // Built before a connection is requested; no session check is made.
        final CustomEvent customEvent = new CustomEvent(event);
        Dispatcher.obtain(new Dispatcher.Callback() {
            @Override
            public void onReady(@NonNull Dispatcher connection) {
                connection.send(customEvent);
            }

            @Override
            public void onError(@NonNull Throwable e) {
                // Ignore
            }
        });
    }

    /**
     * Sends request to display content in UI
     * @param request content to display
     * @return whether the message was created and sent
     */
    public boolean sendContent(ContentRequest request) {
        ChatMessage composedMessage = ChatMessage.fromContentRequest(request);
        // When no message can be built from the request, listeners get onMessageFailed and nothing
        // is stored or sent.
        if (composedMessage == null) {
            notifyMessageFailed();
            return false;
        }
        // Listeners get the request before sendMessage runs, so onContentRequested has already
        // been delivered even when sendMessage then returns false.
        notifyContentRequested(request);
        return sendMessage(composedMessage);
    }

    /**
     * @param uploadEvent url generation/request
     * @return indicative of processed request
     */
    public boolean requestUploadUrl(@NonNull final BucketUrlUploadGenerateEvent uploadEvent) {
        // The store records the request first, and only a recorded request is sent; when the store
        // refuses it, false is returned and nothing is sent.
        if (store.addUploadRequest(uploadEvent)) {
            Dispatcher.obtain(new Dispatcher.Callback() {
                @Override
                public void onReady(@NonNull Dispatcher connection) {
                    connection.send(uploadEvent);
                }

                @Override
                public void onError(@NonNull Throwable e) {
                    // Ignore
                }
            });
            return true;
        }
        return false;
    }

    public void broadcastUploadEvent(@NonNull final UploadEvent uploadEvent) {
        // Forwarded to listeners only; the store is not consulted.
        notifyUploadEvent(uploadEvent);
    }

    public void broadcastHelpdeskOpened() {
        notifyHelpdeskOpened();
    }

    public void broadcastCustomEvent(@NonNull String event, @NonNull String payload) {
        notifyCustomEvent(event, payload);
    }

    public void broadcastLoaded() {
        notifyLoaded();
    }

    public void broadcastFlush() {
        notifyFlush();
    }

    public void rateSession() {
        // Listeners are told to hide the chat only when the RATE state was actually applied and
        // saved.
        if (applyFeedbackState(SessionState.Intent.FeedbackState.RATE)) {
            broadcastVisibilityChanged(false);
        }
    }

    /**
     * Applies the {@link SessionState.Intent.FeedbackState#IGNORE} feedback state.
     */
    public void ignoreRating() {
        // The result is dropped, so a failed save goes unnoticed by callers.
        applyFeedbackState(SessionState.Intent.FeedbackState.IGNORE);
    }

    /**
     * Sent without a session check or any local storage.
     */
    public void sendSessionKey(final int devicePlatform, @NonNull final String sessionKey) {
        Dispatcher.obtain(new Dispatcher.Callback() {
            @Override
            public void onReady(@NonNull Dispatcher connection) {
                connection.send(new SessionKey(devicePlatform, sessionKey));
            }

            @Override
            public void onError(@NonNull Throwable e) {
                // Ignore
            }
        });
    }

    // -------------------------------------------------------------------------
    // Start of event handling implementation
    // -------------------------------------------------------------------------

    /**
     * Handles an incoming event.
     *
     * @param event received from network
     */
    @Override
    public void handleEvent(@NonNull InboundEvent event) {
        // Events from the network are never silent; only the history replay inside the
        // "session:joined" case passes true.
        dispatchEvent(event, false);
    }

    /**
     * isSilent suppresses the replies this method would send to the server, namely receipts,
     * notices and state updates, so that replayed history is not acknowledged again; listeners are
     * still notified.
     */
    public void dispatchEvent(@NonNull InboundEvent event, boolean isSilent) {
        // Read once before the switch; only the "website:users:available" and
        // "session:request:feedback" cases use it.
        final SessionJoinedEvent session = store.getSession();

        // Declared once for the whole switch; each case assigns it at most once, which lets the
        // anonymous callbacks capture it.
        final ChatMessage message;
        switch (event.getType()) {
            case "settings":
                // Settings are saved before listeners are notified, so a listener that reads the
                // store sees the new settings.
                store.saveSettings((SettingsEvent) event);
                notifySettingsReceived((SettingsEvent) event);
                break;

            case "session:joined":
                // The event itself becomes the stored session, and Crisp.onSessionJoined runs
                // before any message is replayed.
                store.saveSession((SessionJoinedEvent) event);
                Crisp.onSessionJoined();

                ChatMessage setupMessage = ChatMessage.createSetupMessage();
                // The setup message takes over its slot in place when the store already has
                // messages and that fingerprint. Otherwise it is added as a new message.
                if (!store.getMessages().isEmpty() && store.hasMessage(ChatMessage.SETUP_FINGERPRINT)) {
                    // Replacing in place is reported as onMessageComposed, while a newly added
                    // setup message is reported as onMessageReceived.
                    if (setupMessage != null && store.putMessage(setupMessage, false)) {
                        notifyMessageComposed(setupMessage);
                    }
                } else if (setupMessage != null && store.addMessage(setupMessage)) {
                    notifyMessageReceived(setupMessage);
                }

                final SessionJoinedEvent remoteSession = (SessionJoinedEvent) event;
                // History replay routes each remote message by what the store knows: a known
                // fingerprint goes through "message:updated", an unknown message from the user
                // through "message:sent", and any other through "message:received", all silently.
                final List<ChatMessage> messages = remoteSession.getMessages();
                List<Long> readFingerprints = new ArrayList<Long>(messages.size());
                for (ChatMessage remoteMessage : messages) {
                    long fingerprint = remoteMessage.getFingerprint();
                    if (store.hasMessage(fingerprint)) {
                        // Example: a remote message whose fingerprint is already stored is pending
                        // locally, so the nested "message:updated" case resolves it without
                        // sending any notice.
                        dispatchEvent(MessageUpdated.from(remoteMessage), true);
                    } else if (remoteMessage.isSentByUser()) {
                        dispatchEvent(MessageSent.from(remoteMessage), true);
                    } else {
                        dispatchEvent(MessageReceived.from(remoteMessage), true);
                    }

                    // Collect messages that are already read
                    if (remoteMessage.isRead()) readFingerprints.add(remoteMessage.getFingerprint());
                }

                // Marked in one batch after the replay, so listeners get a single onMessagesRead
                // with every read fingerprint.
                if (store.markMessagesRead(readFingerprints)) {
                    notifyMessagesRead(readFingerprints);
                }

                // Buffered messages go through handleEvent, so unlike the history they are not
                // silent and produce receipts and state updates; a buffered message the store
                // lacks always goes through "message:received".
                final List<ChatMessage> bufferedMessages = remoteSession.getBufferedMessages();
                for (ChatMessage remoteMessage : bufferedMessages) {
                    long fingerprint = remoteMessage.getFingerprint();
                    if (store.hasMessage(fingerprint)) {
                        handleEvent(MessageUpdated.from(remoteMessage));
                    } else {
                        handleEvent(MessageReceived.from(remoteMessage));
                    }
                }

                // Show or hide the contact details request
                if (store.hasSentMessages()) {
                    ChatMessage contactRequest = ChatMessage.createContactRequest();
                    if (contactRequest != null) {
                        ChatMessage currentContactRequest = store.getMessage(ChatMessage.CONTACT_FINGERPRINT);
                        // The new prompt is merged with the stored one, which may be null, before
                        // it replaces it.
                        contactRequest.mergeFrom(currentContactRequest);
                        // Replacement is a remove followed by an add and is reported as
                        // onMessageComposed; a prompt that did not exist before is reported as
                        // onMessageReceived.
                        if (currentContactRequest != null && store.removeMessage(ChatMessage.CONTACT_FINGERPRINT) && store.addMessage(contactRequest)) {
                            notifyMessageComposed(contactRequest);
                        } else if (currentContactRequest == null && store.addMessage(contactRequest)) {
                            notifyMessageReceived(contactRequest);
                        }
                    } else {
                        // Remove the contact details request message
                        ChatMessage removableMessage = store.getMessage(ChatMessage.CONTACT_FINGERPRINT);
                        if (removableMessage != null && store.removeMessage(ChatMessage.CONTACT_FINGERPRINT)) {
                            notifyMessageDeleted(removableMessage);
                        }
                    }
                }

                // Show or hide the feedback request
                final ChatMessage currentRequest = store.getMessage(ChatMessage.FEEDBACK_FINGERPRINT);
                // The feedback request follows the session state: it is rebuilt or
                // added while feedback is requested, and removed otherwise.
                if (remoteSession.getSessionState().isFeedbackDefault()) {
                    ChatMessage requestMessage = ChatMessage.createFeedbackRequest();
                    if (requestMessage != null) {
                        requestMessage.mergeFrom(currentRequest);
                        // As with the contact prompt, a replaced feedback request is reported as
                        // composed and a new one as received.
                        if (currentRequest != null && store.removeMessage(ChatMessage.FEEDBACK_FINGERPRINT) && store.addMessage(requestMessage)) {
                            notifyMessageComposed(requestMessage);
                        } else if (currentRequest == null && store.addMessage(requestMessage)) {
                            notifyMessageReceived(requestMessage);
                        }
                    }
                } else if (currentRequest != null && store.removeMessage(ChatMessage.FEEDBACK_FINGERPRINT)) {
                    notifyMessageDeleted(currentRequest);
                }

                // Listeners get the joined session last, after every message change above has been
                // reported.
                notifySessionJoined(remoteSession);
                break;

            case "message:acknowledge:read:send":
                List<Long> read = ((ReadReceipts) event).getFingerprints();
                // Listeners and the server are told only when the store reports that it marked the
                // fingerprints read.
                if (store.markMessagesRead(read)) {
                    notifyMessagesRead(read);
                    final List<ChatMessage> readMessages = store.findMessages(read);
                    // The state update covers only the messages the store can find; an empty
                    // result sends nothing.
                    if (!readMessages.isEmpty()) {
                        Dispatcher.obtain(new Dispatcher.Callback() {
                            @Override
                            public void onReady(@NonNull Dispatcher connection) {
                                connection.send(StateUpdate.forMessages(readMessages));
                            }

                            @Override
                            public void onError(@NonNull Throwable e) {
                                // Ignore
                            }
                        });
                    }
                }
                break;

            case "message:sent":
                ChatMessage sentMessage = ((MessageSent) event).getMessage();
                // The merge with the stored copy changes the event's own message, which is what is
                // stored below.
                long messageFingerprint = sentMessage.getFingerprint();
                sentMessage.mergeFrom(store.getMessage(messageFingerprint));

                // Silent replay of a message new to the store stores it and reports it as sent.
                // Otherwise, including a silent message already stored, the store first tries
                // putMessage and then addMessage, and the stored instance is read back either way.
                if (isSilent && store.addMessage(sentMessage)) {
                    sentMessage = store.getMessage(messageFingerprint);
                    notifyMessageSent(sentMessage);
                } else if (store.putMessage(sentMessage, true) || store.addMessage(sentMessage)) {
                    sentMessage = store.getMessage(messageFingerprint);
                }

                // When the store returns a resolved message, listeners get onMessageUpdated and,
                // outside replay, the server gets its state.
                final ChatMessage nextMessage = store.resolvePendingMessage(sentMessage, true);
                if (nextMessage != null) {
                    notifyMessageUpdated(nextMessage);
                    if (!isSilent) {
                        Dispatcher.obtain(new Dispatcher.Callback() {
                            @Override
                            public void onReady(@NonNull Dispatcher connection) {
                                connection.send(StateUpdate.forMessage(nextMessage));
                            }

                            @Override
                            public void onError(@NonNull Throwable e) {
                                // Ignore
                            }
                        });
                    }
                }

                // Each confirmation checks whether anything is still pending; cancelPurgeTask
                // checks again under the lock before stopping the timer.
                if (store.getPendingMessages().isEmpty()) cancelPurgeTask();
                break;

            case "message:updated":
                final MessageUpdated responseEvent = (MessageUpdated) event;
                messageFingerprint = responseEvent.getFingerprint();
                final ChatMessage baseMessage = store.getMessage(messageFingerprint);
                if (baseMessage == null) {
                    // Updates for messages the store does not hold are ignored.
                    break;
                } else if (store.isPending(messageFingerprint)) {
                    // For a pending message this event is the confirmation: the stored message is
                    // resolved with true, and the content carried by the event is not applied.
                    final ChatMessage updatedMessage = store.resolvePendingMessage(baseMessage, true);
                    if (updatedMessage != null) {
                        if (!isSilent) {
                            Dispatcher.obtain(new Dispatcher.Callback() {
                                @Override
                                public void onReady(@NonNull Dispatcher connection) {
                                    connection.send(new MessageNotice(updatedMessage));
                                    connection.send(StateUpdate.forMessage(updatedMessage));
                                }

                                @Override
                                public void onError(@NonNull Throwable e) {
                                    // Ignore
                                }
                            });
                        }
                        notifyMessageUpdated(updatedMessage);
                    }
                    if (store.getPendingMessages().isEmpty()) cancelPurgeTask();
                } else {
                    MessageContent updateContent = responseEvent.getContent();
                    // For a message that is not pending, the event's content class is mapped to a
                    // message type, and the content is applied only when that type equals the
                    // stored message's type; any other update is ignored.
                    ChatMessage.Type updatedType = ChatMessage.Type.CLASS_TO_TYPE.get(updateContent.getClass());
                    if (updatedType == baseMessage.getType()) {
                        baseMessage.setContent(updateContent);
                        if (store.putMessage(baseMessage, false)) {
                            if (!isSilent) {
                                Dispatcher.obtain(new Dispatcher.Callback() {
                                    @Override
                                    public void onReady(@NonNull Dispatcher connection) {
                                        connection.send(new MessageNotice(baseMessage));
                                        connection.send(StateUpdate.forMessage(baseMessage));
                                    }

                                    @Override
                                    public void onError(@NonNull Throwable e) {
                                        // Ignore
                                    }
                                });
                            }

                            notifyMessageComposed(baseMessage);
                        }
                        // Nothing follows the switch, so returning here has the same effect as
                        // breaking out of it.
                        return;
                    }
                }
                break;

            case "message:received":
                message = ((MessageReceived) event).getMessage();
                // Locally created messages never produce a receipt or a notice, and silent replay
                // produces neither.
                final boolean isLocal = LocaleHelper.isLocalMessage(message);

                // The receipt is requested before the store check, so it is sent even for a
                // message the store then refuses.
                if (!isLocal && !isSilent) {
                    Dispatcher.obtain(new Dispatcher.Callback() {
                        @Override
                        public void onReady(@NonNull Dispatcher connection) {
                            connection.send(new ReceiptEvent(message));
                        }

                        @Override
                        public void onError(@NonNull Throwable e) {
                            // Ignore
                        }
                    });
                }

                // Listeners, the notice and the state update follow only when the store accepts
                // the message as new.
                if (store.addMessage(message)) {
                    notifyMessageReceived(message);
                    if (!isLocal && !isSilent) {
                        Dispatcher.obtain(new Dispatcher.Callback() {
                            @Override
                            public void onReady(@NonNull Dispatcher connection) {
                                connection.send(new MessageNotice(message));
                            }

                            @Override
                            public void onError(@NonNull Throwable e) {
                                // Ignore
                            }
                        });
                    }
                    // Unlike the receipt and the notice, the state update is sent for local
                    // messages too, unless the event is silent.
                    if (!isSilent) {
                        Dispatcher.obtain(new Dispatcher.Callback() {
                            @Override
                            public void onReady(@NonNull Dispatcher connection) {
                                connection.send(StateUpdate.forMessage(message));
                            }

                            @Override
                            public void onError(@NonNull Throwable e) {
                                // Ignore
                            }
                        });
                    }
                }
                break;

            case "message:compose:received":
                Compose.Type composeType = ((Compose) event).getAction();
                // A fixed fingerprint for the composing indicator: START adds it only when none is
                // stored and STOP removes it only when present, so repeated events of the same
                // kind do nothing.
                final long fingerprint = ChatMessage.COMPOSE_FINGERPRINT;
                switch (composeType) {
                    case START:
                        if (!store.hasMessage(fingerprint)) {
                            message = ChatMessage.createComposeMessage();
                            if (store.addMessage(message)) {
                                notifyMessageReceived(message);
                            }
                        }
                        break;

                    case STOP:
                        final ChatMessage composeMessage = store.getMessage(fingerprint);
                        if (composeMessage != null && store.removeMessage(fingerprint)) {
                            notifyMessageDeleted(composeMessage);
                        }
                        break;
                }
                break;

            case "message:removed":
                long messageId = ((MessageRemoved) event).getFingerprint();
                final ChatMessage removed = store.getMessage(messageId);
                if (removed != null && store.removeMessage(messageId)) {
                    // The instance is flagged as deleted after its removal, and both listeners and
                    // the state update receive that flagged instance.
                    removed.setDeleted(true);
                    notifyMessageDeleted(removed);
                    // isSilent is not checked here; the session-join replay never produces this
                    // event type.
                    Dispatcher.obtain(new Dispatcher.Callback() {
                        @Override
                        public void onReady(@NonNull Dispatcher connection) {
                            connection.send(StateUpdate.forMessage(removed));
                        }

                        @Override
                        public void onError(@NonNull Throwable e) {
                            // Ignore
                        }
                    });
                }
                break;

            case "website:users:available":
                // Returns without a session, so the users are dropped.
                if (session == null) return;
                final AvailableUsers usersEvent = (AvailableUsers) event;
                session.setAvailableUsers(usersEvent.getUsers());
                // The update time is the local clock at the moment the event is handled.
                session.setAvailableUsersUpdatedAt(new Date());
                if (store.saveSession(session)) {
                    notifySessionJoined(session);
                }
                break;

            case "session:request:purge":
                // This and the cases below only forward the event to listeners; nothing is stored.
                notifyPurgeRequested();
                break;

            case "bucket:url:upload:generated":
                notifyDataReceived((DataEvent) event);
                break;

            case "media:animation:listed":
                notifyAnimationListed((AnimationListed) event);
                break;

            case "helpdesk:article:searched":
                notifyArticleSearched((ConversationUpdate) event);
                break;

            case "helpdesk:article:suggested":
                notifyArticleSuggested((ArticleSuggested) event);
                break;

            case "session:request:feedback":
                final SessionState requestSessionState = session != null ? session.getSessionState() : null;
                // Without a session, or when its state already has feedback, the request is
                // ignored, so a repeated request after feedback was set does nothing.
                if (requestSessionState == null || requestSessionState.hasFeedback()) return;

                requestSessionState.setFeedback(SessionState.Intent.FeedbackState.DEFAULT);

                if (store.saveSession(session)) {
                    notifySessionJoined(session);
                    Dispatcher.obtain(new Dispatcher.Callback() {
                        @Override
                        public void onReady(@NonNull Dispatcher connection) {
                            connection.send(StateUpdate.forSession(requestSessionState));
                        }

                        @Override
                        public void onError(@NonNull Throwable e) {
                            // Ignore
                        }
                    });

                    // The feedback prompt is added only after the new state was saved and sent.
                    message = ChatMessage.createFeedbackRequest();
                    if (message != null && store.addMessage(message)) {
                        notifyMessageReceived(message);
                    }
                }
                break;

            case "session:feedback:rated":
                // applyFeedbackState also removes the feedback request; a confirmation message
                // follows only when the SUBMITTED state was saved.
                if (applyFeedbackState(SessionState.Intent.FeedbackState.SUBMITTED)) {
                    message = ChatMessage.createFeedbackConfirmation();
                    if (message != null && store.addMessage(message)) {
                        notifyMessageReceived(message);
                    }
                }
                break;
        }
    }

    @Override
    public void handleError(@NonNull Throwable error) {
        // Only a ServerException whose message is exactly "email:invalid_format" is handled here:
        // the stored email is cleared, the session saved and its state sent, and listeners get
        // onSessionJoined instead of onError.
        if (error instanceof ServerException && "email:invalid_format".equals(error.getMessage())) {
            final SessionJoinedEvent session = store.getSession();
            if (session != null) {
                session.clearEmail();
                if (store.saveSession(session)) {
                    notifySessionJoined(session);
                    Dispatcher.obtain(new Dispatcher.Callback() {
                        @Override
                        public void onReady(@NonNull Dispatcher connection) {
                            connection.send(StateUpdate.forSession(session.getSessionState()));
                        }

                        @Override
                        public void onError(@NonNull Throwable e) {
                            // Ignore
                        }
                    });
                }
            }
            return;
        }

        // Every other error, including the RetryAction from connect, goes to listeners.
        notifyError(error);
    }

    /**
     * Notifies listeners that the socket connection was opened.
     */
    @Override
    public void handleSocketOpen() {
        // Stale references are dropped before listeners are called, as in every notify method.
        notifySocketOpened();
    }

    /**
     * Notifies listeners that the socket connection was closed.
     */
    @Override
    public void handleSocketClose() {
        // Only listeners are told; pending messages and the purge timer are unaffected.
        notifySocketClosed();
    }

    public void addListener(@NonNull ChatManager.Listener listener) {
        ListenerRef<Listener> listenerRef = new ListenerRef<>(listener);
        // A new wrapper is built for the check, so a duplicate is found only if ListenerRef
        // equality compares the wrapped listeners.
        if (listeners.contains(listenerRef)) return;
        listeners.add(listenerRef);
        int size = listeners.size();
        Log.d(TAG, "Adding listener. Number of listeners is " + size + '.');
        // Only the change to one listener subscribes to the socket; later listeners share that
        // subscription.
        if (size == 1) connect();
    }

    public void removeListener(@NonNull ChatManager.Listener listener) {
        ListenerRef<Listener> listenerRef = new ListenerRef<>(listener);
        // Removal relies on the same ListenerRef equality as the duplicate check in addListener.
        listeners.remove(listenerRef);
        Log.d(TAG, "Removing listener. Number of listeners is " + listeners.size() + '.');

        // When the last listener leaves, the manager unsubscribes from the socket; the purge timer
        // is not stopped here.
        if (listeners.isEmpty()) {
            Dispatcher.obtain(new Dispatcher.Callback() {
                @Override
                public void onReady(@NonNull Dispatcher connection) {
                    connection.removeListener(ChatManager.this);
                }

                @Override
                public void onError(@NonNull Throwable e) {
                    // Ignore
                }
            });
        }
    }

    /**
     * Callbacks run synchronously on the thread that reached the manager: a caller of the public
     * API, the thread on which Dispatcher delivers events, or the Timer thread for purge results.
     */
    public interface Listener {

        void onSocketOpened();

        void onSocketClosed();

        void onSettingsReceived(@NonNull SettingsEvent settings);

        void onSessionJoined(@NonNull SessionJoinedEvent session);

        void onPurgeRequested();

        void onError(@NonNull Throwable error);

        /**
         * Called after an outgoing message is handed to a connection, and during silent replay for
         * user messages new to the store.
         */
        void onMessageSent(@NonNull ChatMessage message);

        void onMessageUpdated(@NonNull ChatMessage message);

        /**
         * Comes only from the purge task, for pending messages resolved after the timeout.
         */
        void onMessageAdded(@NonNull ChatMessage message);

        void onMessagesRead(@NonNull List<Long> fingerprints);

        void onMessageReceived(@NonNull ChatMessage message);

        /**
         * Signals a message changed or replaced in place, not a new message.
         */
        void onMessageComposed(@NonNull ChatMessage message);

        void onMessageDeleted(@NonNull ChatMessage message);

        void onDataReceived(@NonNull DataEvent event);

        void onAnimationListed(@NonNull AnimationListed event);

        void onArticleSearched(@NonNull ConversationUpdate event);

        void onArticleSuggested(@NonNull ArticleSuggested article);

        void onConversationEvent(@NonNull ConversationUpdate.Request event);

        void onUploadEvent(@NonNull UploadEvent uploadEvent);

        void onCustomEvent(@NonNull String event, @NonNull String payload);

        void onVisibilityChanged(boolean isVisible);

        void onConnectionChanged(boolean isConnected);

        /**
         * The state may be null, as notifyStateChanged accepts a nullable value.
         */
        void onStateChanged(ChatState state);

        /**
         * Called before the message built from the request is stored; the request may be null.
         */
        void onContentRequested(ContentRequest request);

        void onChannelsReceived(@NonNull List<ContactChannel> channels);

        void onClosed();

        void onMessageFailed();

        void onLoaded();

        void onFlush();

        void onHelpdeskOpened();

        void onChatReset();

        void onMessageAcknowledged(@NonNull ChatMessage message);

        /**
         * The method is EMAIL or PHONE when it comes from requestContactDetails, or whatever
         * requestField was given.
         */
        void onContactFieldRequired(final Settings.ContactMethod contactMethod);
    }
}
