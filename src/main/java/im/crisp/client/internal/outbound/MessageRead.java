/*
 * Builds the "message:acknowledge:read:received" event for one message. Its payload is the list
 * field "fingerprints", which here always holds just that message's fingerprint.
 */
package im.crisp.client.internal.outbound;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.data.ChatMessage;

import java.util.Collections;
import java.util.List;

/**
 * Tells the relay that the visitor read a message.
 */
public final class MessageRead extends OutboundEvent {
    @SerializedName("fingerprints")
    private final List<Long> fingerprints;

    public MessageRead(@NonNull ChatMessage message) {
        super("message:acknowledge:read:received");
        // singletonList gives an immutable one-element list.
        this.fingerprints = Collections.singletonList(message.getFingerprint());
    }
}
