package app.group;

import com.pepperm.cashbox.demo.R;

/**
 * One step of a permission. A group's stored value is the code of the highest step granted, and a
 * check passes when the stored value is at least the code of the step asked for, so the steps of one
 * permission are listed in ascending code order.
 */
public enum PermissionAction {
    NOT_ALLOWED(0, R.string.lbl_notAllowed),
    READ(10, R.string.lbl_permAction_read),
    ENUMERATE(11, R.string.lbl_permAction_enumerate),
    TODAY(12, R.string.lbl_today),
    SEARCH_AND_SCAN(13, R.string.lbl_permAction_searchAndScan),
    READ_ONLY_TIP(14, R.string.lbl_permAction_readOnlyTip),
    REDEEM(15, R.string.lbl_permAction_redeem),
    UPVALUE(17, R.string.lbl_upvalues),
    CREATE(20, R.string.lbl_create),
    CHANGE(30, R.string.lbl_permAction_change),
    RECEIPT_CANCEL(35, R.string.lbl_permAction_receiptCancel),
    RECEIPT_CASH_ROUND_UP(36, R.string.lbl_receiptCashRoundPermissionRoundUp),
    RECEIPT_CASH_ROUND_DOWN(37, R.string.lbl_receiptCashRoundPermissionRoundDown),
    DELETE(40, R.string.lbl_delete),
    ALLOWED(100, R.string.lbl_permAction_allowed),
    ALL(100, R.string.lbl_all);

    /**
     * Steps that a value of 100 or more already covers: the value text leaves them out.
     */
    public static final PermissionAction[] SUMMARY_EXCLUDED = {TODAY, READ_ONLY_TIP};

    public final int code;
    public final int labelResId;

    PermissionAction(int code, int labelResId) {
        this.code = code;
        this.labelResId = labelResId;
    }
}
