/*
 * Mutable holder of one receipt's ID, text, type, amount, tax and total fields.
 */
package app.receipt;

public final class ReceiptRecord {
    public long receiptId;
    public String receiptText;
    public double receiptAmount;
    public String receiptType;
    public double receiptTax;
    public double receiptTotal;
}
