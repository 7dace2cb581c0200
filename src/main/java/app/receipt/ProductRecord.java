package app.receipt;

/**
 * Mutable holder; productName starts null and every number at 0.0.
 */
public final class ProductRecord {
    public double unitPrice;
    public String productName;
    public double quantity;
    public double discount;
    public double vatRate;
}
