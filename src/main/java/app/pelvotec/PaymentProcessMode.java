/*
 * Lists the two payment process modes. Each pairs the integer value used to identify it with the
 * string resource shown as its label.
 */
package app.pelvotec;

import com.pepperm.cashbox.demo.R;

public enum PaymentProcessMode
{
    PAYMENT_PROCESS_SIMPLIFIED(0, R.string.lbl_paymentProcessMode_cashRound),
    PAYMENT_PROCESS_EXTENDED(1, R.string.lbl_paymentProcessMode_tipInputFields);
    
    public final int labelResId;
    public final int value;
    
    PaymentProcessMode(int value, int labelResId)
    {
        this.value = value;
        this.labelResId = labelResId;
    }
    
    public final int getValue()
    {
        return this.value;
    }
}
