package text;

/**
 * Searches in texts.
 */
public final class StringSearch {

    private StringSearch() {
    }

    public static boolean contains(String text, String part) {
        return text.contains(part);
    }

    /** The index of the first part in text at or after start, -1 when there is none. */
    public static int indexOfString(int start, int flags, String text, String part) {
        return text.indexOf(part, start);
    }

    /** The index of the first c in text at or after start, -1 when there is none. */
    public static int indexOfChar(String text, char c, int start, int flags) {
        return text.indexOf(c, start);
    }
}
