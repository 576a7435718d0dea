package im.crisp.client.internal.imagemarkdown;

import android.graphics.Rect;

import androidx.annotation.NonNull;

import io.noties.markwon.image.AsyncDrawable;
import io.noties.markwon.image.ImageSizeResolverDef;

/**
 * Sizes chat images: the requested or natural size, scaled down (keeping the ratio) to fit the
 * width of the text.
 */
public final class ImageSizeResolver extends ImageSizeResolverDef {

    @NonNull
    @Override
    public Rect resolveImageSize(@NonNull AsyncDrawable drawable) {
        final Rect rect = super.resolveImageSize(drawable);
        final int canvasWidth = drawable.getLastKnownCanvasWidth();
        if (canvasWidth > 0 && rect.width() > canvasWidth) {
            final float ratio = (float) canvasWidth / rect.width();
            return new Rect(0, 0, canvasWidth, (int) (rect.height() * ratio + .5F));
        }
        return rect;
    }
}
