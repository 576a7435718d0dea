package im.crisp.client.internal.events;

import androidx.annotation.NonNull;

/**
 * An event received from the chat relay; its type names it, as on the socket. Types that carry
 * nothing are plain instances of this class.
 */
public class InboundEvent {

    @NonNull
    private final transient String type;

    public InboundEvent(@NonNull String type) {
        this.type = type;
    }

    @NonNull
    public final String getType() {
        return type;
    }
}
