/*
 * Builds the "message:update" event. The fingerprint picks the visitor message to change, and the
 * new content replaces that message's content; both are sent as payload fields.
 */
package im.crisp.client.internal.outbound;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.content.MessageContent;

/**
 * Sends the new content of a visitor message.
 */
public final class MessageContentUpdate extends OutboundEvent {
    @SerializedName("fingerprint")
    private final long fingerprint;
    @SerializedName("content")
    private final MessageContent content;

    public MessageContentUpdate(long fingerprint, @NonNull MessageContent content) {
        super("message:update");
        this.fingerprint = fingerprint;
        this.content = content;
    }
}
