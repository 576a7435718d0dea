/*
 * Adds coloured text to Markwon rendering in three steps. An inline processor, triggered by '$',
 * matches ColorNode.PATTERN and builds a ColorNode holding the colour, with the matched text as
 * its child. The visitor then renders the children and stores the node's colour in the COLOR
 * render prop. Last, the span factory registered for ColorNode turns that into a span over the
 * rendered text.
 */
package im.crisp.client.internal.colormarkdown;

import android.graphics.Color;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.noties.markwon.AbstractMarkwonPlugin;
import io.noties.markwon.MarkwonPlugin;
import io.noties.markwon.MarkwonSpansFactory;
import io.noties.markwon.MarkwonVisitor;
import io.noties.markwon.inlineparser.InlineProcessor;
import io.noties.markwon.inlineparser.MarkwonInlineParserPlugin;

import java.util.regex.Matcher;

import org.commonmark.node.Node;

/**
 * Markdown plugin for coloured text, written {@code ${color}[#FF0000](text)}. It needs
 * {@link MarkwonInlineParserPlugin} in the same Markwon instance.
 */
public final class ColorPlugin extends AbstractMarkwonPlugin {

    /**
     * @inheritDoc
     */
    @Override
    public void configure(@NonNull MarkwonPlugin.Registry registry) {
        registry.require(MarkwonInlineParserPlugin.class,
                plugin -> plugin.factoryBuilder().addInlineProcessor(new ColorInlineProcessor()));
    }

    /**
     * @inheritDoc
     */
    @Override
    public void configureSpansFactory(@NonNull MarkwonSpansFactory.Builder builder) {
        builder.setFactory(ColorNode.class, new ColorSpanFactory(Color.BLACK));
    }

    /**
     * @inheritDoc
     */
    @Override
    public void configureVisitor(@NonNull MarkwonVisitor.Builder builder) {
        builder.on(ColorNode.class, (visitor, node) -> {
            // The start offset is taken before the children render, so the span covers exactly the
            // text they append.
            final int length = visitor.length();
            visitor.visitChildren(node);
            // The prop is set after the children and just before the span is applied, so the
            // factory reads this node's colour.
            ColorProps.COLOR.set(visitor.renderProps(), node.getColor());
            visitor.setSpansForNodeOptional(node, length);
        });
    }

    /**
     * Turns {@link ColorNode#PATTERN} at the current position into a {@link ColorNode} whose child
     * is the coloured text.
     */
    private static final class ColorInlineProcessor extends InlineProcessor {

        @Override
        public char specialCharacter() {
            return '$';
        }

        @Nullable
        @Override
        protected Node parse() {
            final Matcher matcher = ColorNode.PATTERN.matcher(input).region(index, input.length());
            // Returning null tells the inline parser that this '$' is plain text.
            if (!matcher.find()) {
                return null;
            }
            // When group 1 is #FF0000, dropping its first character and forcing full alpha gives
            // 0xFFFF0000.
            final int color = 0xFF000000 | Integer.parseInt(matcher.group(1).substring(1), 16);
            final ColorNode node = new ColorNode(color);
            node.appendChild(text(matcher.group(2)));
            // Moving index past the match makes the parser resume after the whole coloured
            // expression, so its text is not parsed twice.
            index = matcher.end();
            return node;
        }
    }
}
