package text;

import app.common.Supplier;
import rules.Style;

/**
 * A piece of styled text: its characters, the capitalisation style that aligns it and the fill
 * style it is drawn with (each null when none applies).
 */
public final class TextFragment implements Supplier {
    private final StringBuilder text;
    public Style alignment;
    public Style fillMode;

    /**
     * Bit 1 of mask leaves the text empty; bits 2 and 4 leave alignment and fill unset. The
     * characters given are appended after the text.
     */
    public TextFragment(String text, char[] chars, int mask) {
        this.text = new StringBuilder((mask & 1) != 0 || text == null ? "" : text);
        this.text.append(chars);
    }

    public final String getText() {
        return text.toString();
    }

    public final Style getAlignment() {
        return alignment;
    }

    /** Adds value to the end of the text, or replaces the text with it when append is false. */
    public final TextFragment append(String value, boolean append) {
        if (!append) {
            text.setLength(0);
        }
        text.append(value);
        return this;
    }

    @Override
    public final Object get() {
        return getText();
    }

    @Override
    public final String toString() {
        return getText();
    }
}
