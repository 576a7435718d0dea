package im.crisp.client;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import im.crisp.client.internal.network.events.inbound.SessionJoinedEvent;
import im.crisp.client.internal.storage.CrispClient;

/**
 * Entry point of the chat library: configure it once with the website id, then open the chat.
 */
public final class Crisp {

    private static final String PREFERENCES = "im.crisp.client";

    @Nullable
    private static Context context;
    @Nullable
    private static String websiteId;

    private Crisp() {
    }

    /**
     * Configures the library for a website.
     *
     * @param context   Any context of the app; its application context is kept.
     * @param websiteId Identifier of the website whose chat opens.
     */
    public static void configure(@NonNull Context context, @NonNull String websiteId) {
        Crisp.context = context.getApplicationContext();
        Crisp.websiteId = websiteId;
    }

    /**
     * @return the application context, or null before {@link #configure}.
     */
    @Nullable
    public static Context getContext() {
        return context;
    }

    /**
     * @return the configured website id, or null before {@link #configure}.
     */
    @Nullable
    public static String getWebsiteId() {
        return websiteId;
    }

    /**
     * @return the id of the session last joined for the configured website, or null.
     */
    @Nullable
    public static String getSessionId() {
        return context != null && websiteId != null ? getPreferences(context).getString(websiteId, null) : null;
    }

    /**
     * Keeps the joined session's id, so that the next connection resumes that session.
     */
    public static void onSessionJoined() {
        final SessionJoinedEvent session = CrispClient.getInstance().getSession();
        if (context != null && websiteId != null && session != null) {
            getPreferences(context).edit().putString(websiteId, session.getSessionId()).apply();
        }
    }

    @NonNull
    private static SharedPreferences getPreferences(@NonNull Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }
}
