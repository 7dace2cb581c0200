package vb;

import time.DateTimeValue;

/**
 * A number of whole days between two instants; e holds the count.
 */
public final class j_2 {
    public final int e;

    public j_2(int days) {
        this.e = days;
    }

    /** The whole days from start to end (negative when end lies before start), by calendar date in start's zone. */
    public static j_2 d(DateTimeValue start, DateTimeValue end) {
        java.time.ZoneId zone = start.zone.toTimeZone().toZoneId();
        java.time.LocalDateTime from = java.time.Instant.ofEpochMilli(start.millis).atZone(zone).toLocalDateTime();
        java.time.LocalDateTime to = java.time.Instant.ofEpochMilli(end.millis).atZone(zone).toLocalDateTime();
        return new j_2((int) java.time.temporal.ChronoUnit.DAYS.between(from, to));
    }
}
