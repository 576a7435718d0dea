/*
 * Carries one named session event as final fields that Gson writes under the keys name, data and
 * color: a name, an optional map of extra data, and a colour from a fixed set.
 */
package im.crisp.client.data;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.util.Map;

/**
 * An event of the visitor's session that a host app sends, shown to the operators.
 */
public final class SessionEvent {

    @SerializedName("name")
    @NonNull
    private final String name;
    @SerializedName("data")
    @Nullable
    private final Map<String, Object> data;
    @SerializedName("color")
    @NonNull
    private final Color color;

    public SessionEvent(@NonNull String name, @Nullable Map<String, Object> data, @NonNull Color color) {
        this.name = name;
        this.data = data;
        this.color = color;
    }

    /**
     * Colour of the event's mark.
     */
    public enum Color {
        /**
         * Gson writes each constant as the lowercase string in its annotation rather than as the
         * constant's name, so RED goes out as "red"; a new colour needs its own annotation to be
         * written in lowercase.
         */
        @SerializedName("red") RED,
        @SerializedName("orange") ORANGE,
        @SerializedName("yellow") YELLOW,
        @SerializedName("green") GREEN,
        @SerializedName("blue") BLUE,
        @SerializedName("purple") PURPLE,
        @SerializedName("pink") PINK,
        @SerializedName("brown") BROWN,
        @SerializedName("grey") GREY,
        @SerializedName("black") BLACK,
    }
}
