package c9;

/**
 * String comparisons (prefix and case-insensitive equality) used by the header parsing in DbUtility.
 */
public final class l {

    /** Whether s starts with prefix, optionally ignoring case. */
    public static boolean d0(String s, String prefix, boolean ignoreCase) {
        if (!ignoreCase) {
            return s.startsWith(prefix);
        }
        return s.regionMatches(true, 0, prefix, 0, prefix.length());
    }

    /** Whether both strings are equal, ignoring case. */
    public static boolean Y(String a, String b) {
        if (a == null) {
            return b == null;
        }
        return a.equalsIgnoreCase(b);
    }
}
