package datetime;

import app.files2.Utility;
import dateformat.DateFormatFactory;
import dateformat.DateFormatter;
import time.DateTime;

/**
 * Dates as the service sends them and as they are shown.
 */
public final class DateUtils {

    /** The service's timestamps, ISO 8601 with offset. */
    public static final DateFormatter SERVER_FORMAT = DateFormatFactory.create("yyyy-MM-dd'T'HH:mm:ssXXX");
    /** Date and time for the user. */
    public static final DateFormatter DISPLAY_FORMAT = DateFormatFactory.create("dd.MM.yyyy HH:mm");

    private DateUtils() {
    }

    /** The parsed text; for empty or unparsable text null when nullable, else 1970-01-01. */
    public static DateTime parse(String text, DateFormatter format, boolean nullable) {
        return Utility.parseDateTime(text, format, nullable);
    }

    /** The formatted value; for null, null when nullForNull, else "". */
    public static String format(DateTime value, DateFormatter format, boolean nullForNull) {
        return Utility.formatDateTimeOrNull(value, format, nullForNull);
    }
}
