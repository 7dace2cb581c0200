/*
 * Runs one card transaction in the background for a receipt. It asks the driver to build a
 * TecsClient from the configuration, then chooses a purchase with tip, a purchase without tip or a
 * refund from the receipt's amounts. Progress is published as PaymentState values, and most
 * outcomes are posted to the main looper as an ExecutionResult inside a ResultDispatcher, with a
 * separate code per path. On success, the receipt's given amount and tip are overwritten with the
 * terminal's values before the result is posted.
 */
package payment.driver;

import android.os.Handler;
import android.os.Looper;

import analytics.Sounds;
import app.async.BaseAsyncTask;
import app.files2.Utility;
import app.handlers.BackgroundTask;
import app.helper.DbUtility;
import app.log.AppLogger;
import app.receipt.Receipt;

import com.pepperm.cashbox.demo.R;

import payment.tecs.TecsResponse;
import payment.terminal.TransactionException;
import payment.terminal.TransactionType;

public final class PaymentTask extends BaseAsyncTask {
	
	/**
	 * Holds the driver, receipt and configuration for the single run in doInBackground.
	 */
	public PaymentTask(final HobexPaymentDriver hobexPaymentDriver, Receipt paramReceipt, String configuration) {
		this.driver = hobexPaymentDriver;
		this.receipt = paramReceipt;
		this.configuration = configuration;
	}
	
	public final HobexPaymentDriver driver;
	public final Receipt receipt;
	public final String configuration;

	/**
	 * Return values differ by path: 0L after a missing client or a zero amount, null otherwise.
	 */
	@Override
	public final Object doInBackground() {
		
		// --------- local vars ---------

		final ExecutionResult executionResult = new ExecutionResult();

		try {

			// --------- create payment ---------
			publishProgress(PaymentState.CREATING_CLIENT);
			
			AppLogger.warnTagged("Speedy", "PaymentDriverHobex.doInBackground: pre getHobexClient");
			// Success shows up as a non-null driver.tecsClient; on failure the client stays null.
			HobexPaymentDriver.getHobexClient(driver, this.configuration, executionResult);
			AppLogger.warnTagged("Speedy", "PaymentDriverHobex.doInBackground: post getHobexClient");

			// This failure goes straight to the listener from the background thread, not through
			// the main-looper handler used on other paths. It carries whatever getHobexClient
			// wrote into executionResult.
			if (driver.tecsClient == null)	{
				AppLogger.warnTagged("Speedy", "PaymentDriverHobex.doInBackground: hobexClient is null");
					((ResultCallback) driver.listener).deliverResult(executionResult);
					return 0L;
				}

			try {
				
				// --------- start payment ---------
				
				if (Utility.roundTo(receipt.getAmountGiven(), 2) ==  0) {
					
					// Amounts that round to 0.00, such as 0.004, succeed at once with a sound and
					// no call to the terminal.
					AppLogger.warnTagged("Speedy", "PaymentDriverHobex.doInBackground: detected 0 receipt, finish transaction without call to hobex.");
					
					Sounds.soundPlayer.play();
					
					executionResult.resultCode = 1; // 1 = success!
					executionResult.resultMessage = DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_result_success);
					
					// The listener is null-checked on this path but not on the missing-client path
					// above.
					if (driver.listener != null) ((ResultCallback) driver.listener).deliverResult(executionResult);
					return 0L;
				}

				publishProgress(PaymentState.EXECUTING_PAYMENT);

				// Non-negative amounts are purchases and negative ones are refunds; a zero amount
				// never reaches this point.
				if (!(receipt.getAmountGiven() < 0)) {
					
					// Hier haben wir zwei Möglichkeiten: Purchase mit oder ohne Tip
					if (receipt.getAmountTip() > 0) {
												
						AppLogger.warnTagged("Speedy", "PaymentDriverHobex.doInBackground: pre TecsClient.purchase with tip from speedy.");
						
						// The reference sent to the terminal is the localized receipt label, a
						// space and the receipt number.
						String referenceNumber = DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_receipt) + " " + receipt.getReceiptNumber();
					
						// With a tip, the gross sum and the tip are sent as separate amounts, and
						// the transaction id comes from the client itself.
						TecsResponse transactResult = this.driver.tecsClient.purchase(this.driver.tecsClient.generateTransactionId(), this.driver.tecsClient.currency, receipt.getAmountSumGross(), receipt.getAmountTip(), referenceNumber);
					
						AppLogger.warnTagged("Speedy", "PaymentDriverHobex.doInBackground: post TecsClient.purchase with tip from speedy.");

						if (!transactResult.success)
						{
							AppLogger.wtfTagged("Speedy", "PaymentDriverHobex.execute response isOK = false. Response code and message:" + transactResult.responseCode + ", " + transactResult.responseMessage  );

							executionResult.resultCode = -1;
							// A declined transaction still stores the response as resultData,
							// posts code 0 and returns before any receipt amount changes.
							executionResult.resultMessage = DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_result_aborted) + "! " + transactResult.responseCode  + " " + transactResult.responseMessage ;
							
							executionResult.resultData = HobexPaymentDriver.writeJsonReceipt(driver, transactResult);
							
							new Handler(Looper.getMainLooper()).post(new ResultDispatcher(this, executionResult, 0));

							return null;
							}
						else {
							AppLogger.warnTagged("Speedy", "PaymentDriverHobex.execute response isOK = true. Response code and message:" + transactResult.responseCode + ", " + transactResult.responseMessage  );
							
							executionResult.resultCode = 1; // 1 = success!
							executionResult.resultMessage = DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_result_success);
							executionResult.resultData = HobexPaymentDriver.writeJsonReceipt(driver, transactResult);
							
							// A REFUND response is stored as a negative amount, so 15.00 becomes
							// -15.00. Otherwise the terminal's amount replaces the given amount,
							// and a positive returned tip replaces the receipt's tip.
							if (transactResult.transactionType == TransactionType.REFUND)
								// Achtung: die Refunds müssen negativ sein!
								receipt.setAmountGiven(transactResult.getAmount() * -1.0);
							else {
							// Die Originalwerte werden durch die Zahlung überschrieben!
								receipt.setAmountGiven(transactResult.getAmount());
							// TO DO: Prüfen, ob diese Werte auf zwei Nachkommastellen genau sind:
								if (transactResult.getTip() > 0 )
									receipt.setAmountTip(transactResult.getTip()); 
							}
							// The receipt is updated before the success result is posted, so the
							// dispatcher sees the terminal's amounts.
							new Handler(Looper.getMainLooper()).post(new ResultDispatcher(this, executionResult, 1));
							}
						}				
					
