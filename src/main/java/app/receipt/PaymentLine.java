/*
 * Immutable receipt line holding an amount, a label and a status; the constructor's name argument
 * is stored as the label.
 */
package app.receipt;

import app.async.ReceiptStatus;
import config.ReceiptLine;

public final class PaymentLine implements ReceiptLine {

    public final double amount;

    public final String label;

    public final ReceiptStatus status;

    public PaymentLine(double amount, String name, ReceiptStatus status) {
        this.amount = amount;
        this.label = name;
        this.status = status;
    }
}
