/*
 * Receipt with fixed amounts for the terminal function test. Its given amount and gross sum are
 * both 2.00 and its tip is zero, so PaymentTask runs one plain purchase of 2.00.
 */
package payment.driver;

import app.receipt.Receipt;
import time.DateTime;

public final class TestReceipt extends Receipt {

	public TestReceipt(long receiptId, int classType, String name, long receiptNumber, String accountId,
			long openedBy_UserId, DateTime openedOnDate, String uniqueId_UTC_DateTime_String) {
		super(receiptId, classType, name, receiptNumber, accountId, openedBy_UserId, openedOnDate, uniqueId_UTC_DateTime_String);
		
	}
	
	@Override
	public final double getAmountSumGross() {
		return 2.00;
	}

	@Override
	public final double getAmountGiven() {
		return 2.00;
	}

	// Probehalber Zahlung ohne Tip.
	@Override
	public final double getAmountTip() {
		return 0.00;
	}

}
