package im.crisp.client.internal.data;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.Crisp;
import im.crisp.client.internal.content.ContentRequest;
import im.crisp.client.internal.content.MessageContent;
import im.crisp.client.internal.content.PickerContent;
import im.crisp.client.internal.content.TextContent;
import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.network.events.inbound.SettingsEvent;
import im.crisp.client.internal.storage.CrispClient;
import im.crisp.client.internal.theme.Strings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

/**
 * A chat message, as exchanged with the relay and held by the store. Local messages, built by the
 * library itself, have fixed negative fingerprints.
 */
public final class ChatMessage {

    /** Fixed fingerprints of the local messages: setup, contact request, compose, feedback request. */
    public static final long SETUP_FINGERPRINT = -10001;
    public static final long CONTACT_FINGERPRINT = -10002;
    public static final long COMPOSE_FINGERPRINT = -10003;
    public static final long FEEDBACK_FINGERPRINT = -10005;
    private static final long FEEDBACK_CONFIRMATION_FINGERPRINT = -10006;

    @SerializedName("fingerprint")
    private long fingerprint;
    @SerializedName("type")
    @Nullable
    private Type type;
    @SerializedName("content")
    @Nullable
    private MessageContent content;
    @SerializedName("from")
    @Nullable
    private From from;
    @SerializedName("user")
    @Nullable
    private Sender user;
    @SerializedName("timestamp")
    @Nullable
    private Date timestamp;
    @SerializedName("read")
    private boolean read;
    @SerializedName("pending")
    private boolean pending;
    @SerializedName("delivered")
    private boolean delivered;
    @SerializedName("deleted")
    private boolean deleted;

    private ChatMessage(long fingerprint, @NonNull MessageContent content, @NonNull From from,
                        @Nullable Sender user, @NonNull Date timestamp) {
        this.fingerprint = fingerprint;
        this.type = Type.CLASS_TO_TYPE.get(content.getClass());
        this.content = content;
        this.from = from;
        this.user = user;
        this.timestamp = timestamp;
    }

    /**
     * Makes a new visitor message: a random fingerprint, stamped now, pending until the relay
     * confirms it.
     */
    @NonNull
    public static ChatMessage createUserMessage(@NonNull MessageContent content) {
        final long fingerprint = ThreadLocalRandom.current().nextLong(1, 1L << 53);
        final ChatMessage message = new ChatMessage(fingerprint, content, From.USER, null, new Date());
        message.pending = true;
        return message;
    }

    /**
     * @return the visitor message for the requested content, or null when it can't become one.
     */
    @Nullable
    public static ChatMessage fromContentRequest(@Nullable ContentRequest request) {
        final MessageContent content = request != null ? request.getContent() : null;
        if (content == null || !Type.CLASS_TO_TYPE.containsKey(content.getClass())
                || (content instanceof TextContent && ((TextContent) content).getText().trim().isEmpty())) {
            return null;
        }
        return createUserMessage(content);
    }

    @NonNull
    private static ChatMessage createLocalMessage(long fingerprint, @NonNull MessageContent content) {
        return new ChatMessage(fingerprint, content, From.OPERATOR, Sender.createWebsiteSender(), new Date());
    }

    @NonNull
    private static Settings getSettings() {
        final SettingsEvent event = CrispClient.getInstance().getSettings();
        return event != null && event.settings != null ? event.settings : Settings.DEFAULT_SETTINGS;
    }

    /**
     * @return the welcome message shown first in the chat, or null without a context.
     */
    @Nullable
    public static ChatMessage createSetupMessage() {
        final Context context = Crisp.getContext();
        if (context == null) return null;
        final ChatMessage message = createLocalMessage(SETUP_FINGERPRINT,
                new TextContent(Strings.Labels.getWelcomeMessage(context)));
        // Always first in timestamp order
        message.timestamp = new Date(0);
        return message;
    }

    /**
     * @return the request for the visitor's contact details, or null when the session already has
     * an email or a phone, or the website takes no contact.
     */
    @Nullable
    public static ChatMessage createContactRequest() {
        return createContactDetailsRequest(false);
    }

    /**
     * @param force whether the request is made even when the session already has contact details.
     * @return the request for the visitor's contact details, or null when none can be made.
     */
    @Nullable
    public static ChatMessage createContactDetailsRequest(boolean force) {
        final Context context = Crisp.getContext();
        final SessionJoinedEvent session = CrispClient.getInstance().getSession();
        final Settings settings = getSettings();
        if (context == null || !settings.hasVisitorContact()
                || (!force && session != null && session.hasContact())) {
            return null;
        }
        final List<PickerContent.Choice> choices = new ArrayList<>(2);
        for (Settings.ContactMethod method : settings.getContactMethods()) {
            choices.add(new PickerContent.Choice(method.getValue(), method.getLabel()));
        }
        final String text = Strings.Labels.getIdentityMain(context) + "\n\n" + Strings.Labels.getIdentityAsk(context);
        return createLocalMessage(CONTACT_FINGERPRINT, new PickerContent(text, choices));
    }

