/*
 * Builds the "session:set_segments" event from the given segment list and an overwrite flag, both
 * serialized as payload fields. The list is stored as passed, not copied.
 */
package im.crisp.client.internal.outbound;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Sends the visitor's segments.
 */
public final class SegmentUpdate extends OutboundEvent {
    @SerializedName("segments")
    private final List<String> segments;
    @SerializedName("overwrite")
    private final boolean overwrite;

    public SegmentUpdate(@NonNull List<String> segments, boolean overwrite) {
        super("session:set_segments");
        this.segments = segments;
        this.overwrite = overwrite;
    }
}
