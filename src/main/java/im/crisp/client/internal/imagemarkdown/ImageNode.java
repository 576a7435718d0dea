package im.crisp.client.internal.imagemarkdown;

import androidx.annotation.NonNull;

import org.commonmark.node.CustomNode;

/**
 * Node of an image sent in a chat message, rendered like a markdown image.
 */
public final class ImageNode extends CustomNode {

    @NonNull
    private final String destination;

    public ImageNode(@NonNull String destination) {
        this.destination = destination;
    }

    @NonNull
    public String getDestination() {
        return destination;
    }

    @Override
    protected String toStringAttributes() {
        return "destination=" + destination;
    }
}
