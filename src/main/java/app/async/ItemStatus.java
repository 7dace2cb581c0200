/*
 * Maps stored integer codes to item statuses with label resources. fromCode returns ACTIVE for any
 * unknown code, so an unexpected value reads as active. toString yields the code, so string
 * concatenation gives the number rather than the constant name.
 */
package app.async;

import com.pepperm.cashbox.demo.R;

import app.helper.DbUtility;

public enum ItemStatus {
    ACTIVE(0, R.string.lbl_status_active),
    INACTIVE(1, R.string.lbl_status_inactive),
    INVISIBLE(2, R.string.lbl_status_hidden),
    DELETED(3, R.string.lbl_status_deleted);

    public final int code;
    public final int labelResId;


    ItemStatus(int code, int labelResId) {
        this.code = code;
        this.labelResId = labelResId;
    }

    public static ItemStatus fromCode(int code) {
        for (ItemStatus status : ItemStatus.values())
            if (status.code == code) {
                return status;
            }
        return ACTIVE; // fallback
    }

    public final String getLabel() {
        return DbUtility.resolveResourceString(DbUtility.resources, labelResId);
    }

    @Override
    public String toString() {
        return Integer.toString(code);
    }

}
