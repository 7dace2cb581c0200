package app.receipt;

/**
 * Mutable holder; the label starts null, value and tax at 0.0.
 */
public final class SubtotalRecord {
    public String subtotalLabel;
    public double subtotalValue;
    public double subtotalTax;
}
