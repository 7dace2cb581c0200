/*
 * Plain mutable holder pairing a text with a net and a gross amount.
 */
package app.receipt;

public final class AmountEntry {

    public String text;

    public double net;

    public double gross;
}
