package datetime;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * A unit of time (milliseconds, weeks, months, years, ...) that instants in a time zone are moved by;
 * calendar units keep the local time of day.
 */
public class DurationField {

    /** Pseudo field: plain milliseconds. */
    public static final int MILLIS = -1;

    public final TimeZone timeZone;
    public final int calendarField;

    public DurationField(TimeZone timeZone, int calendarField) {
        this.timeZone = timeZone;
        this.calendarField = calendarField;
    }

    public long add(int value, long instant) {
        if (calendarField == MILLIS) {
            return instant + value;
        }
        Calendar c = Calendar.getInstance(timeZone);
        c.setTimeInMillis(instant);
        c.add(calendarField, value);
        return c.getTimeInMillis();
    }

    public long a(int value, long instant) {
        return add(value, instant);
    }

    public long subtract(int value, long instant) {
        return add(-value, instant);
    }
}
