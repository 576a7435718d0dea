package im.crisp.client.internal.outbound;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.data.ChatMessage;

/**
 * Tells the relay that the visitor was shown a message.
 */
public final class MessageNotice extends OutboundEvent {
    @SerializedName("fingerprint")
    private final long fingerprint;

    public MessageNotice(@NonNull ChatMessage message) {
        super("message:notice");
        this.fingerprint = message.getFingerprint();
    }
}
