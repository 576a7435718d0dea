/*
 * Renders markdown through a Markwon instance built with the inline parser, ChatMarkdownPlugin and
 * ColorPlugin, then checks the resulting spans. Colour markup becomes a single foreground span
 * covering only the wrapped word. An image becomes an async drawable span that keeps its address.
 * The theme takes its link colour and code background from the colours passed in.
 */
package im.crisp.client.internal.markdown;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Color;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import org.robolectric.RuntimeEnvironment;

import im.crisp.client.internal.colormarkdown.ColorPlugin;

import io.noties.markwon.Markwon;
import io.noties.markwon.core.MarkwonTheme;
import io.noties.markwon.image.AsyncDrawableSpan;
import io.noties.markwon.inlineparser.MarkwonInlineParserPlugin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MarkdownTest {

    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * A fresh Markwon is built on every call, so the tests share no renderer state.
     */
    private Spanned render(String markdown) {
        final Markwon markwon = Markwon.builder(context)
                .usePlugin(MarkwonInlineParserPlugin.create())
                .usePlugin(ChatMarkdownPlugin.create(context))
                .usePlugin(new ColorPlugin())
                .build();
        return markwon.toMarkdown(markdown);
    }

    @Test
    public void colorMarkupBecomesForegroundSpan() {
        // The markup wrapper is removed from the visible text, and only the span remains.
        final Spanned text = render("See ${color}[#FF0000](red) here");
        assertEquals("See red here", text.toString());
        final ForegroundColorSpan[] spans = text.getSpans(0, text.length(), ForegroundColorSpan.class);
        assertEquals(1, spans.length);
        assertEquals(Color.RED, spans[0].getForegroundColor());
        assertEquals("red", text.subSequence(text.getSpanStart(spans[0]), text.getSpanEnd(spans[0])).toString());
    }

    @Test
    public void imageBecomesImageSpan() {
        final Spanned text = render("![gif](https://media.example.com/a.gif)");
        final AsyncDrawableSpan[] spans = text.getSpans(0, text.length(), AsyncDrawableSpan.class);
        assertEquals(1, spans.length);
        assertEquals("https://media.example.com/a.gif", spans[0].getDrawable().getDestination());
    }

    @Test
    public void themeUsesLinkColorAndTranslucentCodeBackground() {
        final MarkwonTheme.Builder builder = MarkwonTheme.builderWithDefaults(context);
        // The first colour is the base for the code background, and the second is the link colour.
        ChatMarkdownPlugin.createWithColors(context, Color.rgb(10, 20, 30), Color.BLUE).configureTheme(builder);
        final MarkwonTheme theme = builder.build();
        final android.text.TextPaint paint = new android.text.TextPaint();
        theme.applyLinkStyle(paint);
        assertEquals(Color.BLUE, paint.getColor());
        // The code background keeps the base RGB at alpha 51 out of 255, roughly 20 percent
        // opacity.
        assertEquals(Color.argb(51, 10, 20, 30), theme.getCodeBackgroundColor(paint));
    }
}
