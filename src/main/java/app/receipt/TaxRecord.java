package app.receipt;

/**
 * Mutable holder; taxName stays null and both numbers zero until assigned.
 */
public final class TaxRecord {
    public String taxName;
    public double taxRate;
    public double taxAmount;
}
