package app.receipt;

/**
 * Mutable holder; cashboxName starts empty and net and gross at zero, while the other fields start
 * null.
 */
public final class BookingRecord {
    public String text;
    public String cashboxId;
    public time.DateTime dateTime;
    public String cashboxName = "";
    public double net = 0;
    public double gross = 0;
}
