package eu.elnerex.mapi.core.payment.receipt;

/**
 * This enumeration is used to retrieve the Receipt data for a
 * specific device.
 */
public enum ReceiptDeviceTarget {
    /**
     * PRINTER is the only target. Its description is a label and is not used for lookup in this
     * enum.
     */
    PRINTER("Printer");

    private String description;

    ReceiptDeviceTarget(String description) {
        this.description = description;
    }

    public String description() {
        return description;
    }
}
