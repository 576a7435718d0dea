/*
 * Builds the "message:compose:state" event from an optional key and a start or stop action. The
 * action is stored in a field serialized as "type", and the enum's annotations turn it into
 * "start" or "stop".
 */
package im.crisp.client.internal.outbound;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

/**
 * Sends whether the visitor's composer is active.
 */
public final class TypingState extends OutboundEvent {
    @SerializedName("key")
    @Nullable
    private final String key;
    @SerializedName("type")
    private final Action action;

    public TypingState(@Nullable String key, @NonNull Action action) {
        super("message:compose:state");
        this.key = key;
        this.action = action;
    }

    /**
     * Composer state.
     */
    public enum Action {
        @SerializedName("start") START,
        @SerializedName("stop") STOP,
    }
}
