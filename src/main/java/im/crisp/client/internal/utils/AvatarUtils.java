package im.crisp.client.internal.utils;

import android.content.Context;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import im.crisp.client.Crisp;
import im.crisp.client.R;

import java.util.Locale;

/**
 * Builds the addresses of avatars.
 */
public final class AvatarUtils {

    private AvatarUtils() {
    }

    /**
     * @param type     Whether the avatar is the website's or an operator's.
     * @param id       Identifier of the website or the operator.
     * @param location The avatar's own address, if it has one.
     * @param sizePx   Size of the avatar in pixels.
     * @return the avatar's own address, else one built from the {@code crisp_avatar_url} format, or
     * null without a context.
     */
    @Nullable
    public static String getAvatarUrl(@NonNull Type type, @NonNull String id, @Nullable String location, int sizePx) {
        if (location != null) {
            return location;
        }
        final Context context = Crisp.getContext();
        return context != null ? context.getString(R.string.crisp_avatar_url,
                type.name().toLowerCase(Locale.ROOT), Uri.encode(id), sizePx) : null;
    }

    /**
     * Owner of an avatar.
     */
    public enum Type {
        WEBSITE,
        OPERATOR,
    }
}
