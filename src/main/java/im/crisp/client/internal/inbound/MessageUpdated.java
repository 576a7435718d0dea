/*
 * Holds a "message:updated" event, which pairs a message fingerprint with that message's new
 * content. The fields are read from the JSON keys in the annotations, or copied from a stored
 * message by from().
 */
package im.crisp.client.internal.inbound;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.content.MessageContent;
import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.events.InboundEvent;

/**
 * The content of a message changed.
 */
public final class MessageUpdated extends InboundEvent {

    @SerializedName("fingerprint")
    private long fingerprint;
    @SerializedName("content")
    private MessageContent content;

    public MessageUpdated() {
        super("message:updated");
    }

    /**
     * Copies only the fingerprint and content of the given message. No other field of the message
     * goes into the event.
     */
    @NonNull
    public static MessageUpdated from(@NonNull ChatMessage message) {
        final MessageUpdated event = new MessageUpdated();
        event.fingerprint = message.getFingerprint();
        event.content = message.getContent();
        return event;
    }

    public long getFingerprint() {
        return fingerprint;
    }

    @NonNull
    public MessageContent getContent() {
        return content;
    }
}
