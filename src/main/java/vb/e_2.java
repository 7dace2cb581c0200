package vb;

import datetime.DateTimeFieldType;

/** The date and time field types that formatter builders append. */
public final class e_2 {

    /** The fraction of the second, printed as decimal digits after the seconds. */
    public static final DateTimeFieldType P = new DateTimeFieldType("fractionOfSecond");

    private e_2() {
    }
}
