package text;

/** Replacing in texts. */
public final class TextReplace {

    private TextReplace() {
    }

    /** The text with every occurrence of oldValue replaced by newValue. */
    public static String replace(String text, String oldValue, String newValue) {
        return text.replace(oldValue, newValue);
    }
}
