package app.receipt;

/**
 * Plain mutable holder; label starts null and the numbers at 0.0 until set.
 */
public final class RateRecord {
    public String label;
   public double rate;
   public double amount;
}
