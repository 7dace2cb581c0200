package app.db;

/**
 * Builds a message from a value and the text that goes before it.
 */
public final class StringConcat {

    private StringConcat() {
    }

    /** prefix followed by value. */
    public static String concat(long value, String prefix) {
        return prefix + value;
    }
}