					else	
					// Die Payment Transaktion ohne Trinkgeld:
					{
						AppLogger.warnTagged("Speedy", "PaymentDriverHobex.doInBackground: pre TecsClient.purchase without tip from speedy.");
						
						String referenceNumber = DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_receipt) + " " + receipt.getReceiptNumber();
						
						// Without a tip, the given amount is sent and the tip is fixed at 0.0.
						TecsResponse transactResult = this.driver.tecsClient.purchase(this.driver.tecsClient.generateTransactionId(), this.driver.tecsClient.currency, receipt.getAmountGiven(), 0.0, referenceNumber);
						
						AppLogger.warnTagged("Speedy", "PaymentDriverHobex.doInBackground: post TecsClient.purchase without tip from speedy.");
						
						if (!transactResult.success)
						{
							AppLogger.wtfTagged("Speedy", "PaymentDriverHobex.execute response isOK = false. Response code and message:" + transactResult.responseCode + ", " + transactResult.responseMessage  );

							executionResult.resultCode = -1;
							executionResult.resultMessage = DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_result_aborted) + "! " + transactResult.responseCode  + " " + transactResult.responseMessage ;
							
							executionResult.resultData = HobexPaymentDriver.writeJsonReceipt(driver, transactResult);
							
							new Handler(Looper.getMainLooper()).post(new ResultDispatcher(this, executionResult, 0));

