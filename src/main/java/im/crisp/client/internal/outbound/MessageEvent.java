/*
 * Builds the "message:send" event, carrying a visitor message and the id of the session it belongs
 * to. The constructor is private, so instances come only from the from factory.
 */
package im.crisp.client.internal.outbound;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.data.ChatMessage;

/**
 * Sends a visitor message.
 */
public final class MessageEvent extends OutboundEvent {
    @SerializedName("session_id")
    private final String sessionId;
    @SerializedName("message")
    private final ChatMessage message;

    private MessageEvent(@NonNull String sessionId, @NonNull ChatMessage message) {
        super("message:send");
        this.sessionId = sessionId;
        this.message = message;
    }

    /**
     * Takes the message first and the session id second, the reverse of the constructor's order.
     */
    @NonNull
    public static MessageEvent from(@NonNull ChatMessage message, @NonNull String sessionId) {
        return new MessageEvent(sessionId, message);
    }
}
