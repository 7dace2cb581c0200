package vb;

import period.PeriodFormatterInput;
import time.DateTimeValue;

/** A period of time in milliseconds, as the period formatters print it. */
public final class u_2 extends PeriodFormatterInput {

    public u_2(long millis) {
        super(millis);
    }

    /** The period from start to end (negative when end lies before start). */
    public u_2(DateTimeValue start, DateTimeValue end) {
        super(end.millis - start.millis);
    }

    @Override
    public String toString() {
        return "PT" + (millis / 1000.0) + "S";
    }
}
