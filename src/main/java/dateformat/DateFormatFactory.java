package dateformat;

/**
 * Builds DateFormatters from patterns (SimpleDateFormat syntax), without a zone of their own.
 */
public final class DateFormatFactory {

    private DateFormatFactory() {
    }

    public static DateFormatter create(String pattern) {
        return new DateFormatter(pattern, null);
    }

    public static DateFormatter ofPattern(String pattern) {
        return create(pattern);
    }

    public static DateFormatter forPattern(String pattern) {
        return create(pattern);
    }
}
