package im.crisp.client.internal.browser;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.annotation.NonNull;

/**
 * Opens web addresses outside the chat.
 */
public final class UrlOpener {

    private UrlOpener() {
    }

    /**
     * Opens the address with {@link Intent#ACTION_VIEW}; does nothing when no app can handle it.
     *
     * @param context Context used to start the activity.
     * @param url     Address to open.
     */
    public static void open(@NonNull Context context, @NonNull String url) {
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Outside an activity, the opened app needs a task of its own
        if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (intent.resolveActivity(context.getPackageManager()) != null) {
            context.startActivity(intent);
        }
    }
}
