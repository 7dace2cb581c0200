package app.receipt;

/**
 * Plain holder for one receipt line. Nothing here keeps gross in step with quantity and net.
 */
public final class ReceiptRow {

    public long productId;

    public String text;

    public String quantityUnit;

    public double quantity;

    public String receiptNumber;

    public double net;

    public double gross;
}
