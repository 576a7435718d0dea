/*
 * Holds the "session:joined" event: the session and website ids, the session state, the message
 * history and buffered messages, the available operators, and the visitor's contact details,
 * segments and custom data. Getters return empty or newly made defaults for missing lists, metrics
 * and dates. getSessionState creates the state once and keeps it, so setters can change it later.
 * setEmail and setPhone mark the identity as provided in that state. clearEmail raises an alert
 * and, when no phone is set either, resets the identity to undecided.
 */
package im.crisp.client.internal.network.events.inbound;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import im.crisp.client.data.Company;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.data.Operator;
import im.crisp.client.internal.data.SessionState;
import im.crisp.client.internal.events.InboundEvent;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * The session the relay joined for this visitor: its state, history and contact details.
 */
public final class SessionJoinedEvent extends InboundEvent {

    @SerializedName("session_id")
    private String sessionId;
    @SerializedName("website_id")
    private String websiteId;
    @SerializedName("state")
    @Nullable
    private SessionState state;
    @SerializedName("messages")
    @Nullable
    private List<ChatMessage> messages;
    @SerializedName("buffered_messages")
    @Nullable
    private List<ChatMessage> bufferedMessages;
    @SerializedName("users_available")
    @Nullable
    private List<Operator> operators;
    @SerializedName("users_available_updated_at")
    @Nullable
    private Date usersUpdatedAt;
    @SerializedName("online")
    private boolean online;
    @SerializedName("response_metrics")
    @Nullable
    private ResponseMetrics responseMetrics;
    @SerializedName("last_active")
    @Nullable
    private Date lastActive;
    @SerializedName("email")
    @Nullable
    private String email;
    @SerializedName("phone")
    @Nullable
    private String phone;
    @SerializedName("nickname")
    @Nullable
    private String nickname;
    @SerializedName("segments")
    @Nullable
    private List<String> segments;
    @SerializedName("data")
    @Nullable
    private JsonObject data;
    @SerializedName("url")
    @Nullable
    private URL url;
    @SerializedName("company")
    @Nullable
    private Company company;

    public SessionJoinedEvent() {
        super("session:joined");
    }

    @NonNull
    public String getSessionId() {
        return sessionId;
    }

    @NonNull
    public String getWebsiteId() {
        return websiteId;
    }

    @NonNull
    public SessionState getSessionState() {
        // The state is created on first use and stored on this event, so changes made through the
        // returned state persist, such as the ones setEmail makes.
        if (state == null) state = new SessionState();
        return state;
    }

    /**
     * @return the session's history, normalized.
     */
    @NonNull
    public List<ChatMessage> getMessages() {
        // Normalizes the stored list again on each call. When the list is missing, the result is
        // an immutable empty list.
        return messages != null ? ChatMessage.normalize(messages) : Collections.<ChatMessage>emptyList();
    }

    /**
     * @return the messages the relay kept while the visitor was away, normalized.
     */
    @NonNull
    public List<ChatMessage> getBufferedMessages() {
        return bufferedMessages != null ? ChatMessage.normalize(bufferedMessages) : Collections.<ChatMessage>emptyList();
    }

    @NonNull
    public List<Operator> getOperators() {
        return operators != null ? operators : Collections.<Operator>emptyList();
    }

    public void setAvailableUsers(@NonNull List<Operator> operators) {
        // Stores the given list itself, and getOperators returns that same list.
        this.operators = operators;
    }

    public void setAvailableUsersUpdatedAt(@NonNull Date date) {
        this.usersUpdatedAt = date;
    }

    public boolean isOnline() {
        return online;
    }

    @NonNull
    public ResponseMetrics getResponseMetrics() {
        // When no metrics are present, returns a new instance whose mean is 0. It is not stored,
        // so each such call makes a fresh object.
        return responseMetrics != null ? responseMetrics : new ResponseMetrics();
    }

    @NonNull
    public Date getLastActive() {
        // When no date is present, returns the current time without storing it, so two calls can
        // give different dates.
        return lastActive != null ? lastActive : new Date();
    }

