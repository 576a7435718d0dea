/*
 * Holds the visitor message the relay stored, either read by Gson from the "message" key or built
 * locally through from.
 */
package im.crisp.client.internal.inbound;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.events.InboundEvent;

/**
 * The relay stored a visitor message.
 */
public final class MessageSent extends InboundEvent {

    @SerializedName("message")
    private ChatMessage message;

    public MessageSent() {
        super("message:sent");
    }

    @NonNull
    public static MessageSent from(@NonNull ChatMessage message) {
        // Builds the event through the no-argument constructor and sets the message directly,
        // without any JSON.
        final MessageSent event = new MessageSent();
        event.message = message;
        return event;
    }

    @NonNull
    public ChatMessage getMessage() {
        return message;
    }
}
