package im.crisp.client.internal.theme;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;

/**
 * Colour state lists of checkable controls, from the theme colour.
 */
public final class ColorUtils {

    private static final int[][] CHECKED_STATES = {{android.R.attr.state_checked}, {}};

    private ColorUtils() {
    }

    /**
     * @return the background tint of a checkable button: the theme colour when checked, none
     * otherwise.
     */
    @NonNull
    public static ColorStateList getTintList(@NonNull Context context) {
        return toCheckedList(Strings.ThemeColor.getThemeColor().getRegular(context), Color.TRANSPARENT);
    }

    /**
     * @return the text colour of a checkable button: the reverse colour when checked, the dark
     * theme colour otherwise.
     */
    @NonNull
    public static ColorStateList getTextColorList(@NonNull Context context) {
        final Strings.ThemeColor themeColor = Strings.ThemeColor.getThemeColor();
        return toCheckedList(themeColor.getReverse(context), themeColor.getShade700(context));
    }

    /**
     * @return the background tint of a header toggle button: the dark theme colour when checked,
     * none otherwise.
     */
    @NonNull
    public static ColorStateList getToggleTintList(@NonNull Context context) {
        return toCheckedList(Strings.ThemeColor.getThemeColor().getShade700(context), Color.TRANSPARENT);
    }

    /**
     * @return a list of that one colour in every state.
     */
    @NonNull
    public static ColorStateList toTintList(@ColorInt int color) {
        return ColorStateList.valueOf(color);
    }

    @NonNull
    private static ColorStateList toCheckedList(@ColorInt int checked, @ColorInt int unchecked) {
        return new ColorStateList(CHECKED_STATES, new int[]{checked, unchecked});
    }
}
