/*
 * Builds the "session:set_phone" event, with the given phone as its one payload field under the
 * key "phone".
 */
package im.crisp.client.internal.outbound;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

/**
 * Sends the visitor's phone.
 */
public final class PhoneUpdate extends OutboundEvent {
    @SerializedName("phone")
    private final String phone;

    public PhoneUpdate(@NonNull String phone) {
        super("session:set_phone");
        this.phone = phone;
    }
}
