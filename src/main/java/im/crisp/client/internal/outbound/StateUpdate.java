/*
 * Builds the "session:state:update" event, which carries either a session state or a list of
 * messages. The private constructor is reached only through the three factories. Each factory sets
 * exactly one of the two fields and leaves the other null.
 */
package im.crisp.client.internal.outbound;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.data.SessionState;

import java.util.Collections;
import java.util.List;

/**
 * Sends the session state, or the state of messages.
 */
public final class StateUpdate extends OutboundEvent {
    @SerializedName("state")
    @Nullable
    private final SessionState state;
    @SerializedName("messages")
    @Nullable
    private final List<ChatMessage> messages;

    private StateUpdate(@Nullable SessionState state, @Nullable List<ChatMessage> messages) {
        super("session:state:update");
        this.state = state;
        this.messages = messages;
    }

    @NonNull
    public static StateUpdate forSession(@NonNull SessionState state) {
        return new StateUpdate(state, null);
    }

    @NonNull
    public static StateUpdate forMessage(@NonNull ChatMessage message) {
        // Wraps the single message in an immutable one-element list, so the payload has the same
        // shape as one built by forMessages.
        return new StateUpdate(null, Collections.singletonList(message));
    }

    @NonNull
    public static StateUpdate forMessages(@NonNull List<ChatMessage> messages) {
        return new StateUpdate(null, messages);
    }
}