    @Nullable
    public String getEmail() {
        return email;
    }

    public boolean hasContact() {
        // Either detail is enough. Only null counts as missing, so an empty string still counts as
        // a contact.
        return email != null || phone != null;
    }

    /**
     * @return whether the visitor is still to give contact details.
     */
    public boolean isContactRequired() {
        // True only when the state asks for identity and neither email nor phone is set.
        return getSessionState().isIdentityRequired() && !hasContact();
    }

    /**
     * Merges the given values into the session data.
     *
     * @return the values that were set.
     */
    @NonNull
    public JsonObject setData(@Nullable Map<String, Boolean> booleanData,
                              @Nullable Map<String, Integer> numberData,
                              @Nullable Map<String, String> stringData) {
        // Gathers all three maps into one object, in the order booleans, numbers, then strings. A
        // key found in more than one map keeps the later value. For example, "vip" set to true in
        // booleanData and to "yes" in stringData ends up as "yes".
        final JsonObject set = new JsonObject();
        if (booleanData != null) {
            for (Map.Entry<String, Boolean> entry : booleanData.entrySet()) set.addProperty(entry.getKey(), entry.getValue());
        }
        if (numberData != null) {
            for (Map.Entry<String, Integer> entry : numberData.entrySet()) set.addProperty(entry.getKey(), entry.getValue());
        }
        if (stringData != null) {
            for (Map.Entry<String, String> entry : stringData.entrySet()) set.addProperty(entry.getKey(), entry.getValue());
        }
        // Merges into the existing data: keys given here overwrite their old values, and all other
        // keys are kept. The returned object holds only this call's values.
        if (data == null) data = new JsonObject();
        for (Map.Entry<String, com.google.gson.JsonElement> entry : set.entrySet()) {
            data.add(entry.getKey(), entry.getValue());
        }
        return set;
    }

    /**
     * @param overwrite whether the given segments replace the current ones, or are added to them.
     */
    public void setSegments(@NonNull List<String> segments, boolean overwrite) {
        // Builds a new list, starting empty when overwrite is true or when there are no segments
        // yet, and from a copy of the current segments otherwise. Duplicates are skipped and
        // first-seen order is kept. For example, current [a, b] with given [b, c] becomes [a, b,
        // c], or [b, c] when overwrite is true.
        final List<String> updated = new ArrayList<>(overwrite || this.segments == null ? Collections.<String>emptyList() : this.segments);
        for (String segment : segments) {
            if (!updated.contains(segment)) updated.add(segment);
        }
        this.segments = updated;
    }

    public void setUrl(@NonNull URL url) {
        this.url = url;
    }

    public void setCompany(@NonNull Company company) {
        this.company = company;
    }

    public void setNickname(@NonNull String nickname) {
        this.nickname = nickname;
    }

    /**
     * Sets the visitor's email, which provides their identity.
     */
    public void setEmail(@NonNull String email) {
        this.email = email;
        getSessionState().setIdentity(SessionState.Intent.IdentityType.PROVIDED_OR_NOT_REQUIRED);
    }

    /**
     * Sets the visitor's phone, which provides their identity.
     */
    public void setPhone(@NonNull String phone) {
        this.phone = phone;
        getSessionState().setIdentity(SessionState.Intent.IdentityType.PROVIDED_OR_NOT_REQUIRED);
    }

    /**
     * Drops an email the relay refused; the identity is asked again.
     */
    public void clearEmail() {
        this.email = null;
        getSessionState().setAlertWithoutWarn();
        // The phone still provides identity, so the identity goes back to undecided only when no
        // phone is set.
        if (phone == null) getSessionState().setIdentity(SessionState.Intent.IdentityType.UNDECIDED);
    }

    /**
     * How fast the website's operators answer.
     */
    public static final class ResponseMetrics {

        /**
         * Read from the JSON key "mean". It stays 0 when that key is absent.
         */
        @SerializedName("mean")
        private long value;

        /**
         * @return the mean response time, in milliseconds.
         */
        public long getValue() {
            return value;
        }
    }
}
