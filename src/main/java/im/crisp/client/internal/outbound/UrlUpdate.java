/*
 * Builds the "session:set_url" event, carrying the page as a java.net.URL under the key "url".
 */
package im.crisp.client.internal.outbound;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import java.net.URL;

/**
 * Sends the page the visitor is on.
 */
public final class UrlUpdate extends OutboundEvent {
    @SerializedName("url")
    private final URL url;

    public UrlUpdate(@NonNull URL url) {
        super("session:set_url");
        this.url = url;
    }
}
