package app.receipt;

/**
 * Mutable holder; text stays null and both numbers zero until assigned.
 */
public final class TaxRecord {
    public String text;
    public double net;
    public double gross;
}
