package util;

/** Checks on texts that may be null. */
public final class TextChecks {

    private TextChecks() {
    }

    /** True for a text with at least one character. */
    public static boolean isNotEmpty(CharSequence text) {
        return text != null && text.length() > 0;
    }
}
