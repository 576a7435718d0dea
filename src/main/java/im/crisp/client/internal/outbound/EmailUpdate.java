/*
 * Builds the "session:set_email" event, carrying the given email as its one payload field under
 * the key "email".
 */
package im.crisp.client.internal.outbound;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

/**
 * Sends the visitor's email.
 */
public final class EmailUpdate extends OutboundEvent {
    @SerializedName("email")
    private final String email;

    public EmailUpdate(@NonNull String email) {
        super("session:set_email");
        this.email = email;
    }
}
