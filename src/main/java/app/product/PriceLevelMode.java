/*
 * Lists the modes for manual price level selection, each pairing a stored integer value with the
 * string resource of its label; the values run from 0 to 3 in declaration order.
 */
package app.product;

import com.pepperm.cashbox.demo.R;

public enum PriceLevelMode
{
    PRICE_LEVEL_MANUAL_DISABLED(0, R.string.lbl_priceLevelMode_disabled),
    PRICE_LEVEL_MANUAL_NEXT_BOOKING_ONLY(1, R.string.lbl_priceLevelMode_nextBookingOnly),
    PRICE_LEVEL_MANUAL_THIS_RECEIPT_ONLY(2, R.string.lbl_priceLevelMode_nextReceiptOnly),
    PRICE_LEVEL_MANUAL_PERMANENT(3, R.string.lbl_priceLevelMode_permanent);

    public final int labelResId;
    public final int value;

    PriceLevelMode(int value, int labelResId)
    {
        this.labelResId = labelResId;
        this.value = value;
    }

    public final int getValue()
    {
        return value;
    }
}
