/*
 * Builds the span for each image in a chat message: an AsyncDrawable for the destination in the
 * render props, wrapped in a bottom-aligned AsyncDrawableSpan. When the factory is built with a
 * context, the default size is 240dp turned into pixels, and this default is used whenever the
 * props carry no size.
 */
package im.crisp.client.internal.imagemarkdown;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import io.noties.markwon.MarkwonConfiguration;
import io.noties.markwon.RenderProps;
import io.noties.markwon.SpanFactory;
import io.noties.markwon.image.AsyncDrawable;
import io.noties.markwon.image.AsyncDrawableSpan;
import io.noties.markwon.image.ImageProps;
import io.noties.markwon.image.ImageSize;

/**
 * Builds the image spans of chat messages. With a context, images are requested at most
 * {@value #MAX_WIDTH_DP}dp wide.
 */
public final class ImageSpanFactory implements SpanFactory {

    private static final int MAX_WIDTH_DP = 240;

    @Nullable
    private final ImageSize imageSize;

    public ImageSpanFactory(@Nullable Context context) {
        if (context != null) {
            // Converts dp to pixels with the screen density, for example 240 × 2.0 = 480px, or 240
            // × 3.0 = 720px.
            final float width = MAX_WIDTH_DP * context.getResources().getDisplayMetrics().density;
            imageSize = new ImageSize(new ImageSize.Dimension(width, "px"), null);
        } else {
            // Without a context there is no default, so the drawable gets whatever size the props
            // hold, possibly null.
            imageSize = null;
        }
    }

    @NonNull
    @Override
    public Object getSpans(@NonNull MarkwonConfiguration configuration, @NonNull RenderProps props) {
        // ImageVisitor clears this prop, so for the images it renders, the factory's default size
        // is the one used.
        final ImageSize size = ImageProps.IMAGE_SIZE.get(props, imageSize);
        final AsyncDrawable drawable = new AsyncDrawable(
                ImageProps.DESTINATION.require(props),
                configuration.asyncDrawableLoader(),
                configuration.imageSizeResolver(),
                size
        );
        // The last argument marks images inside a link and is false when the prop is unset.
        return new AsyncDrawableSpan(
                configuration.theme(),
                drawable,
                AsyncDrawableSpan.ALIGN_BOTTOM,
                ImageProps.REPLACEMENT_TEXT_IS_LINK.get(props, false)
        );
    }
}
