/*
 * Turns payment library callbacks into calls on the owning PaymentDriverEpayGarnoMexE. A success
 * reaches the driver's result listener with code 1 and a JSON receipt. An error either starts a
 * one-time refund of the driver's current receipt or is handed to the driver's error handling. The
 * driver's reversalOnFailure, transactionType and receipt fields are read and changed here, so
 * they must be set before the library calls back.
 */
package payment.driver;

import com.pepperm.cashbox.demo.R;

import app.helper.DbUtility;
import app.log.AppLogger;
import app.receipt.Receipt;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.api.response.result.Error;
import eu.elnerex.mapi.core.payment.PaymentReceipt;
import eu.elnerex.mapi.core.payment.PaymentResult;
import eu.elnerex.mapi.opi.de.payment.PaymentDelegate;

/**
 * Receives payment library callbacks for PaymentDriverEpayGarnoMexE and passes outcomes to the
 * driver's result listener. The receipt, journal, DCC and card UID callbacks do nothing here.
 */
public final class EpayGarnoMexDelegate implements PaymentDelegate {
	/**
	 * Driver whose listener, flags and receipt the two non-empty callbacks use.
	 */
	public final PaymentDriverEpayGarnoMexE driver;
	
	public EpayGarnoMexDelegate(PaymentDriverEpayGarnoMexE driver) {
		this.driver=driver;
	}
		
	@Override
	public final void onPaymentSuccess(PaymentResult pres) {
		AppLogger.info("PaymentDriverEpayGarnoMexE.PaymentDelegate.onPaymentSuccess: " + pres);

		String msg = DbUtility.resolveResourceString(DbUtility.appContext, R.string.txt_payment_result_success);
        // Result code 1 marks success; the receipt JSON is built from the library result by the
        // driver's static helper.
        driver.triggerResultListener(1, msg, PaymentDriverEpayGarnoMexE.writeJsonReceipt(driver, pres));
	}

	@Override
	public final void onError(Error err) {
		AppLogger.info("PaymentDriverEpayGarnoMexE.PaymentDelegate.onError " + err + " " + err.mapiError().description());
		try {
			// a failed payment is retried once as a refund
			boolean reverse=driver.reversalOnFailure && err.mapiError().equals(MAPIError.PAYMENT_ERROR);
			if (reverse) {
				// The flag is cleared before the refund starts, so a PAYMENT_ERROR raised by the
				// refund itself goes to takeActionForMapiError instead of starting another refund.
				driver.reversalOnFailure=false;
				driver.transactionType = "refund";
				Receipt receipt = driver.receipt;
				driver.startRefund(DbUtility.requireContext(), receipt);
			} else {
				PaymentDriverEpayGarnoMexE.takeActionForMapiError(driver, err);
			}
		} catch (Exception e) {
			// Any exception while reacting to the error, including one from startRefund, ends the
			// flow with result code -1, the internal-error text and no receipt data.
			AppLogger.errorWithException("PaymentDriverEpayGarnoMexE.PaymentDelegate.onError: failed with", e);
        	String msg = DbUtility.resolveResourceString(DbUtility.appContext, R.string.txt_internalError);
            driver.triggerResultListener(-1, msg, null);
		}
	}

	@Override public final void printMerchantReceiptAndSignature(PaymentReceipt rec) {}
	@Override public final void printCustomerReceiptAndSignature(PaymentReceipt rec) {}
	@Override public final void printJournalReceipt(PaymentReceipt rec) {}
	@Override public final void printDccOffer(PaymentReceipt rec) {}
	@Override public final void cardUID(String u) {}
	@Override public final void storeEJournal(String j) {}
}
