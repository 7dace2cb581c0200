package app.receipt;

/**
 * One price level line of the closing run printout: the level, its label, how many positions were
 * sold at it and their net and gross sums.
 */
public final class PriceLevelRecord {
    public long priceLevel;
    public String text;
    public long count;
    public double net;
    public double gross;
}
