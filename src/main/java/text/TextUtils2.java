/*
 * Stateless static text helpers; several public names (trimmed, normalize, substringFrom,
 * truncate) only forward to another method here. The counting methods drop, dropLast and take
 * share requireCount, and dropLast is built on take. Both split overloads end in the
 * String-delimiter version, which walks the text one position at a time.
 */
package text;

import java.util.ArrayList;
import java.util.List;

/**
 * Text helpers for trimming, padding, cutting, searching and splitting. Whitespace is what
 * {@link Character#isWhitespace(char)} accepts.
 */
public abstract class TextUtils2 {

    public static boolean isBlank(CharSequence text) {
        // The text must be non-null, since isNullOrBlank is the form that covers null; an empty
        // text has no characters to test and counts as blank.
        for (int i = 0; i < text.length(); i++) {
            if (!Character.isWhitespace(text.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public static boolean isNullOrBlank(CharSequence text) {
        return text == null || isBlank(text);
    }

    public static boolean isEmpty(CharSequence text) {
        return text == null || text.length() == 0;
    }

    public static String trim(String text) {
        int start = 0;
        int end = text.length();
        // The second loop stops at start, so an all-whitespace text gives the empty string instead
        // of crossing indices.
        while (start < end && Character.isWhitespace(text.charAt(start))) {
            start++;
        }
        while (end > start && Character.isWhitespace(text.charAt(end - 1))) {
            end--;
        }
        return text.substring(start, end);
    }

    public static String trimmed(String text) {
        return trim(text);
    }

    public static String normalize(String text) {
        return trim(text);
    }

    public static String trimEnd(String text) {
        int end = text.length();
        while (end > 0 && Character.isWhitespace(text.charAt(end - 1))) {
            end--;
        }
        return text.substring(0, end);
    }

    public static String padStart(String text, int length, char padChar) {
        if (length < 0) {
            throw new IllegalArgumentException("Desired length " + length + " is less than zero.");
        }
        // A text already at or past length is returned unchanged, never cut; otherwise
        // padStart("7", 3, '0') gives "007".
        if (length <= text.length()) {
            return text;
        }
        StringBuilder sb = new StringBuilder(length);
        for (int i = text.length(); i < length; i++) {
            sb.append(padChar);
        }
        sb.append(text);
        return sb.toString();
    }

    public static String padEnd(String text, int length, char padChar) {
        if (length < 0) {
            throw new IllegalArgumentException("Desired length " + length + " is less than zero.");
        }
        if (length <= text.length()) {
            return text;
        }
        StringBuilder sb = new StringBuilder(length);
        sb.append(text);
        for (int i = text.length(); i < length; i++) {
            sb.append(padChar);
        }
        return sb.toString();
    }

    /** The text without its first n characters. */
    public static String drop(int n, String text) {
        requireCount(n);
        // Clamping to the length makes an n past the end give "" instead of throwing, as drop(5,
        // "abc") does.
        return text.substring(Math.min(n, text.length()));
    }

    public static String substringFrom(int n, String text) {
        return drop(n, text);
    }

    /** The text without its last n characters. */
    public static String dropLast(int n, String text) {
        requireCount(n);
        // dropLast(2, "abc") takes 1 character and gives "a"; an n larger than the text clamps to
        // take(0) and gives "".
        return take(Math.max(text.length() - n, 0), text);
    }

    public static String truncate(int n, String text) {
        return dropLast(n, text);
    }

    /** The first n characters of the text. */
    public static String take(int n, String text) {
        requireCount(n);
        return text.substring(0, Math.min(n, text.length()));
    }

    private static void requireCount(int n) {
        if (n < 0) {
            throw new IllegalArgumentException("Requested character count " + n + " is less than zero.");
        }
    }

    public static int lastIndex(CharSequence text) {
        // An empty text gives -1.
        return text.length() - 1;
    }

    public static int getLastIndex(CharSequence text) {
        return text.length() - 1;
    }

    /** The index of the last character that is not '-', or -1 when there is none. */
    public static int lastIndexOfNonDash(CharSequence text) {
        for (int i = text.length() - 1; i >= 0; i--) {
            if (text.charAt(i) != '-') {
                return i;
            }
        }
        return -1;
    }

    /** True when a surrogate pair starts at the index. */
    public static boolean isSurrogateAt(int index, CharSequence text) {
        // The upper bound leaves room for index + 1, so a high surrogate in the last position
        // gives false instead of reading past the end.
        return index >= 0 && index <= text.length() - 2
                && Character.isHighSurrogate(text.charAt(index))
                && Character.isLowSurrogate(text.charAt(index + 1));
    }

    /**
     * The index of the character from startIndex on, or -1. The last argument holds the options
     * left at their defaults; the search is case-sensitive.
     */
    public static int indexOf(String text, char ch, int startIndex, int defaults) {
        // A negative startIndex is searched from 0.
        return text.indexOf(ch, Math.max(startIndex, 0));
    }

    public static boolean contains(CharSequence text, CharSequence other, boolean ignoreCase) {
        String a = text.toString();
        String b = other.toString();
        if (!ignoreCase) {
            return a.contains(b);
        }
        // Tries every start where b still fits, comparing case-insensitively; an empty other
        // matches at 0, and an other longer than text gives false.
        for (int i = 0; i + b.length() <= a.length(); i++) {
            if (a.regionMatches(true, i, b, 0, b.length())) {
                return true;
            }
        }
        return false;
    }

    public static boolean endsWith(String text, String suffix, boolean ignoreCase) {
        if (!ignoreCase) {
            return text.endsWith(suffix);
        }
        // A suffix longer than the text gives a negative offset, for which regionMatches returns
        // false.
        return text.regionMatches(true, text.length() - suffix.length(), suffix, 0, suffix.length());
    }

    /** Equality of two texts that may be null. */
    public static boolean matches(String text, String other, boolean ignoreCase) {
        if (text == null) {
            return other == null;
        }
        // A non-null text never equals a null other, with either comparison.
        return ignoreCase ? text.equalsIgnoreCase(other) : text.equals(other);
    }

    /**
     * Splits at each of the delimiters (the first that matches at a position wins), into at most
     * limit parts; the last part holds the rest.
     */
    public static List<String> split(CharSequence text, String[] delimiters, int limit) {
        String s = text.toString();
        List<String> parts = new ArrayList<>();
        int start = 0;
        int i = 0;
        // A limit of zero or less means no limit; otherwise splitting stops once limit - 1 parts
        // are taken, so the final add holds the rest.
        while (i <= s.length() && (limit <= 0 || parts.size() < limit - 1)) {
            String found = null;
            for (String delimiter : delimiters) {
                // Empty delimiters are skipped, since one would match at every position and
                // advance i by zero.
                if (!delimiter.isEmpty() && s.startsWith(delimiter, i)) {
                    found = delimiter;
                    break;
                }
            }
            if (found != null) {
                parts.add(s.substring(start, i));
                i += found.length();
                start = i;
            } else {
                i++;
            }
        }
        // split("a,b;c", {",", ";"}, 2) adds "a" at the comma, stops with one part, then adds the
        // rest "b;c"; a trailing delimiter leaves a final "" part, and an empty text gives [""].
        parts.add(s.substring(start));
        return parts;
    }

    public static List<String> split(CharSequence text, char[] delimiters, int limit) {
        // Each char becomes a one-character delimiter string, so both overloads split the same
        // way.
        String[] strings = new String[delimiters.length];
        for (int i = 0; i < delimiters.length; i++) {
            strings[i] = String.valueOf(delimiters[i]);
        }
        return split(text, strings, limit);
    }
}
