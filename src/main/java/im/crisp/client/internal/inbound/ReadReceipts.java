/*
 * Holds the fingerprints of the visitor messages that an operator read, as sent in a
 * "message:acknowledge:read:send" event.
 */
package im.crisp.client.internal.inbound;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.events.InboundEvent;

import java.util.Collections;
import java.util.List;

/**
 * An operator read the visitor's messages.
 */
public final class ReadReceipts extends InboundEvent {

    @SerializedName("fingerprints")
    private List<Long> fingerprints;

    public ReadReceipts() {
        super("message:acknowledge:read:send");
    }

    @NonNull
    public List<Long> getFingerprints() {
        // A payload without the list yields an empty list instead of null, so callers can loop
        // over the result without a null check.
        return fingerprints != null ? fingerprints : Collections.<Long>emptyList();
    }
}
