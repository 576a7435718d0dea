/*
 * Holds the animated images (GIFs) listed for the visitor, which Gson fills from the "results"
 * key; each entry has a full URL and an optional preview URL.
 */
package im.crisp.client.internal.inbound;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.events.InboundEvent;

import java.net.URL;
import java.util.Collections;
import java.util.List;

/**
 * A list of animated images (GIFs) the visitor may send.
 */
public final class AnimationListed extends InboundEvent {

    @SerializedName("results")
    private List<Animation> results;

    public AnimationListed() {
        super("media:animation:listed");
    }

    @NonNull
    public List<Animation> getResults() {
        // A missing key gives an empty list, never null.
        return results != null ? results : Collections.<Animation>emptyList();
    }

    /**
     * One animated image.
     */
    public static final class Animation {

        @SerializedName("url")
        private URL url;
        @SerializedName("preview")
        private URL preview;

        @NonNull
        public URL getUrl() {
            // Returned as parsed; nothing here fills it in if the key was absent.
            return url;
        }

        @NonNull
        public URL getPreview() {
            // A missing preview falls back to the full GIF URL.
            return preview != null ? preview : url;
        }
    }
}
