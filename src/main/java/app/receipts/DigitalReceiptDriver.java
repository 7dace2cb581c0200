package app.receipts;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.receipt.Receipt;

/**
 * Defines the interface that is used by the DigitalReceiptDriverManager to communicate with drivers.
 */
public interface DigitalReceiptDriver {

    /**
     * Reports the outcome of the driver check through the callback rather than a return value.
     */
    void performSelfTest(@NonNull ResultCallback statusCallback);

    /**
     * Attempts to push a receipt to a digital receipt provider.
     *
     * @param receipt the receipt to be pushed
     * @param statusCallback provides feedback about the outcome of the transmission
     */
    void pushReceipt(@NonNull Receipt receipt, boolean printOpen, @NonNull ResultCallback statusCallback);

    /**
     * Returns the URL under which the receipt is accessible.
     *
     * @param receipt the receipt for which the URL is requested
     * @return the receipt's URL
     */
    @Nullable
    String getReceiptUrl(@NonNull Receipt receipt);

    /**
     * Marks a pushed receipt as printed.
     *
     * @param receipt the printed receipt
     */
    void markPushedReceiptAsPrinted(Receipt receipt);

    /**
     * Marks a receipt as canceled.
     *
     * @param receipt the canceled receipt
     */
    void markReceiptAsCanceled(Receipt receipt);
}
