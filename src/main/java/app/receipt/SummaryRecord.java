/*
 * Mutable holder pairing a text label with a single amount.
 */
package app.receipt;

public final class SummaryRecord {
    public String text;
    public double amount;
}
