/*
 * Builds the "message:compose:preview" event, whose one payload field is the text the visitor is
 * typing, under "content".
 */
package im.crisp.client.internal.outbound;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

/**
 * Sends what the visitor is typing.
 */
public final class TypingContent extends OutboundEvent {
    @SerializedName("content")
    private final String content;

    public TypingContent(@NonNull String content) {
        super("message:compose:preview");
        this.content = content;
    }
}
