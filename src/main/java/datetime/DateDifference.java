package datetime;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;

import time.DateTime;

/**
 * The whole days between two dates or instants.
 */
public final class DateDifference {

    public final int days;

    public DateDifference(int days) {
        this.days = days;
    }

    /** Whole days from start to end (negative when end is earlier), counted in start's zone. */
    public static DateDifference between(DateTime start, DateTime end) {
        long startDay = start.toLocalDate().toEpochDay();
        long endDay = end.withZone(start.zone).toLocalDate().toEpochDay();
        long days = endDay - startDay;
        // A day counts only once its time of day is reached.
        long startTime = start.millis - start.atStartOfDay().millis;
        long endTime = end.millis - end.withZone(start.zone).atStartOfDay().millis;
        if (days > 0 && endTime < startTime) {
            days--;
        } else if (days < 0 && endTime > startTime) {
            days++;
        }
        return new DateDifference((int) days);
    }

    public static DateDifference between(LocalDate start, LocalDate end) {
        return new DateDifference((int) ChronoUnit.DAYS.between(start, end));
    }
}
