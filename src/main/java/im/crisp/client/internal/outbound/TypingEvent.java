package im.crisp.client.internal.outbound;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

/**
 * Tells the relay that the visitor is typing, with an excerpt.
 */
public final class TypingEvent extends OutboundEvent {
    @SerializedName("type")
    private final String type;
    @SerializedName("excerpt")
    private final String excerpt;

    public TypingEvent(@NonNull String excerpt) {
        super("message:compose:send");
        this.type = "start";
        this.excerpt = excerpt;
    }
}
