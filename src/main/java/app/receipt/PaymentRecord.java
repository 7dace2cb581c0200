/*
 * Mutable holder of a product line's IDs, text, quantity, unit and net and gross amounts.
 */
package app.receipt;

public final class PaymentRecord {
    public long productId;
    public String receiptNumber;
    public String text;
    public double quantity;
    public String quantityUnit;
    public double net;
    public double gross;
}
