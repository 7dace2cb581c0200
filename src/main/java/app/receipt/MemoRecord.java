/*
 * Mutable tally of a payment method's count and amount, zero and empty at start.
 */
package app.receipt;

public final class MemoRecord {
    public String paymentMethod = "";
    public int count = 0;
    public double amount = 0;
}
