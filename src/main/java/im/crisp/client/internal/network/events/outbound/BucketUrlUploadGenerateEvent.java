package im.crisp.client.internal.network.events.outbound;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import im.crisp.client.internal.outbound.OutboundEvent;

/**
 * Asks the relay for an address to upload a file of the visitor to.
 */
public final class BucketUrlUploadGenerateEvent extends OutboundEvent {

    @SerializedName("id")
    private final String id;
    @SerializedName("file")
    private final File file;

    public BucketUrlUploadGenerateEvent(@NonNull String id, @NonNull String fileName, @NonNull String mimeType) {
        super("bucket:url:upload:generate");
        this.id = id;
        this.file = new File(fileName, mimeType);
    }

    /**
     * @return the request's identifier, which the generated address comes back with.
     */
    @NonNull
    public String getId() {
        return id;
    }

    private static final class File {

        @SerializedName("name")
        private final String name;
        @SerializedName("type")
        private final String type;

        private File(String name, String type) {
            this.name = name;
            this.type = type;
        }
    }
}
