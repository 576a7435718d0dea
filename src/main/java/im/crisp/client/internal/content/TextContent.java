package im.crisp.client.internal.content;

import androidx.annotation.NonNull;

/**
 * Text content of a message, in markdown.
 */
public final class TextContent extends MessageContent {

    @NonNull
    private final String text;

    public TextContent(@NonNull String text) {
        this.text = text;
    }

    @NonNull
    public String getText() {
        return text;
    }
}
