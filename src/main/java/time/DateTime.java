/*
 * An instant in a time zone whose calendar fields are read by building a fresh Calendar in that
 * zone from the inherited millis on every call. Each change returns a new DateTime, mostly by
 * adjusting that Calendar and passing it through withCalendar, which keeps the zone. Many one- and
 * two-letter methods only forward to named ones. Property reads one Calendar field from the
 * enclosing value whenever it is asked. equals needs the same instant and zone id, while the
 * inherited compareTo and isEqual look at the instant alone.
 */
package time;

import java.util.Calendar;
import java.util.Date;

import dateformat.DateFormatter;

/**
 * An instant (milliseconds since 1970-01-01T00:00Z) seen in a time zone. Immutable: every change
 * gives a new value. The calendar fields (year, month, day, ...) are those of the zone.
 */
public final class DateTime extends DateTimeValue {


    /** Now, in the default zone. */
    public DateTime() {
        this(System.currentTimeMillis(), Clock.getDefault());
    }

    public DateTime(long millis) {
        this(millis, Clock.getDefault());
    }

    /** Now, in the given zone. */
    public DateTime(Clock zone) {
        this(System.currentTimeMillis(), zone);
    }

    public DateTime(long millis, Clock zone) {
        super(millis, zone);
    }

    /** The instant millis plus offsetMillis, in the given zone. */
    public DateTime(long millis, Clock zone, int offsetMillis) {
        // The int offset widens to long before the sum, e.g. millis 1000 and offsetMillis -500
        // give the instant 500.
        this(millis + offsetMillis, zone);
    }

    public DateTime(Date date) {
        this(date.getTime(), Clock.getDefault());
    }

    /** The first of January of the year, 00:00, in the given zone. */
    public DateTime(int year, Clock zone) {
        this(startOf(year, 1, 0, zone), zone);
    }

    /** The first day of the month (1..12) at the given hour, in the default zone. */
    public DateTime(int year, int month, int hourOfDay) {
        this(startOf(year, month, hourOfDay, Clock.getDefault()), Clock.getDefault());
    }

    /**
     * clear() drops the current time, so minutes, seconds and milliseconds come out zero; month -
     * 1 converts to Calendar's 0-based months, e.g. (2024, 3, 6) gives 1 March 2024 06:00:00.000
     * in the zone.
     */
    private static long startOf(int year, int month, int hourOfDay, Clock zone) {
        Calendar c = Calendar.getInstance(zone.toTimeZone());
        c.clear();
        c.set(year, month - 1, 1, hourOfDay, 0, 0);
        return c.getTimeInMillis();
    }

    /**
     * A new Calendar per call keeps every getter tied to this value's millis with no state shared
     * between calls or threads.
     */
    private Calendar calendar() {
        Calendar c = Calendar.getInstance(zone.toTimeZone());
        c.setTimeInMillis(millis);
        return c;
    }

    private DateTime withCalendar(Calendar c) {
        return new DateTime(c.getTimeInMillis(), zone);
    }

    public DateTime A(long newMillis) {
        return withMillis(newMillis);
    }

    public int getYear() {
        return calendar().get(Calendar.YEAR);
    }

    /** 1..12 */
    public int getMonthOfYear() {
        // Calendar.MONTH counts from 0, so January 0 becomes 1.
        return calendar().get(Calendar.MONTH) + 1;
    }

    public int getMonth() {
        return getMonthOfYear();
    }

    public int getDayOfMonth() {
        return calendar().get(Calendar.DAY_OF_MONTH);
    }

    public int k() {
        return getDayOfMonth();
    }

    public int n() {
        return getYear();
    }

    public int l() {
        return getMonthOfYear();
    }

    /** ISO week of the year (weeks start on Monday, the first week holds 4 January). */
    public int getWeek() {
        Calendar c = calendar();
        // Both settings must be made before get, otherwise the locale's week rules apply; with
        // them, Friday 1 January 2021 falls in week 53 because that week has only three days in
        // 2021.
        c.setFirstDayOfWeek(Calendar.MONDAY);
        c.setMinimalDaysInFirstWeek(4);
        return c.get(Calendar.WEEK_OF_YEAR);
    }

    /**
     * get() on this Property returns Calendar's 0-based month, unlike getMonthOfYear.
     */
    public Property monthOfYear() {
        return new Property(Calendar.MONTH);
    }

    public DateTime x(Clock newZone) {
        return withZone(newZone);
    }

    public DateTime C(Clock newZone) {
        return withZone(newZone);
    }

    public Clock d() {
        return zone;
    }

    public int m() {
        return getDayOfMonth();
    }

    public Property p() {
        return new Property(Calendar.DAY_OF_WEEK);
    }

    public DateTime w(int seconds) {
        // Multiplying by 1000L does the arithmetic in long, so large second counts do not overflow
        // int.
        return plusMillis(seconds * 1000L);
    }

    public DateTime u(int minutes) {
        return plusMinutes(minutes);
    }

    public boolean e(DateTimeValue other) {
        return isAfter(other);
    }

    public boolean g(DateTimeValue other) {
        return isEqual(other);
    }

    /** The day of the week, e.g. for its short name. */
    public Property getDate() {
        return new Property(Calendar.DAY_OF_WEEK);
    }

    public java.time.LocalDate toLocalDate() {
        return java.time.LocalDate.of(getYear(), getMonthOfYear(), getDayOfMonth());
    }

    public int getHourOfDay() {
        return calendar().get(Calendar.HOUR_OF_DAY);
    }

    public int getMinuteOfHour() {
        return calendar().get(Calendar.MINUTE);
    }

