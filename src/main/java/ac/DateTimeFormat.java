package ac;

/**
 * Builds DateTimeFormatters from patterns (SimpleDateFormat syntax).
 */
public final class DateTimeFormat {

    private DateTimeFormat() {
    }

    public static DateTimeFormatter a(String pattern) {
        return new DateTimeFormatter(pattern, null);
    }

    /** Appends the pattern's fields to a formatter builder. */
    public static void b(a.a_2 builder, String pattern) {
        builder.appendPattern(pattern);
    }
}
