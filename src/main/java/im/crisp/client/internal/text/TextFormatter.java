package im.crisp.client.internal.text;

import android.content.Context;

import androidx.annotation.NonNull;

import im.crisp.client.Crisp;

import io.noties.markwon.Markwon;

/**
 * Formats the markdown of labels.
 */
public final class TextFormatter {

    private TextFormatter() {
    }

    /**
     * @return the label's markdown as styled text, or the plain text without a context.
     */
    @NonNull
    public static CharSequence format(@NonNull String markdown) {
        final Context context = Crisp.getContext();
        return context != null ? Markwon.create(context).toMarkdown(markdown) : markdown;
    }
}
