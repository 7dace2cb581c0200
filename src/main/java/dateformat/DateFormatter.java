package dateformat;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

import time.Clock;
import time.DateTime;

/**
 * A date/time pattern (SimpleDateFormat syntax) that formats and parses DateTime values, in the
 * value's own zone or, when one is set with withZone, in that zone.
 */
public class DateFormatter {

    public final String pattern;
    public final Clock zone;

    public DateFormatter(String pattern, Clock zone) {
        this.pattern = pattern;
        this.zone = zone;
    }

    private SimpleDateFormat formatFor(TimeZone timeZone) {
        // Patterns of numbers only use ASCII digits whatever the device language (they also serve
        // database and file values); patterns with names use the device language.
        boolean hasNames = pattern.indexOf('E') >= 0 || pattern.contains("MMM") || pattern.indexOf('a') >= 0
                || pattern.indexOf('z') >= 0 || pattern.indexOf('G') >= 0;
        SimpleDateFormat format = new SimpleDateFormat(pattern, hasNames ? Locale.getDefault() : Locale.ROOT);
        format.setLenient(false);
        format.setTimeZone(timeZone);
        return format;
    }

    /** The same pattern, formatting and parsing in the given zone. */
    public DateFormatter withZone(Clock zone) {
        return new DateFormatter(pattern, zone);
    }

    public String format(DateTime dateTime) {
        Clock z = zone != null ? zone : dateTime.zone;
        SimpleDateFormat format = formatFor(z.toTimeZone());
        String text = format.format(new Date(dateTime.millis));
        // Years before year 1 print with a sign, as in year-first database values, so they sort first.
        if (pattern.startsWith("y") && format.getCalendar().get(Calendar.ERA) == GregorianCalendar.BC) {
            return "-" + text;
        }
        return text;
    }

    public String print(DateTime dateTime) {
        return format(dateTime);
    }

    public DateTime parseDateTime(String text) {
        return parse(text);
    }

    /** Parses text in the pattern; the result is in this formatter's zone (the default one if none). */
    public DateTime parse(String text) {
        Clock z = zone != null ? zone : Clock.getDefault();
        try {
            return new DateTime(formatFor(z.toTimeZone()).parse(text.trim()).getTime(), z);
        } catch (ParseException e) {
            throw new IllegalArgumentException("Invalid format: \"" + text + "\"", e);
        }
    }
}
