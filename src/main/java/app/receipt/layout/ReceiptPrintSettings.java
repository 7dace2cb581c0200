package app.receipt.layout;

/**
 * The print settings a payment service returns with a transaction; the app only carries them
 * along with the transaction.
 */
public interface ReceiptPrintSettings {
}
