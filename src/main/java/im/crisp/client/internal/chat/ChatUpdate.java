/*
 * Gson-mapped chat update that carries new messages and a compose payload. normalizeMessages can
 * normalize the messages once in place, and getMessages also normalizes them on each read.
 */
package im.crisp.client.internal.chat;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.inbound.Compose;
import im.crisp.client.internal.data.ChatMessage;

import java.util.Collections;
import java.util.List;

public final class ChatUpdate {

    @SerializedName("messages")
    @Nullable
    private List<ChatMessage> messages;

    @SerializedName("compose")
    private Compose compose;

    @NonNull
    public List<ChatMessage> getMessages() {
        return (messages != null) ? ChatMessage.normalize(messages) : Collections.<ChatMessage>emptyList();
    }

    /**
     * Replaces the stored list with its normalized form so later reads start from it. Does nothing
     * when the "messages" key was absent. getMessages still normalizes again afterwards.
     */
    public void normalizeMessages() {
        if (messages != null) {
            messages = ChatMessage.normalize(messages);
        }
    }
}
