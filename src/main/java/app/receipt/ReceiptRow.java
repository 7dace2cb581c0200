package app.receipt;

/**
 * Plain holder for one receipt line. Nothing here keeps total equal to quantity times price.
 */
public final class ReceiptRow {

    public long id;

    public String name;

    public String unit;

    public double quantity;

    public String note;

    public double price;

    public double total;
}
