package rb;

/** String comparisons and replacement. */
public final class m_2 {

    private m_2() {
    }

    /** Equality of two strings that may be null, optionally ignoring case. */
    public static boolean I(String a, String b, boolean ignoreCase) {
        if (a == null) {
            return b == null;
        }
        return ignoreCase ? a.equalsIgnoreCase(b) : a.equals(b);
    }

    /** True when length characters of a from aOffset equal those of b from bOffset. */
    public static boolean J(int aOffset, int bOffset, int length, String a, String b, boolean ignoreCase) {
        return a.regionMatches(ignoreCase, aOffset, b, bOffset, length);
    }

    /** The text with every occurrence of oldValue replaced by newValue. */
    public static String K(String text, String oldValue, String newValue) {
        return text.replace(oldValue, newValue);
    }

    /** True when the text starts with the prefix. */
    public static boolean L(String text, String prefix, boolean ignoreCase) {
        return text.regionMatches(ignoreCase, 0, prefix, 0, prefix.length());
    }
}
