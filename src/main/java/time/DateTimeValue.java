package time;

import dateformat.DateFormatter;

/**
 * An instant in milliseconds since 1970-01-01T00:00Z, seen in a zone; DateTime is the one kind.
 * Values compare by their instant.
 */
public abstract class DateTimeValue implements Comparable<DateTimeValue> {

    public final long millis;
    public final Clock zone;
    /** The calendar of the zone; i is the same, e and timeInMillis the instant. */
    public final DateTimeCalendar chronology;
    public final DateTimeCalendar i;
    public final long e;
    public final long timeInMillis;

    protected DateTimeValue(long millis, Clock zone) {
        this.millis = millis;
        this.zone = zone;
        this.chronology = new DateTimeCalendar(zone);
        this.i = chronology;
        this.e = millis;
        this.timeInMillis = millis;
    }

    /** Another instant in the same zone. */
    public DateTime withMillis(long newMillis) {
        return new DateTime(newMillis, zone);
    }

    public long getMillis() {
        return millis;
    }

    public Clock getZone() {
        return zone;
    }

    /** The same local time days later (earlier for a negative number). */
    public DateTime plusDays(int days) {
        return new DateTime(chronology.days().add(days, millis), zone);
    }

    public DateTime minusDays(int days) {
        return plusDays(-days);
    }

    public boolean isBefore(DateTimeValue other) {
        return millis < other.millis;
    }

    public boolean isAfter(DateTimeValue other) {
        return millis > other.millis;
    }

    public boolean isEqual(DateTimeValue other) {
        return millis == other.millis;
    }

    public boolean isBeforeNow() {
        return millis < System.currentTimeMillis();
    }

    public boolean isAfterNow() {
        return millis > System.currentTimeMillis();
    }

    public String format(DateFormatter formatter) {
        return formatter.format(new DateTime(millis, zone));
    }

    public DateTime toDateTime() {
        return new DateTime(millis, zone);
    }

    /** The same instant in the given zone. */
    public DateTime withZone(Clock newZone) {
        return new DateTime(millis, newZone);
    }

    /** The same instant in the given zone. */
    public DateTimeValue toDateTimeValue(Clock newZone) {
        return new DateTime(millis, newZone);
    }

    @Override
    public int compareTo(DateTimeValue other) {
        return Long.compare(millis, other.millis);
    }
}
