/*
 * A Receipt whose getAmountGiven always returns 2.0, built by PaymentMethodClickListener for a
 * payment driver's function test.
 */
package app.settings4;

import app.receipt.Receipt;
import time.DateTime;

public final class FunctionTestPaymentMethod extends Receipt {
    @Override // app.receipt.Receipt
    public final double getAmountGiven() {
        return 2.0d;
    }

    public FunctionTestPaymentMethod(long j, int i, String str, long j2, String str2, long j3, DateTime dateTime, String str3) {
        super(j, i, str, j2, str2, j3, dateTime, str3);
    }
}
