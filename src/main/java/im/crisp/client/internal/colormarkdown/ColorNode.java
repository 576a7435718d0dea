/*
 * Custom commonmark node that holds a single color int for the text it wraps.
 */
package im.crisp.client.internal.colormarkdown;

import java.util.regex.Pattern;

import org.commonmark.node.CustomNode;

/**
 * Node to delimit a message part with foreground text color.
 */
public final class ColorNode extends CustomNode {

    /**
     * Anchored at the input start. Group 1 is the #RRGGBB color and group 2 is the text, which
     * cannot contain ')'.
     */
    public static final Pattern PATTERN = Pattern.compile("^\\$\\{color\\}\\[(#[a-fA-F0-9]{6})\\]\\(([^\\)]+)\\)");

    private final int color;

    public ColorNode(int color) {
        this.color = color;
    }

    public int getColor() {
        return color;
    }

    @Override
    protected String toStringAttributes() {
        return "color=" + color;
    }

}
