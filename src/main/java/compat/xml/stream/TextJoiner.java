package compat.xml.stream;

/** Joins two values with a separator between them, e.g. "POS", ": ", "t1" gives "POS: t1". */
public final class TextJoiner {
    private TextJoiner() {
    }

    public static String join(Object first, String separator, Object second) {
        return first + separator + second;
    }
}
