/*
 * Holds extra e-receipt text lines together with the placement that says where they go; the
 * constructor stores both as given and the accessors hand them back unchanged.
 */
package eu.elnerex.mapi.core.payment.eReceipt;

import java.util.List;

/**
 * Additional lines of text for the e-receipt, and where they go.
 */
public class EReceiptAdditionalTextRequest {

    private final List<String> text;
    private final EReceiptTextPlacement eReceiptTextPlacement;

    public EReceiptAdditionalTextRequest(List<String> text, EReceiptTextPlacement eReceiptTextPlacement) {
        // Only the list reference is kept, so a null list or later changes the caller makes to it
        // show up in text().
        this.text = text;
        this.eReceiptTextPlacement = eReceiptTextPlacement;
    }

    public List<String> text() {
        return text;
    }

    public EReceiptTextPlacement eReceiptTextPlacement() {
        return eReceiptTextPlacement;
    }
}
