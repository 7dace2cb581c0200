package time;

import java.util.Calendar;
import java.util.TimeZone;

import datetime.DateTimeField;
import datetime.DurationField;

/**
 * The calendar (Gregorian, in one zone) that a DateTime's fields are read and changed in.
 */
public final class DateTimeCalendar {

    public final Clock zone;

    public DateTimeCalendar(Clock zone) {
        this.zone = zone;
    }

    /** The zone's rules; looked up when a field is used, so building a value stays cheap. */
    private TimeZone timeZone() {
        return zone.toTimeZone();
    }

    public Clock getZone() {
        return zone;
    }

    /** The same calendar in UTC. */
    public DateTimeCalendar withUtc() {
        return new DateTimeCalendar(Clock.UTC);
    }

    /** The instant of the given local date and time (month 1..12) in this calendar's zone. */
    public long getDateTimeMillis(int year, int month, int day, int hour, int minute, int second, int millis) {
        Calendar c = Calendar.getInstance(timeZone());
        c.clear();
        c.set(year, month - 1, day, hour, minute, second);
        c.set(Calendar.MILLISECOND, millis);
        return c.getTimeInMillis();
    }

    public DateTimeField millisOfSecond() {
        return new DateTimeField(timeZone(), Calendar.MILLISECOND);
    }

    public DateTimeField secondOfMinute() {
        return new DateTimeField(timeZone(), Calendar.SECOND);
    }

    public DateTimeField minuteOfHour() {
        return new DateTimeField(timeZone(), Calendar.MINUTE);
    }

    public DateTimeField hourOfDay() {
        return new DateTimeField(timeZone(), Calendar.HOUR_OF_DAY);
    }

    public DateTimeField L() {
        return hourOfDay();
    }

    public DateTimeField millisOfDay() {
        return new DateTimeField(timeZone(), DateTimeField.MILLIS_OF_DAY);
    }

    /** 1 Monday .. 7 Sunday. */
    public DateTimeField dayOfWeek() {
        return new DateTimeField(timeZone(), DateTimeField.ISO_DAY_OF_WEEK);
    }

    public DateTimeField r() {
        return dayOfWeek();
    }

    /**
     * The field that pricing rules compare with their list of week days (1 Monday .. 7 Sunday).
     */
    public DateTimeField getClockHourField() {
        return dayOfWeek();
    }

    public DateTimeField dayOfMonth() {
        return new DateTimeField(timeZone(), Calendar.DAY_OF_MONTH);
    }

    public DateTimeField dayOfYear() {
        return new DateTimeField(timeZone(), Calendar.DAY_OF_YEAR);
    }

    public DateTimeField monthOfYear() {
        return new DateTimeField(timeZone(), Calendar.MONTH);
    }

    public DateTimeField year() {
        return new DateTimeField(timeZone(), Calendar.YEAR);
    }

    public DurationField millis() {
        return new DurationField(timeZone(), DurationField.MILLIS);
    }

    public DurationField seconds() {
        return new DurationField(timeZone(), Calendar.SECOND);
    }

    public DurationField minutes() {
        return new DurationField(timeZone(), Calendar.MINUTE);
    }

    public DurationField hours() {
        return new DurationField(timeZone(), Calendar.HOUR_OF_DAY);
    }

    public DurationField N() {
        return days();
    }

    public DurationField days() {
        return new DurationField(timeZone(), Calendar.DAY_OF_MONTH);
    }

    public DurationField weeks() {
        return new DurationField(timeZone(), Calendar.WEEK_OF_YEAR);
    }

    public DurationField months() {
        return new DurationField(timeZone(), Calendar.MONTH);
    }

    public DurationField years() {
        return new DurationField(timeZone(), Calendar.YEAR);
    }
}
