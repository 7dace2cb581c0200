/*
 * Anything that reports a name as a string, as TransactionType does.
 */
package app.payment;

public interface Named {
    String getName();
}
