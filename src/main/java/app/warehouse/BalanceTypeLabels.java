package app.warehouse;

import com.pepperm.cashbox.demo.R;

/**
 * The label of a balance type, as the change protocol names it: warehouses (type 1), coupons
 * (type 2) and credits (type 3).
 */
public final class BalanceTypeLabels {

    private BalanceTypeLabels() {
    }

    public static int getLabelRes(int type) {
        switch (type) {
            case 1:
                return R.string.lbl_warehouse;
            case 2:
                return R.string.lbl_coupon;
            case 3:
                return R.string.lbl_credit;
            default:
                return R.string.lbl_fieldNameValue;
        }
    }
}
