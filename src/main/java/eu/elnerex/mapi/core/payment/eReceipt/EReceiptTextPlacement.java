package eu.elnerex.mapi.core.payment.eReceipt;

/**
 * Where on the e-receipt an additional text goes; value is the OPI processing step.
 */
public final class EReceiptTextPlacement {

    public final String value;

    public EReceiptTextPlacement(String value) {
        this.value = value;
    }
}
