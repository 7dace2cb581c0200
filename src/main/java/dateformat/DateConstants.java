package dateformat;

/**
 * Date formats that external services (order platforms, digital receipts) exchange.
 */
public final class DateConstants {

    /** ISO 8601 date and time with the zone offset, e.g. 2024-05-01T13:45:00+02:00. */
    public static final DateFormatter DATE_TIME_FORMAT = DateFormatFactory.create("yyyy-MM-dd'T'HH:mm:ssXXX");

    private DateConstants() {
    }
}
