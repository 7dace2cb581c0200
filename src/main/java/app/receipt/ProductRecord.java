package app.receipt;

/**
 * Mutable holder; text starts null and every number at 0.0.
 */
public final class ProductRecord {
    public double net;
    public String text;
    public double quantity;
    public double gross;
    public double vatRate;
    public long productId;
    public String quantityUnit;
}
