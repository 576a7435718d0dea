package im.crisp.client.internal.storage;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.data.Operator;
import im.crisp.client.internal.json.GsonHolder;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.network.events.outbound.BucketUrlUploadGenerateEvent;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;
import im.crisp.client.internal.theme.LocaleHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * In-memory store of the chat: the website settings, the joined session and its messages, in
 * order. Safe across threads; messages go in and out as copies.
 */
public final class CrispClient {

    @NonNull
    private static final CrispClient INSTANCE = new CrispClient();

    @Nullable
    private SettingsEvent settings;
    @Nullable
    private SessionJoinedEvent session;
    private final ArrayList<ChatMessage> messages = new ArrayList<>();
    private final HashSet<String> uploadRequests = new HashSet<>();

    private CrispClient() {
    }

    @NonNull
    public static CrispClient getInstance() {
        return INSTANCE;
    }

    @NonNull
    private static ChatMessage copy(@NonNull ChatMessage message) {
        return GsonHolder.getGson().fromJson(GsonHolder.getGson().toJson(message), ChatMessage.class);
    }

    private int indexOf(long fingerprint) {
        for (int i = 0; i < messages.size(); i++) {
            if (messages.get(i).getFingerprint() == fingerprint) return i;
        }
        return -1;
    }

    @Nullable
    public synchronized SettingsEvent getSettings() {
        return settings;
    }

    public synchronized void saveSettings(@Nullable SettingsEvent settings) {
        this.settings = settings;
    }

    @Nullable
    public synchronized SessionJoinedEvent getSession() {
        return session;
    }

    /**
     * @return whether the session was saved.
     */
    public synchronized boolean saveSession(@Nullable SessionJoinedEvent session) {
        if (session == null) return false;
        this.session = session;
        return true;
    }

    /**
     * @return copies of the held messages, in order.
     */
    @NonNull
    public synchronized List<ChatMessage> getMessages() {
        final List<ChatMessage> copies = new ArrayList<>(messages.size());
        for (ChatMessage message : messages) copies.add(copy(message));
        return copies;
    }

    /**
     * @return a copy of the held message of that fingerprint, or null.
     */
    @Nullable
    public synchronized ChatMessage getMessage(long fingerprint) {
        final int index = indexOf(fingerprint);
        return index >= 0 ? copy(messages.get(index)) : null;
    }

    public synchronized boolean hasMessage(long fingerprint) {
        return indexOf(fingerprint) >= 0;
    }

    /**
     * @return copies of the held messages among those fingerprints.
     */
    @NonNull
    public synchronized List<ChatMessage> findMessages(@NonNull List<Long> fingerprints) {
        final List<ChatMessage> found = new ArrayList<>(fingerprints.size());
        for (ChatMessage message : messages) {
            if (fingerprints.contains(message.getFingerprint())) found.add(copy(message));
        }
        return found;
    }

    /**
     * Adds a message after the others; refuses a fingerprint the store holds.
     */
    public synchronized boolean addMessage(@NonNull ChatMessage message) {
        if (indexOf(message.getFingerprint()) >= 0) return false;
        messages.add(copy(message));
        return true;
    }

    /**
     * Replaces the message of that fingerprint in place, or adds it unless it must exist.
     */
    public synchronized boolean putMessage(@NonNull ChatMessage message, boolean mustExist) {
        final int index = indexOf(message.getFingerprint());
        if (index >= 0) {
            messages.set(index, copy(message));
            return true;
        }
        return !mustExist && addMessage(message);
    }

    /**
     * Replaces a held message with an update of it.
     *
     * @param addIfMissing whether a message the store lacks is added.
     * @param pending      whether the update waits for the relay's confirmation.
     */
    public synchronized boolean updateMessage(@NonNull ChatMessage message, boolean addIfMissing, boolean pending) {
        if (pending) message.setPending(true);
        return putMessage(message, !addIfMissing);
    }

    public synchronized boolean removeMessage(long fingerprint) {
        final int index = indexOf(fingerprint);
        if (index < 0) return false;
        messages.remove(index);
        return true;
    }

    /**
     * @return whether any held message of those fingerprints was unread.
     */
    public synchronized boolean markMessagesRead(@NonNull List<Long> fingerprints) {
        boolean changed = false;
        for (ChatMessage message : messages) {
            if (!message.isRead() && fingerprints.contains(message.getFingerprint())) {
                message.setRead(true);
                changed = true;
            }
        }
        return changed;
    }

    public synchronized boolean hasSentMessages() {
        for (ChatMessage message : messages) {
            if (message.isSentByUser()) return true;
        }
        return false;
    }

    /**
     * @return copies of the visitor's messages that the relay has not confirmed yet.
     */
    @NonNull
    public synchronized List<ChatMessage> getPendingMessages() {
        final List<ChatMessage> pending = new ArrayList<>();
        for (ChatMessage message : messages) {
            if (message.isSentByUser() && message.isPending()) pending.add(copy(message));
        }
        return pending;
    }

    public synchronized boolean isPending(long fingerprint) {
        final int index = indexOf(fingerprint);
        return index >= 0 && messages.get(index).isSentByUser() && messages.get(index).isPending();
    }

    /**
     * Ends the pending state of a held message.
     *
     * @param delivered whether the relay confirmed it, or it failed.
     * @return a copy of the stored message, or null when the store lacks it.
     */
    @Nullable
    public synchronized ChatMessage resolvePendingMessage(@NonNull ChatMessage message, boolean delivered) {
        final int index = indexOf(message.getFingerprint());
        if (index < 0) return null;
        final ChatMessage stored = messages.get(index);
        stored.setPending(false);
        stored.setDelivered(delivered);
        return copy(stored);
    }

    /**
     * @return the operator of the latest message an operator sent, or null.
     */
    @Nullable
    public synchronized Operator getOperator() {
        for (int i = messages.size() - 1; i >= 0; i--) {
            final ChatMessage message = messages.get(i);
            if (!message.isSentByUser() && !LocaleHelper.isLocalMessage(message)) {
                return Operator.fromSender(message.getUser());
            }
        }
        return null;
    }

    /**
     * Keeps an upload request; refuses an id the store holds.
     */
    public synchronized boolean addUploadRequest(@NonNull BucketUrlUploadGenerateEvent request) {
        return uploadRequests.add(request.getId());
    }
}