							return null;
							}
						else {
							AppLogger.warnTagged("Speedy", "PaymentDriverHobex.execute response isOK = true. Response code and message:" + transactResult.responseCode + ", " + transactResult.responseMessage  );
							
							executionResult.resultCode = 1; // 1 = success!
							executionResult.resultMessage = DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_result_success);
							executionResult.resultData = HobexPaymentDriver.writeJsonReceipt(driver, transactResult);
							
							if (transactResult.transactionType == TransactionType.REFUND)
								// Achtung: die Refunds müssen negativ sein!
								receipt.setAmountGiven(transactResult.getAmount() * -1.0);
							else {
							// Die Originalwerte werden durch die Zahlung überschrieben!
								receipt.setAmountGiven(transactResult.getAmount());
							// TO DO: Prüfen, ob diese Werte auf zwei Nachkommastellen genau sind:
								if (transactResult.getTip() > 0 )
									receipt.setAmountTip(transactResult.getTip()); 
							}
							new Handler(Looper.getMainLooper()).post(new ResultDispatcher(this, executionResult, 1));
							}

						}
				}
					else
					{
						final String refNo = new StringBuilder().append(DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_receipt)).append(" ").append(receipt.getReceiptNumber()).toString();
						AppLogger.warnTagged("Speedy", "PaymentDriverHobex.doInBackground: pre TecsClient.refund.");
						// A negative given amount is sent as a positive refund: -15.00 is refunded
						// as 15.00, with no tip.
						TecsResponse transactResult = this.driver.tecsClient.refund(refNo, receipt.getAmountGiven() * -1.0);
						AppLogger.warnTagged("Speedy", "PaymentDriverHobex.doInBackground: post TecsClient.refund.");
						if (!transactResult.success)
						{
							AppLogger.wtfTagged("Speedy", "PaymentDriverHobex.execute response isOK = false. Response code and message:" + transactResult.responseCode + ", " + transactResult.responseMessage  );

							executionResult.resultCode = -1;
							executionResult.resultMessage = DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_result_aborted) + "! " + transactResult.responseCode  + " " + transactResult.responseMessage ;
							
							executionResult.resultData = HobexPaymentDriver.writeJsonReceipt(driver, transactResult);
							
							new Handler(Looper.getMainLooper()).post(new ResultDispatcher(this, executionResult, 0));

							return null;
							}
						else {
							AppLogger.warnTagged("Speedy", "PaymentDriverHobex.execute response isOK = true. Response code and message:" + transactResult.responseCode + ", " + transactResult.responseMessage  );
							
							executionResult.resultCode = 1; // 1 = success!
							executionResult.resultMessage = DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_result_success);
							executionResult.resultData = HobexPaymentDriver.writeJsonReceipt(driver, transactResult);
							
							// A REFUND response makes the amount negative again, so the receipt
							// keeps its sign.
							if (transactResult.transactionType == TransactionType.REFUND)
								// Achtung: die Refunds müssen negativ sein!
								receipt.setAmountGiven(transactResult.getAmount() * -1.0);
							else {
							// Die Originalwerte werden durch die Zahlung überschrieben!
								receipt.setAmountGiven(transactResult.getAmount());
							// TO DO: Prüfen, ob diese Werte auf zwei Nachkommastellen genau sind:
								if (transactResult.getTip() > 0 )
									receipt.setAmountTip(transactResult.getTip()); 
							}
							new Handler(Looper.getMainLooper()).post(new ResultDispatcher(this, executionResult, 1));
							}
						
					}
					

			} catch (final TransactionException transactionException) {

				AppLogger.wtfTagged("Speedy", "PaymentDriverHobex.execute caught " + String.valueOf(TransactionException.class) + " " + transactionException.getMessage());

				// A TransactionException publishes PAYMENT_FAILED and posts code 2 with no
				// resultData. It then starts a separate thread that works on the same client and
				// receipt.
				publishProgress(PaymentState.PAYMENT_FAILED);

				executionResult.resultCode = -1;
				executionResult.resultMessage = DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_result_aborted) + "! "
						+ String.valueOf(TransactionException.class) + " " + transactionException.getMessage();
				executionResult.resultData = null;

				new Handler(Looper.getMainLooper()).post(new ResultDispatcher(this, executionResult, 2));

				// --------- try to cancel payment ---------
				new Thread(new BackgroundTask(this.driver.tecsClient, receipt, 12, false)).start();

			} catch (final Exception exception) {

				AppLogger.wtfSpeedy("PaymentDriverHobex.execute: failed.", exception);

				executionResult.resultCode = -1;
				// Only this exact message text selects the connection-error string; any other
				// wording gets the generic abort text.
				if ("java.net.ConnectException: Connection refused".equals(exception.getMessage())) {
					executionResult.resultMessage = DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_connection_error);
				} else {
					executionResult.resultMessage = DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_result_aborted) + "! "
							+ String.valueOf(exception.getClass()) + " " + exception.getMessage();
				}
				executionResult.resultData = null;

				// Code 3 marks failures in the payment step that are not a TransactionException.
				new Handler(Looper.getMainLooper()).post(new ResultDispatcher(this, executionResult, 3));
			}

		} catch (final Exception exception) {

			// The outer catch covers failures outside the payment step, such as publishing
			// progress or fetching the client, and posts code 4.
			AppLogger.wtfSpeedy("PaymentDriverHobex.execute: failed.", exception);

			executionResult.resultCode = -1;
			executionResult.resultMessage = DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_result_aborted) + "! "
					+ String.valueOf(exception.getClass()) + " " + exception.getMessage();
			executionResult.resultData = null;

			new Handler(Looper.getMainLooper()).post(new ResultDispatcher(this, executionResult, 4));
		}

		return null;
	}
}
