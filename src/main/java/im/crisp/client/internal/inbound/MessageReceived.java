/*
 * Holds an operator's message for the visitor, either read by Gson from the "message" key or built
 * locally through from.
 */
package im.crisp.client.internal.inbound;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.events.InboundEvent;

/**
 * A message for the visitor, from an operator.
 */
public final class MessageReceived extends InboundEvent {

    @SerializedName("message")
    private ChatMessage message;

    public MessageReceived() {
        super("message:received");
    }

    @NonNull
    public static MessageReceived from(@NonNull ChatMessage message) {
        // Builds the event through the no-argument constructor and sets the message directly,
        // without any JSON.
        final MessageReceived event = new MessageReceived();
        event.message = message;
        return event;
    }

    @NonNull
    public ChatMessage getMessage() {
        return message;
    }
}
