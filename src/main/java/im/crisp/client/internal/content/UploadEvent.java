package im.crisp.client.internal.content;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.net.URL;

/**
 * Progress of a file upload of the visitor: the upload request's id and, once uploaded, the
 * file's address.
 */
public final class UploadEvent {

    @NonNull
    private final String id;
    @Nullable
    private final URL url;

    public UploadEvent(@NonNull String id, @Nullable URL url) {
        this.id = id;
        this.url = url;
    }

    @NonNull
    public String getId() {
        return id;
    }

    @Nullable
    public URL getUrl() {
        return url;
    }
}
