/*
 * Mutable holder for one tax rate with its net and tax totals.
 */
package app.handlers;

public final class TaxSummary {
    public double taxRate;
    public double netAmount;
    public double taxAmount;
}
