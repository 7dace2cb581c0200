package app.receipt;

/**
 * Mutable holder; note starts empty and debit and credit at zero, while the other fields start
 * null.
 */
public final class BookingRecord {
    public String title;
    public String subtitle;
    public time.DateTime currency;
    public String note = "";
    public double debit = 0;
    public double credit = 0;
}
