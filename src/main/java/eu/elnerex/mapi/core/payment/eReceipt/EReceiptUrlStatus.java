package eu.elnerex.mapi.core.payment.eReceipt;

/**
 * The terminal's result for the e-receipt URL (OPI attribute UrlResult).
 */
public enum EReceiptUrlStatus {
    FAILURE("0"),
    SUCCESS("1"),
    UNKNOWN("");

    public final String value;

    EReceiptUrlStatus(String value) {
        this.value = value;
    }

    /** The status with the given UrlResult value; UNKNOWN for any other value. */
    public static EReceiptUrlStatus findByValue(String value) {
        for (EReceiptUrlStatus status : values()) {
            if (status.value.equals(value)) {
                return status;
            }
        }
        return UNKNOWN;
    }
}
