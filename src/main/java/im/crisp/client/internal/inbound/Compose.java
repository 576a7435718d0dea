/*
 * Holds whether an operator started or stopped typing, which Gson reads from the "type" key as
 * "start" or "stop".
 */
package im.crisp.client.internal.inbound;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.events.InboundEvent;

/**
 * An operator started or stopped typing.
 */
public final class Compose extends InboundEvent {

    @SerializedName("type")
    private Type action;

    public Compose() {
        super("message:compose:received");
    }

    @NonNull
    public Type getAction() {
        // A missing or unmatched type reads as STOP, so no typing indicator is shown for it.
        return action != null ? action : Type.STOP;
    }

    /**
     * Compose action.
     */
    public enum Type {
        @SerializedName("start") START,
        @SerializedName("stop") STOP,
    }
}
