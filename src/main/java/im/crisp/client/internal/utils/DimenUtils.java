package im.crisp.client.internal.utils;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.annotation.NonNull;

/**
 * Converts dimensions and finds resources by name.
 */
public final class DimenUtils {

    private DimenUtils() {
    }

    /**
     * @return the pixel size of {@code dp} density-independent pixels on this display, rounded.
     */
    public static int dpToPx(@NonNull Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * @return the ID of the drawable named {@code name} in the app's package, or 0 when missing.
     */
    @SuppressLint("DiscouragedApi")
    public static int getDrawableId(@NonNull Context context, @NonNull String name) {
        return context.getResources().getIdentifier(name, "drawable", context.getPackageName());
    }

    /**
     * @return the ID of the string named {@code name} in the app's package, or 0 when missing.
     */
    @SuppressLint("DiscouragedApi")
    public static int getStringId(@NonNull Context context, @NonNull String name) {
        return context.getResources().getIdentifier(name, "string", context.getPackageName());
    }
}
