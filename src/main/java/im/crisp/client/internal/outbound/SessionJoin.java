/*
 * Builds the "session:join" event, naming the website, the session to resume and the locales to
 * report. The session id may be null, as the constructor and field allow. The website id and the
 * locales are required.
 */
package im.crisp.client.internal.outbound;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Asks the relay to join a session of the website, resuming a known one.
 */
public final class SessionJoin extends OutboundEvent {
    @SerializedName("website_id")
    private final String websiteId;
    @SerializedName("session_id")
    @Nullable
    private final String sessionId;
    @SerializedName("locales")
    private final List<String> locales;

    public SessionJoin(@NonNull String websiteId, @Nullable String sessionId, @NonNull List<String> locales) {
        super("session:join");
        this.websiteId = websiteId;
        this.sessionId = sessionId;
        this.locales = locales;
    }
}
