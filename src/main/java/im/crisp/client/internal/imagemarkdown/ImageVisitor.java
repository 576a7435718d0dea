/*
 * Renders image nodes through the span factory registered for their exact class. It first renders
 * the node's children, then sets the destination, the link flag and a cleared size in the render
 * props. Finally it lays the factory's span over the text the children produced.
 */
package im.crisp.client.internal.imagemarkdown;

import androidx.annotation.NonNull;

import io.noties.markwon.MarkwonConfiguration;
import io.noties.markwon.MarkwonVisitor;
import io.noties.markwon.RenderProps;
import io.noties.markwon.SpanFactory;
import io.noties.markwon.image.ImageProps;

import org.commonmark.node.Image;
import org.commonmark.node.Link;
import org.commonmark.node.Node;

/**
 * Renders markdown images and {@link ImageNode}s through the span factory registered for their
 * node class.
 */
public final class ImageVisitor implements MarkwonVisitor.NodeVisitor<Node> {

    @Override
    public void visit(@NonNull MarkwonVisitor visitor, @NonNull Node node) {
        // The lookup uses the node's runtime class, and with no factory registered the children
        // are rendered as plain content with no image.
        final SpanFactory spanFactory = visitor.configuration().spansFactory().get(node.getClass());
        if (spanFactory == null) {
            visitor.visitChildren(node);
            return;
        }

        // Start offset of the span, so it covers exactly what the children add, such as alt text.
        final int length = visitor.length();
        visitor.visitChildren(node);
        // A span needs at least one character to hold it
        if (length == visitor.length()) {
            visitor.builder().append('\uFFFC');
        }

        final MarkwonConfiguration configuration = visitor.configuration();
        // Any node that is not an Image must be an ImageNode, otherwise this cast throws a
        // ClassCastException.
        final String destination = node instanceof Image
                ? ((Image) node).getDestination()
                : ((ImageNode) node).getDestination();

        final RenderProps props = visitor.renderProps();
        ImageProps.DESTINATION.set(props, configuration.imageDestinationProcessor().process(destination));
        // True only when the direct parent is a Link.
        ImageProps.REPLACEMENT_TEXT_IS_LINK.set(props, node.getParent() instanceof Link);
        // Clearing the size lets the span factory fall back to its own default.
        ImageProps.IMAGE_SIZE.set(props, null);

        visitor.setSpans(length, spanFactory.getSpans(configuration, props));
    }
}
