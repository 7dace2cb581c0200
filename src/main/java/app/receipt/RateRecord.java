package app.receipt;

/**
 * Plain mutable holder; text starts null and the numbers at 0.0 until set.
 */
public final class RateRecord {
    public String text;
   public double net;
   public double gross;
}
