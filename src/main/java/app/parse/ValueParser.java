package app.parse;

/** Numbers in record fields. */
public final class ValueParser {

    private ValueParser() {
    }

    /** The whole number that the field holds; fails with NumberFormatException on anything else. */
    public static long parse(String text) {
        return Long.parseLong(text.trim());
    }
}