    public int getSecondOfMinute() {
        return calendar().get(Calendar.SECOND);
    }

    public DateTime plusMillis(long amount) {
        return new DateTime(millis + amount, zone);
    }

    public DateTime minusMillis(long amount) {
        return new DateTime(millis - amount, zone);
    }

    /** Moved by sign times duration milliseconds. */
    public DateTime plusDuration(int sign, long duration) {
        // sign times duration is a long product, e.g. sign -1 and 3600000 give one hour earlier.
        return new DateTime(millis + sign * duration, zone);
    }

    public DateTime plusMinutes(int minutes) {
        // Adds elapsed milliseconds, e.g. 90 minutes is 5,400,000 ms.
        return new DateTime(millis + minutes * 60000L, zone);
    }

    /** Minutes later (earlier for a negative amount). */
    public DateTime plus(int minutes) {
        return plusMinutes(minutes);
    }

    public DateTime minusHours(int hours) {
        Calendar c = calendar();
        c.add(Calendar.HOUR_OF_DAY, -hours);
        return withCalendar(c);
    }

    public DateTime r(int hours) {
        return minusHours(hours);
    }

    public DateTime plusMonths(int months) {
        Calendar c = calendar();
        // Calendar.add keeps the day within the target month, so 31 January plus one month gives
        // the last day of February.
        c.add(Calendar.MONTH, months);
        return withCalendar(c);
    }

    /** 00:00 of the same day. */
    public DateTime atStartOfDay() {
        // All four time fields are cleared; leaving MILLISECOND would keep a sub-second remainder.
        Calendar c = calendar();
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return withCalendar(c);
    }

    public DateTime B() {
        return atStartOfDay();
    }

    /**
     * Cut down to a unit: 0 whole seconds, 1 whole minutes, 2 the start of the day.
     */
    public DateTime withField(int unit) {
        // Any unit of 2 or more gives the start of the day; every other value clears at least the
        // milliseconds, e.g. 13:45:27.512 becomes 13:45:27.000 for 0 and 13:45:00.000 for 1.
        if (unit >= 2) {
            return atStartOfDay();
        }
        Calendar c = calendar();
        c.set(Calendar.MILLISECOND, 0);
        if (unit == 1) {
            c.set(Calendar.SECOND, 0);
        }
        return withCalendar(c);
    }

    public DateTime t(int days) {
        return plusDays(days);
    }

    public DateTime q(int days) {
        return minusDays(days);
    }


    @Override
    public DateTime withZone(Clock newZone) {
        // The instant is kept and only the fields change, e.g. 12:00 UTC seen in a zone at +02:00
        // reads 14:00.
        return new DateTime(millis, newZone);
    }

    public DateTime withClock(Clock newZone) {
        return withZone(newZone);
    }

    public DateTime toZone(Clock newZone) {
        return withZone(newZone);
    }

    @Override
    public String format(DateFormatter formatter) {
        return formatter.format(this);
    }

    public String formatWith(DateFormatter formatter) {
        return formatter.format(this);
    }

    public String toString(DateFormatter formatter) {
        return formatter.format(this);
    }

    public String j(DateFormatter formatter) {
        return formatter.format(this);
    }

    public int compareWith(DateTime other) {
        return compareTo(other);
    }

    public int a(DateTime other) {
        return compareTo(other);
    }

    public Date toDate() {
        return new Date(millis);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // Only DateTime instances can be equal; the zones must also match by resolved id, so the
        // default zone and its explicit id count as the same.
        if (!(o instanceof DateTime)) {
            return false;
        }
        DateTime other = (DateTime) o;
        return millis == other.millis && zone.equals(other.zone);
    }

    @Override
    public int hashCode() {
        // Combines the same two parts that equals compares, so equal values hash alike.
        return Long.hashCode(millis) * 31 + zone.hashCode();
    }

    /** ISO 8601 with the zone's offset, e.g. 2024-05-01T13:45:00.000+02:00. */
    @Override
    public String toString() {
        Calendar c = calendar();
        // Standard plus daylight offset in minutes, e.g. 3600000 + 3600000 ms gives 120, printed
        // +02:00.
        int offset = (c.get(Calendar.ZONE_OFFSET) + c.get(Calendar.DST_OFFSET)) / 60000;
        char sign = offset < 0 ? '-' : '+';
        // The sign is taken first so both the hour and minute parts print unsigned, e.g. -210
        // prints -03:30.
        offset = Math.abs(offset);
        // Locale.ROOT keeps ASCII digits whatever the default locale is.
        return String.format(java.util.Locale.ROOT, "%04d-%02d-%02dT%02d:%02d:%02d.%03d%c%02d:%02d",
                c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH),
                c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND),
                c.get(Calendar.MILLISECOND), sign, offset / 60, offset % 60);
    }

    /** One calendar field of this value, as text. */
    public final class Property {

        private final int calendarField;

        Property(int calendarField) {
            this.calendarField = calendarField;
        }

        /**
         * The enclosing value's calendar is read at call time; DAY_OF_WEEK comes back in Calendar
         * numbering, 1 Sunday to 7 Saturday.
         */
        public int get() {
            return calendar().get(calendarField);
        }

        public String getAsText(java.util.Locale locale) {
            // Calendar returns null for fields that have no names, such as YEAR.
            return calendar().getDisplayName(calendarField, Calendar.LONG, locale);
        }

        public String getAsShortText(java.util.Locale locale) {
            return calendar().getDisplayName(calendarField, Calendar.SHORT, locale);
        }

        public String format(java.util.Locale locale) {
            return getAsShortText(locale);
        }

        public String b(java.util.Locale locale) {
            return getAsShortText(locale);
        }
    }
}
