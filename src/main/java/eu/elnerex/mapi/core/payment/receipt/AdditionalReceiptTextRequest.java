/*
 * Holds the extra text lines a payment asks the terminal to print, together with the target
 * device; the constructor keeps both as given and the accessors return them.
 */
package eu.elnerex.mapi.core.payment.receipt;

import java.util.List;

/**
 * Extra text lines a payment asks the terminal to print, and on which device.
 */
public class AdditionalReceiptTextRequest {
    private final List<String> text;
    private final ReceiptDeviceTarget receiptDeviceTarget;

    public AdditionalReceiptTextRequest(List<String> text, ReceiptDeviceTarget receiptDeviceTarget) {
        // No check or copy is made here, so a null list or target passes through to text() and
        // receiptDeviceTarget().
        this.text = text;
        this.receiptDeviceTarget = receiptDeviceTarget;
    }

    public List<String> text() {
        return text;
    }

    public ReceiptDeviceTarget receiptDeviceTarget() {
        return receiptDeviceTarget;
    }

    @Override
    public String toString() {
        // Built by string concatenation, so a null field prints as null rather than failing.
        return "AdditionalReceiptTextRequest(text=" + text + ", receiptDeviceTarget=" + receiptDeviceTarget + ")";
    }
}
