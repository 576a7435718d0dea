package im.crisp.client.internal.markdown;

import android.content.Context;
import android.graphics.Color;

import androidx.annotation.ColorInt;
import androidx.annotation.NonNull;

import im.crisp.client.internal.imagemarkdown.ImageNode;
import im.crisp.client.internal.imagemarkdown.ImageSizeResolver;
import im.crisp.client.internal.imagemarkdown.ImageSpanFactory;
import im.crisp.client.internal.imagemarkdown.ImageVisitor;

import io.noties.markwon.AbstractMarkwonPlugin;
import io.noties.markwon.MarkwonConfiguration;
import io.noties.markwon.MarkwonSpansFactory;
import io.noties.markwon.MarkwonVisitor;
import io.noties.markwon.core.MarkwonTheme;

import java.lang.ref.WeakReference;

import org.commonmark.node.Image;

/**
 * Markdown Plugin which override default configurations for the library.
 */
public final class ChatMarkdownPlugin extends AbstractMarkwonPlugin {

    /**
     * Held weakly so the plugin does not keep the context alive; once the context is collected,
     * configureSpansFactory passes null to the image span factory.
     */
    private final WeakReference<Context> contextRef;

    @ColorInt
    private final int linkColor;

    @ColorInt
    private final int quoteColor;

    @ColorInt
    private final int codeColor;

    /**
     * Construct an instance with the provided colors and context.
     *
     * @param context   The context used to create the markdown image source handler.
     * @param codeColor The color for inline code.
     * @param linkColor The color for link.
     */
    public ChatMarkdownPlugin(@NonNull Context context, @ColorInt int codeColor, @ColorInt int linkColor) {
        contextRef = new WeakReference<>(context);

        this.codeColor = codeColor;
        this.linkColor = linkColor;
        // The background tint is the code color at 20% opacity: Math.round(255 * 0.2f) gives alpha
        // 51, so white code text yields a translucent white.
        this.quoteColor = Color.argb(Math.round(255 * 0.2f), Color.red(this.codeColor), Color.green(this.codeColor), Color.blue(this.codeColor));
    }

    /**
     * Construct an instance using the default chat colors.
     *
     * @param context The context used to create the markdown image source handler.
     * @return Markdown plugin.
     */
    @NonNull
    public static ChatMarkdownPlugin create(@NonNull Context context) {
        // White is used for both inline code and links.
        @ColorInt int defaultColor = Color.WHITE;
        return createWithColors(context, defaultColor, defaultColor);
    }

    /**
     * Construct an instance using given colors.
     *
     * @param context   The context used to create the markdown image source handler.
     * @param codeColor The color for inline code.
     * @param linkColor The color for link.
     * @return Markdown plugin.
     */
    @NonNull
    public static ChatMarkdownPlugin createWithColors(@NonNull Context context, @ColorInt int codeColor, @ColorInt int linkColor) {
        return new ChatMarkdownPlugin(context, codeColor, linkColor);
    }

    /**
     * @inheritDoc
     */
    @Override
    public void configureTheme(@NonNull MarkwonTheme.Builder builder) {
        // A heading break height of 0 draws no line under headings. The translucent quote color
        // also serves as the background of inline code and code blocks, so code sits on a tint of
        // its own text color.
        builder.headingBreakHeight(0)
                .linkColor(this.linkColor)
                .blockQuoteColor(this.quoteColor)
                .codeTextColor(this.codeColor)
                .codeBackgroundColor(this.quoteColor)
                .codeBlockTextColor(this.codeColor)
                .codeBlockBackgroundColor(this.quoteColor);
    }

    /**
     * @inheritDoc
     */
    @Override
    public void configureConfiguration(@NonNull MarkwonConfiguration.Builder builder) {
        // Image sizes are computed by the chat's own resolver instead of the library default.
        builder.imageSizeResolver(new ImageSizeResolver());
    }

    /**
     * @inheritDoc
     */
    @Override
    public void configureSpansFactory(@NonNull MarkwonSpansFactory.Builder builder) {
        // A single factory is shared by both image node types, so they render the same way.
        ImageSpanFactory imageSpanFactory = new ImageSpanFactory(contextRef.get());
        builder.setFactory(Image.class, imageSpanFactory);
        builder.setFactory(ImageNode.class, imageSpanFactory);
    }

    /**
     * @inheritDoc
     */
    @Override
    public void configureVisitor(@NonNull MarkwonVisitor.Builder builder) {
        // Visit the image nodes
        ImageVisitor imageVisitor = new ImageVisitor();
        // Standard markdown images and custom image nodes go through one visitor.
        builder.on(Image.class, imageVisitor);
        builder.on(ImageNode.class, imageVisitor);
    }
}
