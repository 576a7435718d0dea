/*
 * Builds the "session:push_events" event, carrying the given list of session events under
 * "events". The list reference is kept, so later changes to the list show in the payload.
 */
package im.crisp.client.internal.outbound;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.data.SessionEvent;

import java.util.List;

/**
 * Sends events of the visitor's session.
 */
public final class SessionEvents extends OutboundEvent {
    @SerializedName("events")
    private final List<SessionEvent> events;

    public SessionEvents(@NonNull List<SessionEvent> events) {
        super("session:push_events");
        this.events = events;
    }
}
