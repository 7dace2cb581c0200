/*
 * Maps a receipt position to its taxPercentage field as a primitive double.
 */
package app.receipt;

import java.util.function.ToDoubleFunction;

public final class BookingAmountExtractor implements ToDoubleFunction<ReceiptPosition> {
    @Override
    public final double applyAsDouble(ReceiptPosition receiptPosition) {
        return receiptPosition.taxPercentage;
    }
}
