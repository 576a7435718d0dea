package im.crisp.client.internal.content;

import androidx.annotation.Nullable;

/**
 * Content that a host asks to send as a visitor message.
 */
public final class ContentRequest {

    @Nullable
    private final MessageContent content;

    public ContentRequest(@Nullable MessageContent content) {
        this.content = content;
    }

    @Nullable
    public MessageContent getContent() {
        return content;
    }
}
