package app.time;

import java.util.Comparator;

import time.DateTime;

/**
 * Compares the calendar dates of two values, ignoring the time of day; the second value is seen in
 * the first one's zone. Null comes first.
 */
public final class DateTimeComparator implements Comparator<DateTime> {

    public static final DateTimeComparator INSTANCE = new DateTimeComparator();

    private DateTimeComparator() {
    }

    @Override
    public int compare(DateTime a, DateTime b) {
        if (a == null || b == null) {
            return a == b ? 0 : (a == null ? -1 : 1);
        }
        return a.toLocalDate().compareTo(b.withZone(a.zone).toLocalDate());
    }
}
