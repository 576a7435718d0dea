/*
 * Markwon span factory that gives colored text a foreground color span.
 */
package im.crisp.client.internal.colormarkdown;

import android.text.style.ForegroundColorSpan;

import androidx.annotation.NonNull;

import io.noties.markwon.MarkwonConfiguration;
import io.noties.markwon.RenderProps;
import io.noties.markwon.SpanFactory;

public final class ColorSpanFactory implements SpanFactory {

    private final int color;

    public ColorSpanFactory(int color) {
        this.color = color;
    }

    @NonNull
    @Override
    public Object getSpans(@NonNull MarkwonConfiguration configuration, @NonNull RenderProps props) {
        // A color stored in the render props under ColorProps.COLOR takes precedence, and the
        // constructor color is only the fallback. Each call returns a new span.
        return new ForegroundColorSpan(ColorProps.COLOR.get(props, color));
    }

}
