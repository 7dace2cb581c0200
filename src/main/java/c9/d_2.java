package c9;

/**
 * Character-sequence helpers (contains, trim, indexOf) used by the header parsing in DbUtility.
 */
public final class d_2 {

    /** Whether the sequence holds the character. */
    public static boolean e0(CharSequence s, char c) {
        for (int index = 0; index < s.length(); index++) {
            if (s.charAt(index) == c) {
                return true;
            }
        }
        return false;
    }

    /** The string without leading and trailing whitespace. */
    public static CharSequence q0(String s) {
        int start = 0;
        int end = s.length() - 1;
        while (start <= end && Character.isWhitespace(s.charAt(start))) {
            start++;
        }
        while (end >= start && Character.isWhitespace(s.charAt(end))) {
            end--;
        }
        return s.subSequence(start, end + 1);
    }

    /** Index of the character from startIndex on, or -1 (the flags select defaults: 4 = case-sensitive). */
    public static int j0(String s, char c, int startIndex, int flags) {
        return s.indexOf(c, startIndex);
    }
}
