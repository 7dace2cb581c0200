package app.time;

import time.Clock;
import time.DateTime;

/**
 * A time interval [start, end) that receipts and reports are filtered by. Both ends are kept as
 * instants in the zone of the start.
 */
public final class ReceiptFilter {

    public final long startMillis;
    public final long endMillis;
    public final Clock zone;

    public ReceiptFilter(DateTime start, DateTime end) {
        if (end.millis < start.millis) {
            throw new IllegalArgumentException("The end instant must be greater than or equal to the start");
        }
        this.startMillis = start.millis;
        this.endMillis = end.millis;
        this.zone = start.zone;
    }

    /** The instants as milliseconds, in the default zone. */
    public ReceiptFilter(long startMillis, long endMillis) {
        this(new DateTime(startMillis), new DateTime(endMillis));
    }

    public DateTime getStart() {
        return new DateTime(startMillis, zone);
    }

    public DateTime getEnd() {
        return new DateTime(endMillis, zone);
    }

    public DateTime a() {
        return getEnd();
    }

    public DateTime b() {
        return getStart();
    }

    public DateTime getFrom() {
        return getStart();
    }

    public DateTime getTo() {
        return getEnd();
    }
}
