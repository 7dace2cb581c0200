package app.receipt;

/**
 * Mutable holder whose text starts empty rather than null, with numbers at zero.
 */
public final class MemoRecord {
    public String memoText = "";
    public int memoCount = 0;
    public double memoValue = 0;
}
