/*
 * Builds the "session:set_data" event, whose payload is the given JSON object under "data"; the
 * event keeps that same object.
 */
package im.crisp.client.internal.outbound;

import androidx.annotation.NonNull;

import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

/**
 * Sends values set in the session data.
 */
public final class SessionData extends OutboundEvent {
    @SerializedName("data")
    private final JsonObject data;

    public SessionData(@NonNull JsonObject data) {
        super("session:set_data");
        this.data = data;
    }
}
