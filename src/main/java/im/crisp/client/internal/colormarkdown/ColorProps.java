package im.crisp.client.internal.colormarkdown;

import io.noties.markwon.Prop;

/**
 * Render properties of the colour markdown.
 */
public final class ColorProps {

    /**
     * Foreground colour of the text of a {@link ColorNode}.
     */
    public static final Prop<Integer> COLOR = Prop.of("crisp-color");

    private ColorProps() {
    }
}
