/*
 * Holds the fingerprint of a message an operator removed, which Gson reads from the "fingerprint"
 * key.
 */
package im.crisp.client.internal.inbound;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.events.InboundEvent;

/**
 * An operator removed a message.
 */
public final class MessageRemoved extends InboundEvent {

    @SerializedName("fingerprint")
    private long fingerprint;

    public MessageRemoved() {
        super("message:removed");
    }

    public long getFingerprint() {
        // If the key is absent, the primitive keeps its default of 0.
        return fingerprint;
    }
}
