package datetime;

import time.DateTimeCalendar;

/**
 * The instant and calendar a local time is placed on (e.g. a pricing rule's start time on today).
 */
public final class DateTimeContext {

    public final long millis;
    public final DateTimeCalendar chronology;

    public DateTimeContext(long millis, DateTimeCalendar chronology) {
        this.millis = millis;
        this.chronology = chronology;
    }
}
