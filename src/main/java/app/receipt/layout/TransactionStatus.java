/*
 * Enumerates the five transaction status values as plain constants.
 */
package app.receipt.layout;

public enum TransactionStatus implements CommandDialog {
    PROCESSING, COMPLETED, DECLINED, CANCELLED, FAILED;
}
