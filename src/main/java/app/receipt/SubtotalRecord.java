/*
 * Mutable holder pairing a user name with net and gross sums.
 */
package app.receipt;

public final class SubtotalRecord {
    public String userName;
    public double net;
    public double gross;
}
