/*
 * Gson-mapped snapshot of a chat session, holding its state and its messages; the messages come
 * from the JSON key "message".
 */
package im.crisp.client.internal.chat;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.data.ChatMessage;
import im.crisp.client.internal.data.SessionState;

import java.util.Collections;
import java.util.List;

public final class ChatSnapshot {

    @SerializedName("state")
    @NonNull
    private SessionState state;

    @SerializedName("message")
    private List<ChatMessage> messages;

    @NonNull
    public SessionState getState() {
        return state;
    }

    @NonNull
    public final List<ChatMessage> getMessages() {
        // Normalizes on every call instead of once. A missing key yields an immutable empty list.
        return (messages != null) ? ChatMessage.normalize(messages) : Collections.<ChatMessage>emptyList();
    }

}
