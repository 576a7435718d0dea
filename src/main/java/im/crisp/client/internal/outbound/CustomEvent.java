package im.crisp.client.internal.outbound;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

/**
 * Sends a custom event of the host app.
 */
public final class CustomEvent extends OutboundEvent {
    @SerializedName("event")
    private final String event;

    public CustomEvent(@NonNull String event) {
        super("session:push_custom");
        this.event = event;
    }
}
