package app.receipt;

/**
 * Mutable holder; net and gross default to 0.0 and hour to null.
 */
public final class SlotRecord {
    public double net;
    public double gross;
    public String hour;
}
