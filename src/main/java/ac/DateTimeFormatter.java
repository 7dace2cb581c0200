package ac;

import dateformat.DateFormatter;
import time.Clock;
import time.DateTime;

/**
 * A DateFormatter under the short names some callers use: a(text) parses, h(zone) gives the
 * formatter for another zone, b is the formatter as a parser.
 */
public class DateTimeFormatter extends DateFormatter {

    public final DateTimeFormatter b;

    public DateTimeFormatter(String pattern, Clock zone) {
        super(pattern, zone);
        this.b = this;
    }

    public DateTime a(String text) {
        return parse(text);
    }

    public DateTimeFormatter h(Clock newZone) {
        return new DateTimeFormatter(pattern, newZone);
    }
}
