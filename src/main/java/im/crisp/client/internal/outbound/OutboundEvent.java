package im.crisp.client.internal.outbound;

import androidx.annotation.NonNull;

/**
 * An event sent to the chat relay: its type names it on the socket, its fields are its payload.
 */
public abstract class OutboundEvent {

    @NonNull
    private final transient String type;

    protected OutboundEvent(@NonNull String type) {
        this.type = type;
    }

    @NonNull
    public final String getType() {
        return type;
    }
}
