/*
 * Builds the "message:acknowledge:delivered" event for a single message. The payload key
 * "fingerprints" holds a list that here always has one entry.
 */
package im.crisp.client.internal.outbound;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.data.ChatMessage;

import java.util.Collections;
import java.util.List;

/**
 * Tells the relay that a message reached the visitor's device.
 */
public final class ReceiptEvent extends OutboundEvent {
    @SerializedName("fingerprints")
    private final List<Long> fingerprints;

    public ReceiptEvent(@NonNull ChatMessage message) {
        super("message:acknowledge:delivered");
        // An immutable one-element list of the message's fingerprint, read once at construction.
        this.fingerprints = Collections.singletonList(message.getFingerprint());
    }
}
