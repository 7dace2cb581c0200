package datetime;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * One calendar field (hour of day, day of month, ...) of instants in a time zone: reads it from an
 * instant and gives the instant with the field set to another value.
 */
public class DateTimeField {

    /** Pseudo field: milliseconds of the day. */
    public static final int MILLIS_OF_DAY = -1;
    /** Pseudo field: ISO day of week, 1 Monday .. 7 Sunday. */
    public static final int ISO_DAY_OF_WEEK = -2;

    public final TimeZone timeZone;
    public final int calendarField;

    public DateTimeField(TimeZone timeZone, int calendarField) {
        this.timeZone = timeZone;
        this.calendarField = calendarField;
    }

    public DateTimeFieldType getType() {
        return DateTimeFieldType.forField(calendarField);
    }

    private Calendar calendar(long instant) {
        Calendar c = Calendar.getInstance(timeZone);
        c.setTimeInMillis(instant);
        return c;
    }

    private static long millisOfDay(Calendar c) {
        return ((c.get(Calendar.HOUR_OF_DAY) * 60L + c.get(Calendar.MINUTE)) * 60L + c.get(Calendar.SECOND)) * 1000L
                + c.get(Calendar.MILLISECOND);
    }

    public int get(long instant) {
        Calendar c = calendar(instant);
        switch (calendarField) {
            case MILLIS_OF_DAY:
                return (int) millisOfDay(c);
            case ISO_DAY_OF_WEEK:
                return (c.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1;
            case Calendar.MONTH:
                return c.get(Calendar.MONTH) + 1;
            default:
                return c.get(calendarField);
        }
    }

    /** The instant with this field set to value, the other fields kept. */
    public long set(int value, long instant) {
        Calendar c = calendar(instant);
        switch (calendarField) {
            case MILLIS_OF_DAY:
                return instant - millisOfDay(c) + value;
            case ISO_DAY_OF_WEEK:
                c.add(Calendar.DAY_OF_MONTH, value - get(instant));
                return c.getTimeInMillis();
            case Calendar.MONTH:
                c.set(Calendar.MONTH, value - 1);
                return c.getTimeInMillis();
            default:
                c.set(calendarField, value);
                return c.getTimeInMillis();
        }
    }

    public long B(int value, long instant) {
        return set(value, instant);
    }
}