    /**
     * @return the operator typing indicator, or null without a context.
     */
    @Nullable
    public static ChatMessage createComposeMessage() {
        if (Crisp.getContext() == null) return null;
        return createLocalMessage(COMPOSE_FINGERPRINT, new TextContent("…"));
    }

    /**
     * @return the rate or ignore request, or null without a context or when rating is off.
     */
    @Nullable
    public static ChatMessage createFeedbackRequest() {
        final Context context = Crisp.getContext();
        if (context == null || !getSettings().rating) return null;
        final List<PickerContent.Choice> choices = new ArrayList<>(2);
        choices.add(new PickerContent.Choice(SessionState.Intent.FeedbackState.getPickValue(
                SessionState.Intent.FeedbackState.RATE), Strings.Labels.getFeedbackPickRate(context)));
        choices.add(new PickerContent.Choice(SessionState.Intent.FeedbackState.getPickValue(
                SessionState.Intent.FeedbackState.IGNORE), Strings.Labels.getFeedbackPickIgnore(context)));
        final String text = Strings.Labels.getFeedbackMain(context) + "\n\n" + Strings.Labels.getFeedbackAsk(context);
        return createLocalMessage(FEEDBACK_FINGERPRINT, new PickerContent(text, choices));
    }

    /**
     * @return the thanks shown once the visitor rated the conversation, or null without a context.
     */
    @Nullable
    public static ChatMessage createFeedbackConfirmation() {
        final Context context = Crisp.getContext();
        if (context == null) return null;
        return createLocalMessage(FEEDBACK_CONFIRMATION_FINGERPRINT,
                new TextContent(Strings.Labels.getFeedbackSubmitted(context)));
    }

    /**
     * @return the messages in timestamp order, one per fingerprint (the last one given), without
     * those whose content could not be read.
     */
    @NonNull
    public static List<ChatMessage> normalize(@NonNull List<ChatMessage> messages) {
        final Map<Long, ChatMessage> byFingerprint = new LinkedHashMap<>();
        for (ChatMessage message : messages) {
            if (message != null && message.content != null && message.type != null) {
                byFingerprint.remove(message.fingerprint);
                byFingerprint.put(message.fingerprint, message);
            }
        }
        final List<ChatMessage> normalized = new ArrayList<>(byFingerprint.values());
        Collections.sort(normalized, (a, b) -> Long.compare(a.getTimestamp().getTime(), b.getTimestamp().getTime()));
        return normalized;
    }

    /**
     * Keeps what the local copy of this message knows: its place in time and its read state.
     * Does nothing when there is no other copy.
     */
    public void mergeFrom(@Nullable ChatMessage other) {
        if (other == null) return;
        if (other.timestamp != null) timestamp = other.timestamp;
        read = read || other.read;
    }

    public long getFingerprint() {
        return fingerprint;
    }

    @Nullable
    public Type getType() {
        return type;
    }

    @NonNull
    public MessageContent getContent() {
        return content;
    }

    public void setContent(@NonNull MessageContent content) {
        this.content = content;
        this.type = Type.CLASS_TO_TYPE.get(content.getClass());
    }

    @Nullable
    public Sender getUser() {
        return user;
    }

    @NonNull
    public Date getTimestamp() {
        return timestamp != null ? timestamp : new Date(0);
    }

    public void setTimestamp(@NonNull Date timestamp) {
        this.timestamp = timestamp;
    }

    public boolean isRead() {
        return read;
    }

    public void setRead(boolean read) {
        this.read = read;
    }

    public boolean isPending() {
        return pending;
    }

    public void setPending(boolean pending) {
        this.pending = pending;
    }

    public boolean isDelivered() {
        return delivered;
    }

    public void setDelivered(boolean delivered) {
        this.delivered = delivered;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    public boolean isSentByUser() {
        return from == From.USER;
    }

    /**
     * Author side of a message.
     */
    public enum From {
        @SerializedName("user") USER,
        @SerializedName("operator") OPERATOR,
    }

    /**
     * Kind of a message, after its content class.
     */
    public enum Type {
        @SerializedName("text") TEXT,
        @SerializedName("picker") PICKER;

        public static final Map<Class<? extends MessageContent>, Type> CLASS_TO_TYPE = new HashMap<>();

        static {
            CLASS_TO_TYPE.put(TextContent.class, TEXT);
            CLASS_TO_TYPE.put(PickerContent.class, PICKER);
        }
    }
}
