package text;

/**
 * Null-safe text comparisons, with or without regard to case.
 */
public final class Regions {

    private Regions() {
    }

    public static boolean startsWith(String text, String prefix, boolean ignoreCase) {
        if (text == null || prefix == null) {
            return false;
        }
        return text.regionMatches(ignoreCase, 0, prefix, 0, prefix.length());
    }

    public static boolean endsWith(String text, String suffix) {
        return endsWith(text, suffix, false);
    }

    public static boolean endsWith(String text, String suffix, boolean ignoreCase) {
        if (text == null || suffix == null) {
            return false;
        }
        return text.regionMatches(ignoreCase, text.length() - suffix.length(), suffix, 0, suffix.length());
    }

    /** Whether text ends with suffix, ignoring case. */
    public static boolean endsWithSuffix(String text, String suffix) {
        return endsWith(text, suffix, true);
    }

    /** Whether both texts are equal; two nulls are equal. */
    public static boolean textEquals(String a, String b, boolean ignoreCase) {
        if (a == null || b == null) {
            return a == b;
        }
        return ignoreCase ? a.equalsIgnoreCase(b) : a.equals(b);
    }

    public static boolean regionMatches(String a, String b, boolean ignoreCase) {
        return textEquals(a, b, ignoreCase);
    }

    /** Whether other occurs in text at offset. */
    public static boolean regionMatches(String text, int offset, String other, boolean ignoreCase) {
        return text.regionMatches(ignoreCase, offset, other, 0, other.length());
    }

    /** text with every occurrence of target replaced. */
    public static String replace(String text, String target, String replacement) {
        return text.replace(target, replacement);
    }

    public static String replaceChars(String text, String target, String replacement) {
        return replace(text, target, replacement);
    }
}
