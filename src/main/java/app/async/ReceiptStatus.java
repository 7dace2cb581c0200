/*
 * Maps stored integer codes to receipt statuses with label resources. Codes 0 and 1 are unused, so
 * fromCode maps them, like any unknown value, to UNKNOWN with code -1. toString returns the code,
 * so concatenation writes the number rather than the name.
 */
package app.async;

import com.pepperm.cashbox.demo.R;

public enum ReceiptStatus {
    UNKNOWN(-1, R.string.lbl_emptyDummyString),
    OPEN(2, R.string.lbl_receiptStatusOpen),
    PAYED_READONLY(3, R.string.lbl_receiptStatusPayed),
    CANCELED(4, R.string.lbl_receiptStatusCanceled),
    DELETED(5, R.string.lbl_status_deleted);

    public final int code;
    public final int labelResId;

    ReceiptStatus(int code, int labelResId) {
        this.code = code;
        this.labelResId = labelResId;
    }

    public int getCode() {
        return code;
    }

    public static ReceiptStatus fromCode(int code) {
        for (ReceiptStatus status : ReceiptStatus.values())
            if (status.code == code) {
                return status;
            }
        return UNKNOWN; // fallback
    }

    @Override
    public String toString() {
        return Integer.toString(code);
    }

}
