package rb;

/** Text helpers: dropping, trimming, blank checks and searches in char sequences. */
public final class e_2 {

    private e_2() {
    }

    /** The text without its first n characters. */
    public static String N(int n, String text) {
        if (n < 0) {
            throw new IllegalArgumentException("Requested character count " + n + " is less than zero.");
        }
        return text.substring(Math.min(n, text.length()));
    }

    /** The index of the last character, -1 for an empty text. */
    public static int P(CharSequence text) {
        return text.length() - 1;
    }

    /**
     * The first index from startIndex on where the string occurs in the text, or -1. The last
     * argument holds the options left at their defaults.
     */
    public static int T(CharSequence text, String string, int startIndex, boolean ignoreCase, int defaults) {
        int from = Math.max(startIndex, 0);
        if (!ignoreCase && text instanceof String) {
            return ((String) text).indexOf(string, from);
        }
        for (int i = from; i <= text.length() - string.length(); i++) {
            if (Y(string, text, i, string.length(), ignoreCase)) {
                return i;
            }
        }
        return -1;
    }

    /** True when the text is empty or only whitespace. */
    public static boolean V(CharSequence text) {
        for (int i = 0; i < text.length(); i++) {
            if (!Character.isWhitespace(text.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    /** True when the first length characters of a equal those of b from bOffset on. */
    public static boolean Y(CharSequence a, CharSequence b, int bOffset, int length, boolean ignoreCase) {
        if (bOffset < 0 || length < 0 || length > a.length() || bOffset > b.length() - length) {
            return false;
        }
        for (int i = 0; i < length; i++) {
            char c1 = a.charAt(i);
            char c2 = b.charAt(bOffset + i);
            if (c1 != c2 && !(ignoreCase && (Character.toUpperCase(c1) == Character.toUpperCase(c2)
                    || Character.toLowerCase(c1) == Character.toLowerCase(c2)))) {
                return false;
            }
        }
        return true;
    }

    /** The text without leading and trailing whitespace. */
    public static CharSequence g0(CharSequence text) {
        int start = 0;
        int end = text.length();
        while (start < end && Character.isWhitespace(text.charAt(start))) {
            start++;
        }
        while (end > start && Character.isWhitespace(text.charAt(end - 1))) {
            end--;
        }
        return text.subSequence(start, end);
    }
}
