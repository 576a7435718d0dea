package im.crisp.client.internal.inbound;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.events.InboundEvent;

import java.net.URL;

/**
 * The address generated for an upload request.
 */
public final class DataEvent extends InboundEvent {

    @SerializedName("id")
    private String id;
    @SerializedName("url")
    private URL url;

    public DataEvent() {
        super("bucket:url:upload:generated");
    }

    /**
     * @return the id of the upload request.
     */
    @NonNull
    public String getId() {
        return id;
    }

    @NonNull
    public URL getUrl() {
        return url;
    }
}
