/*
 * Holds a fixed list of smileys in display order. getList hands out that same unmodifiable list,
 * so callers can read it but not change it.
 */
package im.crisp.client.internal.emoji;

import androidx.annotation.NonNull;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The smileys offered in the media panel.
 */
public final class Smileys {

    /**
     * Each entry is a String rather than a char, because some smileys take more than one char.
     */
    private static final List<String> LIST = Collections.unmodifiableList(Arrays.asList(
            "😀", "😃", "😄", "😁", "😆", "😅", "😂", "🙂", "😉", "😊",
            "😇", "😍", "😘", "😋", "😜", "🤔", "😐", "😏", "😴", "😎",
            "😕", "😟", "😮", "😲", "😢", "😭", "😱", "😡", "👍", "👎",
            "👏", "🙏", "💪", "👋", "👌", "❤️", "🎉", "🔥", "✅", "❌"
    ));

    private Smileys() {
    }

    /**
     * @return the smileys, in display order.
     */
    @NonNull
    public static List<String> getList() {
        return LIST;
    }
}
