/*
 * Runs one of several unrelated background jobs on an Android AsyncTask, chosen by the integer
 * type given at construction, with the stored target cast to whatever that job needs. The jobs are
 * customer-display writes for ESC/POS and Star drivers over Bluetooth or USB, a DATEV export
 * preview, delegation to a BaseAsyncTask, a TSE smoke-test loop, demo time-record generation, a
 * ZVT card-terminal payment, cancel or refund, and a software-update download. doInBackground
 * dispatches on the type, and onPreExecute, onProgressUpdate, onPostExecute and onCancelled switch
 * on the same type, so progress and results reach the same target on the UI thread. What is
 * published as progress depends on the type: String arrays for payments, UpdateInfo objects for
 * downloads, and arbitrary objects for BaseAsyncTask listeners.
 */
package com.brideto.cashbox.model.devices.customerdisplay;

import android.os.AsyncTask;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brideto.cashbox.view.general.dateintervalpicker.DateIntervalPicker;
import com.pepperm.cashbox.demo.R;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import app.async.BaseAsyncTask;
import app.async.Consumer2;
import app.async.ReceiptStatus;
import app.async.ResultCallback;
import app.async.SystemClock2;
import commands.DemoDataGenerator;
import commands.TseSmokeTestRunner;
import io.csv.CsvReader;
import csvformat.CsvFormat;
import app.database.DBManager;
import logging.ExceptionLogger;
import app.model.tse.SimpleAlertDialog;
import app.exchange.AbstractHolder;
import app.exchange.DatevBookingExport;
import app.dialogs2.EditDialog;
import app.helper.DbUtility;
import app.log.AppLogger;
import payment.driver.ZvtEngine;
import payment.driver.ExecutionResult;
import payment.driver.PaymentDriverZvt;
import payment.driver.PaymentProvider;
import payment.driver.TransactionHolder;
import app.receipt.Receipt;
import app.settings3.SettingKey;
import app.softwareupdate.SoftwareUpdateDialog;
import app.softwareupdate.UpdateInfo;
import analytics.Sounds;
import app.startup2.AppStartup;
import time.DateTime;
import app.group.TimeRecord;
import app.group.TimeRecordTask;
import app.group.User;
import app.ui.helpers.AppUtils;
import app.files2.Message2;
import app.files2.Utility;

import org.json.JSONObject;

/**
 * AsyncTask instances can be executed only once, so a new BackgroundTask is needed for every run
 * of a job.
 */
public final class BackgroundTask extends AsyncTask {
	/**
	 * Selects the branch in doInBackground and in every UI-thread callback, so one value must
	 * identify the same job everywhere; an unmatched value falls through to the download branch in
	 * doInBackground.
	 */
	public final int taskType;
	/**
	 * Each branch casts this to the type its job expects, so pairing a type with the wrong target
	 * fails with a ClassCastException inside that branch.
	 */
	public final Object target;

	public BackgroundTask(int type, Object target) {
		this.taskType = type;
		this.target = target;
	}

	/**
	 * Builds the preview rows for the EditDialog target: row 0 is the header array, later rows are
	 * value arrays, and a parallel int array holds the widest text per column. Returns null on
	 * success or an error text that onPostExecute shows as a toast.
	 */
	private final Object readExportPreview(Object[] params) {
		EditDialog thiz = (EditDialog) target;
		AbstractHolder editable = (DatevBookingExport) thiz.imageOrNameView;
		DateIntervalPicker selector = (DateIntervalPicker) thiz.textOrPriceLevel;

		// Without an export holder there is nothing to preview; null is returned, which
		// onPostExecute treats like success and shows no toast.
		if (editable == null) {
			return null;
		}
		editable.active = true;
		// apply writes the export file into the app cache directory; format is called with the
		// same mode 1 and date interval so the name it returns points at that file.
		String cachePath = DbUtility.requireContext().getCacheDir().getAbsolutePath();
		((DatevBookingExport) thiz.imageOrNameView).apply(cachePath, 1, selector.getDateInterval(), false);
		// The row list is replaced on every run, so rows from an earlier preview never mix with
		// the new ones.
		thiz.listOrDefaultSwitch = new ArrayList();
		try {
			String fileName = ((DatevBookingExport) thiz.imageOrNameView).format(1, selector.getDateInterval());
			File readFile = new File(cachePath + File.separator + fileName);

			FileInputStream fileInputStream = new FileInputStream(readFile);
			InputStreamReader inputReader = new InputStreamReader(fileInputStream, "ISO-8859-1");

			// ready() is false when no character can be read yet, which for a freshly written file
			// means it is empty, so an empty export is reported as an internal error.
			if (!inputReader.ready()) {
				inputReader.close();
				return thiz.getContext().getString(R.string.txt_internalError);
			}

			CsvReader csvReader = new CsvReader(inputReader, CsvFormat.DEFAULT);

			// append column headers
			String[] columnNames = csvReader.readHeader();
			((ArrayList) thiz.listOrDefaultSwitch).add(columnNames);
			// Column widths start at the header lengths and only grow; for a column "Amount" (6)
			// with a value "1234.50" (7) the width ends at 7.
			thiz.valueOrPrintSwitch = new int[columnNames.length];
			for (int i = 0; i < columnNames.length; i++) {
				((int[]) thiz.valueOrPrintSwitch)[i] = columnNames[i].length();
			}
			HashMap<String, String> next;
			// mapColumns returns null after the last record, ending the loop; each record is a map
			// from header name to cell text.
			while ((next = csvReader.mapColumns(columnNames)) != null) {
				String[] values = new String[columnNames.length];
				for (int i = 0; i < columnNames.length; i++) {
					// Cells are reordered to header order through the map so every row array lines
					// up with the width array.
					values[i] = next.get(columnNames[i]);
					int[] widths = (int[]) thiz.valueOrPrintSwitch;
					widths[i] = Math.max(widths[i], values[i].length());
				}
				((ArrayList) thiz.listOrDefaultSwitch).add(values);
			}
			// The temporary export is deleted only after a complete read; when an exception is
			// thrown the file stays in the cache directory.
			readFile.delete();
			return null;
		} catch (Exception x) {
			// The exception class and message are appended below the generic error so the toast
			// shows the cause.
			return thiz.getContext().getString(R.string.txt_internalError) + "\n" + x.getClass().toString() + " "
					+ x.getMessage();
		}
	}

	/**
	 * Repeatedly creates a receipt, marks it paid so it gets signed, logs or toasts the outcome,
	 * and waits five seconds, until the runner's running flag is cleared.
	 */
	private final Object runTseSmokeTest(Object[] params) {
		TseSmokeTestRunner thiz = (TseSmokeTestRunner) target;
		// The flag is read once per pass, so stopping takes effect only after the current receipt
		// and the five-second pause.
		while (thiz.running) {
			Receipt receipt = Receipt.create(0, "req_ui");
			AppLogger.wtfTagged("Speedy",
					"Command_Test_SmokeTestTSE: receipt " + receipt.getReceiptNumber() + " created");
			Message2 msg = receipt.setStatus(ReceiptStatus.PAYED_READONLY);
			// A signature status of 101 is what this loop treats as a failed payment; any other
			// value is logged as paid and signed.
			if (receipt.signatureStatus == 101) {
				AppLogger.warnTagged("Speedy", "Command_Test_SmokeTestTSE: payment of receipt "
						+ receipt.getReceiptNumber() + " failed! " + msg.text);
				StringBuilder message = new StringBuilder("TSE smoke test failed at ");
				ExceptionLogger.appendFormattedDate(new DateTime(), Utility.dateTimeFormat, message, "\n");
				AppUtils.showToastShort(thiz.activity, message.append(msg.text).toString());
			} else {
				AppLogger.wtfTagged("Speedy", "Command_Test_SmokeTestTSE: receipt " + receipt.getReceiptNumber()
						+ " payed and signed. Signaturestatus = " + receipt.signatureStatus);
			}

			// The receipt is released and DB caches cleared every pass so an unbounded loop does
			// not accumulate cached objects.
			receipt.release();
			DBManager.cleanupCaches();
			Utility.sleepMillis(5000);
		}
		return null;
	}

	/**
	 * Publishes one progress information object of the background task.
	 * 
	 * @param message The progress information which is published.
	 */
	public void publish(Object message) {
		// publishProgress is protected in AsyncTask, so this public wrapper lets targets such as
		// BaseAsyncTask report progress; the value arrives in onProgressUpdate on the UI thread.
		this.publishProgress(message);
	}

	/**
	 * Called after callbacks have been delivered on completion or cancellation, so neither
	 * listeners nor callbacks of the target are invoked again for this run.
	 */
	public void clearCollections() {
		BaseAsyncTask thiz = (BaseAsyncTask) target;
		thiz.listeners.clear();
		thiz.callbacks.clear();
	}

	/**
	 * Connects to the ZVT payment terminal, logs on and runs a payment, cancel or
	 * refund.
	 * 
	 * @return result containing either an error message or the payment data
	 */
	public ExecutionResult runZvtPayment(TransactionHolder... params) {
		// Only the first holder is used; it carries the receipt whose amount decides between
		// payment and cancel or refund.
		final TransactionHolder holder = params[0];
		ExecutionResult execResult = new ExecutionResult();
		final PaymentDriverZvt thiz = (PaymentDriverZvt) target;
		// Every call opens a fresh connection, including the recursive call that retries a pending
		// cancel as a refund.
		ZvtEngine conn = thiz.newConnection();

		String operation;
		int timeout_count;

		// first handshake and login
		conn.state = 1;
		// Each step publishes a status text that onProgressUpdate copies into the payment progress
		// dialog.
		this.publishProgress(
				new String[] { DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_connecting) });
		conn.connect(holder.referenceId);
		// A state of 5 straight after connect means the login failed; the method logs off and
		// returns resultCode -1 with the terminal's status text.
		if (conn.state == 5) {
			conn.logoff(false);
			AppLogger.error("PaymentDriverZVT.BackgroundZVTThread: login error!");
			this.publishProgress(new String[] { conn.getStatusMessage() });
			Sounds.soundPlayer.playErrorSound();
			execResult.resultCode = -1;
			execResult.resultMessage = conn.getStatusMessage();
			return execResult;
		}
		// Cancellation is checked between each phase; every cancel path logs off and returns -1
		// with the aborted text.
		if (isCancelled()) {
			AppLogger.debug("PaymentDriverZVT.BackgroundZVTThread: manually cancelled!");
			String s = DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_result_aborted);
			this.publishProgress(new String[] { s });
			conn.logoff(false);
			execResult.resultCode = -1;
			execResult.resultMessage = s;
			return execResult;
		}

		// wait for the login confirmation of the terminal
		this.publishProgress(
				new String[] { DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_waitForResponse) });
		conn.state = 1;
		timeout_count = 0;
		// Waits for state 4, the login confirmation; each pass sleeps 100 ms then polls, so the
		// sixth pass without state 4 gives up after roughly half a second plus polling time.
		while (conn.state != 4) {
			if (++timeout_count > 5) {
				this.publishProgress(
						new String[] { DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_login_failure) });
				AppLogger.error(
						"PaymentDriverZVT.BackgroundZVTThread: login timeout. Did not receive status information after 3 secs");
				Sounds.soundPlayer.playErrorSound();
				conn.logoff(false);
				execResult.resultCode = -1;
				execResult.resultMessage = DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_login_failure);
				return execResult;
			}
			Utility.sleepMillis(100);
			conn.poll();

			if (isCancelled()) {
				AppLogger.debug("PaymentDriverZVT.BackgroundZVTThread: manually cancelled!");
				String s = DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_result_aborted);
				this.publishProgress(new String[] { s });
				conn.logoff(false);
				execResult.resultCode = -1;
				execResult.resultMessage = s;
				return execResult;
			}
			// States 5 and 3 while waiting for login end the attempt; the returned message is the
			// connection's own status text.
			if (conn.state == 5 || conn.state == 3) {
				this.publishProgress(new String[] {
						DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_result_aborted) });

				AppLogger.error("PaymentDriverZVT.BackgroundZVTThread: login aborted");
				Sounds.soundPlayer.playErrorSound();

				conn.logoff(false);
				execResult.resultCode = -1;
				execResult.resultMessage = conn.getStatusMessage();

				return execResult;
			}
		}
		this.publishProgress(new String[] { DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_connected) });
		AppLogger.warn("PaymentDriverZVT.BackgroundZVTThread: received successful login confirmation");
		// A short pause after the confirmation and before the next message is sent.
		Utility.sleepMillis(100);
		if (isCancelled()) {
			AppLogger.debug("PaymentDriverZVT.BackgroundZVTThread: manually cancelled!");
			String s = DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_result_aborted);
			this.publishProgress(new String[] { s });
			conn.logoff(false);
			execResult.resultCode = -1;
			execResult.resultMessage = s;
			return execResult;
		}
		this.publishProgress(
				new String[] { DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_send) + " ..." });
		// The state is reset before sending so only states produced by this transaction are seen
		// in the wait loop below.
		conn.state = 1;

		// Converts the amount to minor units with rounding, for example 19.99 becomes 1998.9999…
		// and rounds to 1999; zero and positive amounts go to payment, negative ones to cancel or
		// refund.
		int amountMinor = (int) Math.round(holder.receipt.getAmountGiven() * 100.0);

		if (amountMinor >= 0) {
			AppLogger.warn("PaymentDriverZVT.BackgroundZVTThread: -------- start payment authorization... -----------");
			// A negative tip is clamped to 0 so only a positive tip can ever be sent.
			int tipMinor = Math.max((int) Math.round(holder.receipt.getAmountTip() * 100.0), 0);

			// Cleared so a non-empty transactionData in the wait loop can only come from this
			// transaction.
			conn.transactionData = null;
			ByteArrayOutputStream packed = new ByteArrayOutputStream();
			byte[] command = { 0x06, 0x01 };
			byte[] preCompiledPaymentAmount = Utility.longToBcd(6, amountMinor);
			byte[] preCompiledCurrency = Utility.longToBcd(2, AppStartup.currencyNumericCode());
			// empty TLV container
			byte[] tipTlv = { 0x06, 0x00 };
			// The length byte is the amount field length plus a fixed 8 for the bytes written
			// after it with the empty TLV; the tip branch raises the constant to 17 because its
			// TLV is longer.
			byte totalLength = (byte) (preCompiledPaymentAmount.length + 8);

			// The tip TLV is only built when the terminal setting enables it; otherwise the
			// two-byte empty container is sent.
			if (PaymentDriverZvt.settings.config.optBoolean("isTerminalTipEnabled", false)) {
				try {
					ByteArrayOutputStream tlvContainer = new ByteArrayOutputStream();

					// 06 09 = TLV type 0x06, TLV length 0x09
					tlvContainer.write(new byte[] { (byte) 0x06, (byte) 0x09 });
					tlvContainer.write(new byte[] { (byte) 0x1F, (byte) 0x36 });
					tlvContainer.write(new byte[] { (byte) 0x06 });

					// tip amount
					tlvContainer.write(Utility.longToBcd(6, tipMinor));
					tipTlv = tlvContainer.toByteArray();
					totalLength = (byte) (preCompiledPaymentAmount.length + 17);
				} catch (Exception ex) {
					AppLogger.warnException("PaymentDriverZVT.zvtAuthorizePayment: failed during creation tlvContianer ",
							ex);
				}
			}

			// Field order is command, length, amount tag and BCD amount, currency tag and BCD
			// currency, two fixed bytes, then the TLV container.
			try {
				packed.write(command);
				packed.write(totalLength);
				packed.write(0x04); // amount
				packed.write(preCompiledPaymentAmount);
				packed.write(0x49); // currency
				packed.write(preCompiledCurrency);
				packed.write(0x19);
				packed.write(0x40);
				packed.write(tipTlv);

				// An IOException here is only logged; the flow continues to the state check after
				// sending and then into the wait loop.
				conn.send(packed.toByteArray());
			} catch (IOException ex) {
				AppLogger.wtfException("PaymentDriverZVT.zvtAuthorizePayment: failed with: ", ex);
				ex.printStackTrace();
			}
			operation = "payment";
		} else {
			// Decides whether the negative amount can be cancelled against its original receipt or
			// must be refunded, collecting a reason text for the warning shown when neither
			// applies.
			Receipt receipt = holder.receipt;
			AppLogger.debug("PaymentDriverZVT.setRefundOrCancel: receipt amount given : " + receipt.getAmountGiven()
					+ " is < 0. Check for refund or cancel.");
			boolean isCancelPossible;
			String cancelPossibleReason;
			// With hasReceipt false no cancel is attempted and the reason stays empty.
			if (!PaymentDriverZvt.settings.hasReceipt) { // cancel deactivated
				AppLogger.warn("PaymentDriverZVT.setRefundOrCancel: Cancel isn't possible because it's deactivated");
				isCancelPossible = false;
				cancelPossibleReason = "";
			} else { // check for cancel or refund status
				Receipt referencedReceipt = Receipt.getById(receipt.referenceReceiptId);
				// getById signals a missing receipt with receiptId -1.
				if (referencedReceipt.receiptId == -1) {
					AppLogger.warn(
							"PaymentDriverZVT.setRefundOrCancel: ReferenceID not found, cancel not possible! ReferenceID was: "
									+ receipt.referenceReceiptId);
					cancelPossibleReason = DbUtility.resolveResourceString(DbUtility.resources,
							R.string.txt_payment_cancelImpossibleReceiptHasNoReceiptReference);
					isCancelPossible = false;
				} else {
					// Without stored transaction data there is no terminal receipt number to
					// cancel against.
					if (referencedReceipt.getPaymentTransactionData().isEmpty()) {
						AppLogger.warn(
								"PaymentDriverZVT.setRefundOrCancel: Receipt has a referenceReceiptID but the paymentTransactionData is empty = no cancel possible.");
						cancelPossibleReason = DbUtility.resolveResourceString(DbUtility.resources,
								R.string.txt_payment_cancelImpossibleReceiptHasNoTransactionReference);
						isCancelPossible = false;
					} else {
						JSONObject jsondata = AppUtils
								.parseJsonObjectOptional(referencedReceipt.getPaymentTransactionData(), true);
						String manufacturer = AppUtils.getStringOrDefault(jsondata, "provider", "");
						PaymentProvider provider = PaymentProvider.GENERIC;

						if (!manufacturer.equals("".toLowerCase())) {
							cancelPossibleReason = DbUtility.resolveResourceString(DbUtility.resources,
									R.string.txt_payment_cancelImpossibleWrongProvider);
							AppLogger.warn(
									"PaymentDriverZVT.setRefundOrCancel: Cancel not possible because provider doesn't  match original receipt provider");
							isCancelPossible = false;
						} else { // receiptNr of Terminal is filled
							String paymentSTAN = AppUtils.getStringOrDefault(jsondata, "receiptNr", null);
							// A cancel is possible only when the stored terminal receipt number is
							// present and non-empty.
							if (paymentSTAN != null && !paymentSTAN.isEmpty()) {
								cancelPossibleReason = "";
								isCancelPossible = true;
							} else {
								cancelPossibleReason = DbUtility.resolveResourceString(DbUtility.resources,
										R.string.txt_payment_cancelImpossibleReceiptHasNoTransactionReference);
								AppLogger.warn(
										"PaymentDriverZVT.setRefundOrCancel: Cancel stopped! paymentSTAN for cancel is: "
												+ paymentSTAN);
								isCancelPossible = false;
							}
						}
					}
					// the amount must match the amount of the original receipt
					if ((receipt.getAmountGiven() * -1.0) != referencedReceipt.getAmountGiven()) {
						AppLogger.debug(
								"PaymentDriverZVT.setRefundOrCancel: No cancel possible since the amount does not match the original receipt amount.");
						// This check runs after the others, so an amount mismatch overrides a
						// cancel found possible; a receipt of -20.00 referencing one of 20.00
						// passes.
						cancelPossibleReason = DbUtility.resolveResourceString(DbUtility.resources,
								R.string.txt_payment_cancelImpossibleWrongAmount);
						isCancelPossible = false;
					}
				}
			}

			// check cancel and refund setting
			Message2 msg;
			// A possible cancel always yields "cancel"; an impossible one yields "refund" when
			// isDefault is set, otherwise a warning whose text depends on hasReceipt.
			if (isCancelPossible && PaymentDriverZvt.settings.isDefault) {
				AppLogger.debug("PaymentDriverZVT.setRefundOrCancel: Selected first case for cancel/reversal. "
						+ "Try cancel and if it fails reversal.");
				msg = Message2.newInfo();
				msg.setText("cancel"); // string used to start cancel process
			} else if (isCancelPossible && !PaymentDriverZvt.settings.isDefault) {
				AppLogger.debug("PaymentDriverZVT.setRefundOrCancel: Selected second case for cancel/reversal. "
						+ "Only try cancel.");
				msg = Message2.newInfo();
				msg.setText("cancel");
			} else if (!isCancelPossible && PaymentDriverZvt.settings.isDefault) {
				AppLogger.debug("PaymentDriverZVT.setRefundOrCancel: Selected first case for refund.");
				msg = Message2.newInfo();
				msg.setText("refund");
			} else if (!isCancelPossible && !PaymentDriverZvt.settings.isDefault
					&& !PaymentDriverZvt.settings.hasReceipt) {
				// neither cancel nor refund enabled
				AppLogger.warn(
						"PaymentDriverZVT.setRefundOrCancel: Tried a negative payment but neither cancel nor refund are allowed in the settings");
				// Warning messages make the check after this chain log off and return -1 with the
				// warning text.
				msg = Message2.newWarning();
				msg.setText(DbUtility.resolveResourceString(DbUtility.resources,
						R.string.txt_payment_cancelAndOrRefundDisabled));
			} else if (!isCancelPossible && !PaymentDriverZvt.settings.isDefault) {
				// cancel enabled but not possible, refund disabled
				AppLogger.warn("PaymentDriverZVT.setRefundOrCancel: Tried a cancel but it's not possible.");
				msg = Message2.newWarning();
				msg.setText(DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_cancelImpossible)
						+ " " + cancelPossibleReason);
			} else {
				AppLogger.warn("PaymentDriverZVT.setRefundOrCancel: This should never be reached. isCancelPossible is: "
						+ isCancelPossible + " " + cancelPossibleReason + " isRefundSupported: "
						+ PaymentDriverZvt.settings.isDefault);
				msg = Message2.newWarning();
				msg.setText(DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_cancelImpossible)
						+ " " + cancelPossibleReason);
			}
			// Only info messages carry "cancel" or "refund"; anything else stops the transaction
			// here.
			if (!msg.isInfo()) {
				AppLogger.error("PaymentDriverZVT.BackgroundZVTThread: Refund and Cancel not activated"
						+ " so stop processing and log-off.");
				conn.logoff(false);
				execResult.resultCode = -1;
				execResult.resultMessage = msg.text;
				return execResult;
			}
			// The info text is used as an internal flag, not shown to the user.
			boolean isRefund = msg.text.equals("refund");
			byte[] terminalPassword = PaymentDriverZvt.ZERO_BYTES;
			// a cancel that failed before (pending) is retried as refund
			if (!isRefund && !PaymentDriverZvt.pending) {
				// Reached only for "cancel" while pending is clear; with pending set the refund
				// branch runs instead.
				AppLogger.warn(
						"PaymentDriverZVT.BackgroundZVTThread: -------- start reversal authorization... -----------");

				// The terminal receives the absolute value, e.g. -1999 is sent as 1999.
				int amountTotalPrintReverse = Math.abs(amountMinor);
				Receipt refundReceipt = holder.receipt;

				conn.transactionData = null;
				ByteArrayOutputStream apdu = new ByteArrayOutputStream();

				// Stays empty if the original receipt number can't be read, and the length byte
				// below adapts to whatever length it ends up with.
				byte[] reversalReceiptNo = new byte[0];
				try {
					Receipt referencedReceipt = Receipt.getById(refundReceipt.referenceReceiptId);
					JSONObject jsondata = AppUtils.parseJsonObjectOptional(
							referencedReceipt.getPaymentTransactionData(), true);
					// receiptNr is read with getLong, so a non-numeric value throws and leaves the
					// empty array.
					reversalReceiptNo = Utility.longToBcd(2, jsondata.getLong("receiptNr"));
				} catch (Exception ex) {
					AppLogger.warnException(
							"PaymentDriverZVT.zvtAuthorizeReversal: Exception when trying to read original zvt receiptNr",
							ex);
				}
				byte[] amountTotal = Utility.longToBcd(6, amountTotalPrintReverse);

				byte[] preCompiledCurrency = Utility.longToBcd(2, AppStartup.currencyNumericCode());

				// The length sums the receipt-number field, the amount field and fixed counts for
				// the password, tags, currency and trailing bytes, so it tracks the actual field
				// sizes.
				byte lenp = (byte) (reversalReceiptNo.length + 5 + amountTotal.length + 7);
				try {
					apdu.write(new byte[] { (byte) 0x06, (byte) 0x30 });
					apdu.write(lenp);
					apdu.write(terminalPassword);
					apdu.write((byte) 0x87); // receipt number of the original payment
					apdu.write(reversalReceiptNo);
					apdu.write(0x04); // amount
					apdu.write(amountTotal);
					apdu.write(0x49); // currency
					apdu.write(preCompiledCurrency);
					apdu.write(0x19);
					apdu.write(0x40);
					apdu.write(new byte[0]);

					conn.send(apdu.toByteArray());
				} catch (IOException ex) {
					AppLogger.errorException("PaymentDriverZVT.zvtAuthorizeReversal: failed with: ", ex);
					ex.printStackTrace();
				}
				operation = "cancel";
			} else { // start refund authorization
				// Clearing pending here means a refund started by the pending-cancel retry cannot
				// trigger another retry.
				PaymentDriverZvt.pending = false;
				AppLogger.warn(
						"PaymentDriverZVT.BackgroundZVTThread: -------- start refund authorization... -----------");
				int amountTotalPrint = Math.abs(amountMinor);

				conn.transactionData = null;
				ByteArrayOutputStream apdu = new ByteArrayOutputStream();
				byte[] amountTotal = Utility.longToBcd(6, amountTotalPrint);

				byte[] preCompiledCurrency = Utility.longToBcd(2, AppStartup.currencyNumericCode());

				// Same layout as the reversal message minus the receipt-number tag and field,
				// hence the fixed 11.
				byte lenp = (byte) (amountTotal.length + 11);
				try {
					apdu.write(new byte[] { (byte) 0x06, (byte) 0x31 });
					apdu.write(lenp);
					apdu.write(terminalPassword);
					apdu.write(0x04); // amount
					apdu.write(amountTotal);
					apdu.write(0x49); // currency
					apdu.write(preCompiledCurrency);
					apdu.write(0x19);
					apdu.write(0x40);
					apdu.write(new byte[0]);

					conn.send(apdu.toByteArray());
				} catch (IOException ex) {
					AppLogger.errorException("PaymentDriverZVT.zvtAuthorizeRefund: failed with: ", ex);
					ex.printStackTrace();
				}
				operation = "refund";
			}
		}

		// State 5 right after sending means the terminal rejected the request or the send failed.
		if (conn.state == 5) {
			conn.logoff(false);
			this.publishProgress(new String[] { conn.getStatusMessage() });
			Sounds.soundPlayer.playErrorSound();
			execResult.resultCode = -1;
			execResult.resultMessage = conn.getStatusMessage();
			return execResult;
		}
		AppLogger.warn(
				"PaymentDriverZVT.BackgroundZVTThread: authorization: wait for intermediate status information ...");

		// Polls every 100 ms until the terminal reports state 5 or 3, success with data, a
		// timeout, or a cancel.
		timeout_count = 0;
		do {
			Utility.sleepMillis(100);
			// poll reports whether any data arrived; this drives the timeout counter below.
			boolean dataReceived = conn.poll();

			// State 4 with transaction data means the transaction completed; state 4 without data
			// aborts it below.
			if (conn.state == 4) {
				String tData = (String) conn.transactionData;
				if (tData != null && !tData.isEmpty()) { // payment transmitted => deliver JSON object
					this.publishProgress(new String[] {
							DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_result_success) });
					Sounds.soundPlayer.playSuccessSound();

					AppLogger.warn("PaymentDriverZVT.BackgroundZVTThread: confirm successful payment");
					Utility.sleepMillis(200);
					this.publishProgress(
							new String[] { DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_logoff) });
					AppLogger.warn("PaymentDriverZVT.BackgroundZVTThread: perform log off ...");
					Utility.sleepMillis(200);

					conn.logoff(false);
					this.publishProgress(new String[] { conn.getStatusMessage() });
					AppLogger.warn("PaymentDriverZVT.BackgroundZVTThread: end of ZVT process reached");

					// The result JSON is labelled with the operation chosen above, so callers can
					// tell payment, cancel and refund apart.
					JSONObject paymentData = conn.getResultJson(operation, true);
					Sounds.soundPlayer.playSuccessSound();

					execResult.resultCode = 1;
					execResult.resultData = paymentData;
					execResult.resultMessage = "";
					// an amount payed higher than receipt.amountGiven is interpreted as tip
					double amountPayed = paymentData.optDouble("amount", 0.0);
					if (holder.receipt.getAmountGiven() > 0 && amountPayed > 0.0) {
						if (amountPayed > holder.receipt.getAmountGiven()) {
							String terminalCurrency = AppStartup.currencyNameForCode((int) paymentData
									.optLong("currency", -1));
							if (terminalCurrency.equals(SettingKey.CURRENCY.getName())) {
								AppLogger.debug("PaymentDriverZVT.BackgroundZVTThread: amountPayed "
										+ amountPayed + " is higher than receipt.amountGiven "
										+ holder.receipt.getAmountGiven() + ". Interpret this as tip...");
								holder.receipt.setAmountGiven(amountPayed);
								// The tip is amount given minus gross sum minus change, floored at
								// 0; paying 25.00 on a 20.00 gross with 0 change gives a tip of
								// 5.00.
								double tipAmount = Math.max(
										(Utility.roundTo(holder.receipt.getAmountGiven(), 2)
												- Utility.roundTo(holder.receipt.getAmountSumGross(), 2))
												- Utility.roundTo(holder.receipt.amountChange, 2),
										0);
								holder.receipt.setAmountTip(tipAmount);
							} else {
								AppLogger.debug(
										"PaymentDriverZVT.BackgroundZVTThread: amountPayed " + amountPayed
												+ " is higher than receipt.amountGiven "
												+ holder.receipt.getAmountGiven()
												+ ". But the terminal currency code" + paymentData.optLong("currency", -1)
												+ "String "
												+ AppStartup.currencyNameForCode((int) paymentData
														.optLong("currency", -1))
												+ "doesn't match the cashbox currency of "
												+ SettingKey.CURRENCY.getName());
							}
						}
					}
					return execResult;
				}
				// transaction data missing, so stop processing and abort the payment
				this.publishProgress(new String[] {
						DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_result_aborted) });
				// The terminal confirmed but sent no transaction data, so the transaction is
				// aborted on the terminal instead of being booked.
				AppLogger.error("PaymentDriverZVT.BackgroundZVTThread: error! Transaction data missing. "
						+ "To be on the safe side, stop processing and exit thread...");
				Sounds.soundPlayer.playErrorSound();

				// abort is sent before logoff so the terminal is asked to drop the open
				// transaction first.
				conn.abort();
				conn.logoff(false);
				execResult.resultCode = -1;
				execResult.resultMessage = DbUtility.resolveResourceString(DbUtility.resources,
						R.string.txt_payment_result_aborted);
				return execResult;
			}
			// Any received data resets the counter, so the timeout measures consecutive silence,
			// not total duration.
			if (dataReceived) { // reset retries
				AppLogger.warn("PaymentDriverZVT.BackgroundZVTThread: authorization: "
						+ "Received respone > reset timeout counter");
				timeout_count = 0;
			} else {
				timeout_count++;
				AppLogger.warn("PaymentDriverZVT.BackgroundZVTThread: authorization: "
						+ "No response received > increase timout counter to " + timeout_count);
			}

			// More than 70 silent polls at 100 ms each is about seven seconds without terminal
			// data.
			if (timeout_count > 70) {
				AppLogger.error("PaymentDriverZVT.BackgroundZVTThread: authorization: "
						+ "Transaction timeout on our side because we didn't receive any respone from the terminal for "
						+ timeout_count + " cycles.");
				// State 6 marks a transaction whose outcome is unknown; the message says the
				// transaction state was lost.
				conn.state = 6;
				Sounds.soundPlayer.playErrorSound();
				// try to abort the transaction on the device
				conn.abort();
				conn.logoff(false);
				execResult.resultCode = -1;
				execResult.resultMessage = DbUtility.resolveResourceString(DbUtility.resources,
						R.string.txt_paymentMethodDriver_zvt_timeout_transaction_state_lost);
				return execResult;
			}
			this.publishProgress(new String[] { conn.getStatusMessage() });
			// A user cancel during authorization sends abort, waits and polls once so the terminal
			// can answer, then logs off.
			if (isCancelled()) {
				AppLogger.debug("PaymentDriverZVT.BackgroundZVTThread: manually cancelled!");
				String s = DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_result_aborted);
				this.publishProgress(new String[] { s });
				conn.abort();
				Utility.sleepMillis(200);
				conn.poll();
				Utility.sleepMillis(200);
				conn.logoff(false);
				execResult.resultCode = -1;
				execResult.resultMessage = s;
				return execResult;
			}
		} while (conn.state != 5 && conn.state != 3);

		// The loop ended with state 5 or 3; if a cancel was attempted and pending is now set, the
		// same holder is run again and takes the refund branch.
		if (operation.equals("cancel") && PaymentDriverZvt.pending) {
			AppLogger.warn("PaymentDriverZVT.BackgroundZVTThread: "
					+ "Starting refund after failed cancel (because of EOD) execution.");
			conn.logoff(false);
			// The recursive call logs in again on a new connection and its result replaces this
			// one.
			ExecutionResult refundResult = runZvtPayment(holder);
			return refundResult;
		}

		this.publishProgress(new String[] {
				DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_result_aborted) });
		AppLogger.error("PaymentDriverZVT.BackgroundZVTThread: error or aborted payment process. "
				+ "Stop processing and exit thread...");
		Sounds.soundPlayer.playErrorSound();
		conn.logoff(false);
		// Even failed transactions return the result JSON with success false so callers can
		// inspect the terminal's data.
		execResult.resultData = conn.getResultJson(operation, false);
		execResult.resultCode = -1;
		execResult.resultMessage = conn.getStatusMessage();
		return execResult;
	}

	@Override
	public final Object doInBackground(Object[] params) {
		// Runs on the worker thread; types 0 to 3 send only params[0] to a customer display and
		// ignore further arrays.
		switch (taskType) {
		case 0: {
			// CustomerDisplayDriverBluetooth
			byte[][] datasets = (byte[][]) params;
			CustomerDisplayDriverEscPosBluetooth thiz = (CustomerDisplayDriverEscPosBluetooth) target;
			// An empty params array is logged and ends the task without writing.
			if (datasets.length == 0) {
				AppLogger.errorTagged("Speedy", "CustomerDisplayDriverEscPosBluetooth: backgroundTask no data! Done.");
				return null;
			}
			try {
				byte[] data;
				// In printer pass-through mode the display data is wrapped between a switch to the
				// display and a switch back to the printer, sent as one write.
				if (!CustomerDisplayDriverEscPosBluetooth.isPrinterPassThrough(thiz)) {
					data = datasets[0];
				} else {
					ByteArrayOutputStream convertedData = new ByteArrayOutputStream();
					convertedData.write(CustomerDisplayDriverEscPosBluetooth.getPassthroughSwitchToCustomerDisplay());
					convertedData.write(datasets[0]);
					convertedData.write(CustomerDisplayDriverEscPosBluetooth.getPassthroughSwitchToPrinter());
					data = convertedData.toByteArray();
				}
				thiz.writeReadData(data, 0, false);
			} catch (Throwable x) {
				// Failures are logged and swallowed so the task still returns null.
				aavax.xml.stream.a_2.x(x, new StringBuilder("CustomerDisplayDriverEscPosBluetooth "), " ", "Speedy");
			}
			return null;
		}
		case 1: {
			// CustomerDisplayDriverUSB
			byte[][] datasets = (byte[][]) params;
			CustomerDisplayDriverEscPosUSB thiz = (CustomerDisplayDriverEscPosUSB) target;
			if (datasets.length == 0) {
				return null;
			}
			byte[] data = datasets[0];
			try {
				// The USB driver sends the same wrapping as three separate writes, switching only
				// in pass-through mode.
				if (CustomerDisplayDriverEscPosUSB.isPrinterPassThrough(thiz)) {
					byte[] printerPassThroughData = CustomerDisplayDriverEscPosUSB.getPassthroughSwitchToCustomerDisplay();
					thiz.writeReadData(printerPassThroughData, 0, false);
				}
				thiz.writeReadData(data, 0, false);
				if (CustomerDisplayDriverEscPosUSB.isPrinterPassThrough(thiz)) {
					byte[] printerPassThroughData = CustomerDisplayDriverEscPosUSB.getPassthroughSwitchToPrinter();
					thiz.writeReadData(printerPassThroughData, 0, false);
				}
			} catch (Throwable x) {
				aavax.xml.stream.a_2.x(x, new StringBuilder("CustomerDisplayDriverEscPosUSB "), " ", "Speedy");
			}
			return null;
		}

		case 2: {
			// CustomerDisplayDriverStarBluetooth
			byte[][] datasets = (byte[][]) params;

			if (datasets.length != 0) {
				byte[] data = datasets[0];

				ByteArrayOutputStream convertedData = new ByteArrayOutputStream();
				// Star displays get a fixed prefix followed by the data length low byte first; 300
				// bytes gives 44 and 1.
				byte[] dataLineSequence = new byte[] { 0x1b, 0x1d, 0x42, 0x40,
						// data length, low byte first
						(byte) (data.length % 256), (byte) (data.length / 256) };
				try {
					convertedData.write(dataLineSequence);
					convertedData.write(data);
					((CustomerDisplayDriverStarBluetooth) target).writeReadData(convertedData.toByteArray(), 0, true);
				} catch (Throwable x) {
					aavax.xml.stream.a_2.x(x, new StringBuilder("CustomerDisplayDriverStarBluetooth "), " ", "Speedy");
				}
			}
			return null;
		}

		case 3: {
			// CustomerDisplayDriverStarUSB
			byte[][] datasets = (byte[][]) params;

			if (datasets.length != 0) {
				byte[] data = datasets[0];

				ByteArrayOutputStream convertedData = new ByteArrayOutputStream();
				byte[] dataLineSequence = new byte[] { 0x1b, 0x1d, 0x42, 0x40,
						// data length, low byte first
						(byte) (data.length % 256), (byte) (data.length / 256) };
				try {
					convertedData.write(dataLineSequence);
					convertedData.write(data);
					((CustomerDisplayDriverStarUSB) target).writeReadData(convertedData.toByteArray(), 0, true);
				} catch (Throwable x) {
					aavax.xml.stream.a_2.x(x, new StringBuilder("CustomerDisplayDriverStarBluetooth "), " ", "Speedy");
				}
			}
			return null;
		}
		case 4:
			// Export preview for an EditDialog; the returned error text or null goes to
			// onPostExecute type 4.
			return readExportPreview(params);

		case 5: {
			BaseAsyncTask thiz = (BaseAsyncTask) target;
			// Delegates to the target's own doInBackground; its result reaches the target's
			// callbacks in onPostExecute or onCancelled.
			return thiz.doInBackground();
		}
		case 6:
			return runTseSmokeTest(params);
		case 7: {
			DemoDataGenerator thiz = (DemoDataGenerator) target;
			// Creates time records for the current user on a randomly chosen active task every 20
			// ms until running is cleared.
			while (thiz.running) {
				ArrayList<TimeRecordTask> activeTasks = TimeRecordTask.getActive();
				long userid = User.currentUser().userId;
				// nextInt throws IllegalArgumentException when the active list is empty, which
				// ends the task with that exception.
				TimeRecordTask task = activeTasks.get(DemoDataGenerator.random.nextInt(activeTasks.size()));
				String[] columns = TimeRecord.COLUMNS;
				TimeRecord.create(userid, task, SystemClock2.getCurrentTime());
				DBManager.cleanupCaches();
				Utility.sleepMillis(20);
			}
			return null;
		}
		case 8:
			// ZVT payment; the ExecutionResult is delivered by onPostExecute or onCancelled type
			// 8.
			return runZvtPayment((TransactionHolder) params[0]);
		default: {
			// software update download: [0] url, [1] post data, [2] target directory
			String[] args = (String[]) params;
			SoftwareUpdateDialog dialog = (SoftwareUpdateDialog) target;
			// UpdateInfo is reused as a progress record: versionCode holds the percentage and
			// versionName the label shown by onProgressUpdate type 9.
			UpdateInfo updateInfo = new UpdateInfo();
			updateInfo.versionName = "";
			updateInfo.versionCode = 0;
			updateInfo.versionName = eu.elnerex.mapi.opi.ch.a_2.h(new StringBuilder()
					.append(dialog.getContext().getString(R.string.lbl_downloading)).append(" "),
					updateInfo.versionCode, "%");
			this.publishProgress(new UpdateInfo[] { updateInfo });
			// Kept outside the try so every catch can disconnect it.
			HttpURLConnection connection = null;
			Message2 result;
			try {
				URL url = new URL(args[0]);
				String postData = args[1];
				String targetDir = args[2];
				connection = (HttpURLConnection) url.openConnection();
				// Connect and read timeouts in milliseconds; an expired timeout surfaces as an
				// exception handled by the general catch.
				connection.setConnectTimeout(2000);
				connection.setReadTimeout(3000);
				connection.setDoInput(true);
				// Output is enabled only for a non-empty post body, so an empty body produces a
				// request without one.
				connection.setDoOutput(postData != null && !postData.isEmpty());
				connection.connect();

				if (postData != null && !postData.isEmpty()) {
					OutputStream outputStream = connection.getOutputStream();
					outputStream.write(postData.getBytes());
					outputStream.flush();
				}

				// A missing or unknown length (-1) or zero is rejected because the percentage and
				// the completeness check both divide by or compare with it.
				int contentLength = connection.getContentLength();
				if (contentLength <= 0) {
					AppLogger.warnTagged("Speedy", "SoftwareUpdateDialog.BackgroundThread: error! Content length of is "
							+ contentLength + ". URL: " + url);
					connection.disconnect();
					result = Message2.newError();
					result.setText(dialog.getContext().getString(R.string.lbl_connection_error));
					return result;
				}
				String headerField = connection.getHeaderField("Content-Disposition");
				if (headerField == null) {
					AppLogger.warnTagged("Speedy",
							"SoftwareUpdateDialog.BackgroundThread: error! Header field content-Disposition missing! URL: "
									+ url);
					connection.disconnect();
					result = Message2.newError();
					result.setText(dialog.getContext().getString(R.string.lbl_connection_error));
					return result;
				}
				// For "attachment; filename=\"app.apk\"" the split yields the quoted name as part
				// 1; a header without "=" or with nothing after it is rejected.
				String[] headerParts = headerField.split("=");
				if (headerParts.length < 2 || headerParts[1].length() == 0) {
					AppLogger.warnTagged("Speedy",
							"SoftwareUpdateDialog.BackgroundThread: error! File name in header field content-Disposition missing! URL: "
									+ url);
					connection.disconnect();
					result = Message2.newError();
					result.setText(dialog.getContext().getString(R.string.lbl_connection_error));
					return result;
				}
				// Quotes are stripped and getName keeps only the last path component, so a name
				// like "../x.apk" becomes "x.apk" and stays inside the target directory.
				String fileName = new File(headerParts[1].replace("'", "").replace("\"", "")).getName();
				if (fileName.isEmpty() || fileName.equals(".") || fileName.equals("..")) {
					AppLogger.warnTagged("Speedy",
							"SoftwareUpdateDialog.BackgroundThread: error! Invalid file name in header field content-Disposition! URL: "
									+ url);
					connection.disconnect();
					result = Message2.newError();
					result.setText(dialog.getContext().getString(R.string.lbl_connection_error));
					return result;
				}
				// url.openStream issues its own request, separate from the connection that
				// supplied the headers and length.
				InputStream input = new BufferedInputStream(url.openStream(), 8192);
				dialog.apkFile = new File(targetDir + File.separator + fileName);
				OutputStream output = new FileOutputStream(dialog.apkFile);
				byte[] buffer = new byte[1024];
				// Checked once before the first read; the loop below checks again for every chunk.
				if (isCancelled()) {
					AppLogger.wtfTagged("Speedy", "SoftwareUpdateDialog.BackgroundThread: canceled");
					connection.disconnect();
					result = Message2.newError();
					result.setTextResource(R.string.lbl_canceled);
					return result;
				}
				AppLogger.wtfTagged("Speedy", "SoftwareUpdateDialog.BackgroundThread: download file '" + fileName
						+ "' with total " + contentLength + " bytes...");
				// Progress restarts at 0% just before the first chunk so the dialog shows the real
				// start of the transfer.
				updateInfo.versionCode = 0;
				updateInfo.versionName = dialog.getContext().getString(R.string.lbl_downloading) + " "
						+ updateInfo.versionCode + "%";
				this.publishProgress(new UpdateInfo[] { updateInfo });

				long total = 0L;
				int read;
				while ((read = input.read(buffer)) != -1) {
					if (isCancelled()) {
						AppLogger.wtfTagged("Speedy", "SoftwareUpdateDialog.BackgroundThread: canceled");
						connection.disconnect();
						result = Message2.newError();
						result.setTextResource(R.string.lbl_canceled);
						return result;
					}
					total += read;
					output.write(buffer, 0, read);
					// Percentage in long arithmetic to avoid int overflow on large files; 512 of
					// 2048 bytes gives 25.
					updateInfo.versionCode = (int) (100L * total / contentLength);
					updateInfo.versionName = dialog.getContext().getString(R.string.lbl_downloading) + " "
							+ updateInfo.versionCode + "%";
					this.publishProgress(new UpdateInfo[] { updateInfo });
				}
				output.flush();
				output.close();
				input.close();
				// A short read means the connection ended early; the file may exist but is
				// reported as a connection error.
				if (total != contentLength) {
					AppLogger.warnTagged("Speedy", "SoftwareUpdateDialog.BackgroundThread: error. Downloaded only "
							+ total + "" + contentLength + " bytes!");
					connection.disconnect();
					result = Message2.newError();
					result.setText(dialog.getContext().getString(R.string.lbl_connection_error));
					return result;
				}
				connection.disconnect();
				AppLogger.wtfTagged("Speedy", "SoftwareUpdateDialog.BackgroundThread: download done");

				File file = dialog.apkFile;
				// An info message is success; onPostExecute type 9 then offers installation of
				// dialog.apkFile.
				if (file != null && file.exists() && dialog.apkFile.canRead()) {
					return Message2.newInfo();
				}
				AppLogger.warnTagged("Speedy",
						"SoftwareUpdateDialog.BackgroundThread: error! Downloaded file not readable!");
				connection.disconnect();
				result = Message2.newError();
				result.setText(dialog.getContext().getString(R.string.txt_internalError));
				return result;
			} catch (FileNotFoundException x) {
				AppLogger.warnTagged("Speedy", "SoftwareUpdateDialog: backgroundjob failed with "
						+ x.getClass().toString() + " " + x.getMessage());
				if (connection != null) {
					connection.disconnect();
				}
				result = Message2.newError();
				result.setText(dialog.getContext().getString(R.string.lbl_fileNotFound).replace("$1", "") + "\n\n"
						+ dialog.getContext().getString(R.string.lbl_services_http_50x));
				return result;
			} catch (UnknownHostException x) {
				AppLogger.warnTagged("Speedy", "SoftwareUpdateDialog: backgroundjob failed with "
						+ x.getClass().toString() + " " + x.getMessage());
				if (connection != null) {
					connection.disconnect();
				}
				result = Message2.newError();
				result.setText(dialog.getContext().getString(R.string.lbl_services_http_444).replace("$1", ""));
				return result;
			} catch (Exception x) {
				ExceptionLogger.logException(x, new StringBuilder("SoftwareUpdateDialog: backgroundjob failed with "),
						" ", "Speedy");
				if (connection != null) {
					connection.disconnect();
				}
				result = Message2.newError();
				result.setText(dialog.getContext().getString(R.string.lbl_connection_error) + "\n\n"
						+ x.getClass().toString() + " " + x.getMessage());
				return result;
			}
		}
		}
	}

	@Override
	public void onCancelled() {
		// The no-argument form is called by the framework's default onCancelled(Object), which the
		// default branch below reaches through super.
		switch (taskType) {
		case 5: {
			BaseAsyncTask thiz = (BaseAsyncTask) target;
			// Callbacks are told the run was cancelled with no result, then both collections are
			// cleared so they are not called again.
			for (ResultCallback callback : (CopyOnWriteArrayList<ResultCallback>) thiz.callbacks) {
				callback.onResult(null, true);
			}
			clearCollections();
			break;
		}
		default:
			super.onCancelled();
		}
	}

	@Override
	public void onCancelled(Object data) {
		// Called on the UI thread instead of onPostExecute when the task was cancelled; data is
		// what doInBackground returned.
		switch (taskType) {
		case 5: {
			BaseAsyncTask thiz = (BaseAsyncTask) target;
			for (ResultCallback callback : (CopyOnWriteArrayList<ResultCallback>) thiz.callbacks) {
				callback.onResult(data, true);
			}
			clearCollections();
			break;
		}
		case 8: {
			final PaymentDriverZvt thiz = (PaymentDriverZvt) target;
			ExecutionResult result = (ExecutionResult) data;

			// For payments a cancelled run still closes the progress dialog and delivers the
			// ExecutionResult, which on cancel carries resultCode -1.
			if (thiz.state != null) {
				((SimpleAlertDialog) thiz.state).dismiss();
			}
			if (thiz.listener != null) {
				((payment.driver.ResultCallback) thiz.listener).deliverResult(result);
			}
			break;
		}
		default:
			super.onCancelled(data);
		}
	}

	@Override
	public void onPostExecute(Object data) {
		// Runs on the UI thread after a run that was not cancelled.
		switch (taskType) {

		case 5: {
			BaseAsyncTask thiz = (BaseAsyncTask) target;
			for (ResultCallback callback : (CopyOnWriteArrayList<ResultCallback>) thiz.callbacks) {
				callback.onResult(data, false);
			}
			clearCollections();
			break;
		}
		case 4: {
			// Null or empty text means the preview loaded; any other text is an error shown as a
			// toast.
			String text = (String) data;
			super.onPostExecute(text);

			EditDialog thiz = (EditDialog) target;
			View buttonOrTipView = thiz.hiddenOrShortcutView;
			TextView messageText = (TextView) thiz.primaryView;

			// Hides the view made visible in onPreExecute type 4.
			buttonOrTipView.setVisibility(View.GONE);
			if (text != null && text.length() > 0) {
				AppUtils.showToastShort(thiz.getContext(), text);
			}
			EditDialog.bindKeyAdapter(thiz);
			ArrayList list = (ArrayList) thiz.listOrDefaultSwitch;
			// With no rows the message text wraps its content; once rows exist its height is set
			// to 0.
			if (list == null || list.size() == 0) {
				messageText.getLayoutParams().height = LinearLayout.LayoutParams.WRAP_CONTENT;
			} else {
				messageText.getLayoutParams().height = 0;
			}
			break;
		}

		case 9: {
			Message2 result = (Message2) data;
			SoftwareUpdateDialog dialog = (SoftwareUpdateDialog) target;

			// Only an info result enables installation; an error result shows its text and removes
			// the positive button.
			if (result != null && result.isInfo()) {
				dialog.setProgress(100);
				dialog.setMessageResource(R.string.txt_downloadCompleteReadToInstall);
				dialog.setPositiveButtonResource(R.string.lbl_updateInstall);
			} else {
				dialog.setPositiveButton(null);
				dialog.setMessage(result.text);
			}
			break;
		}

		case 8: {
			final ExecutionResult result = (ExecutionResult) data;
			final PaymentDriverZvt thiz = (PaymentDriverZvt) target;
			try {
				try {
					// Closing the progress dialog is guarded on its own so a failure there still
					// lets the result reach the listener.
					if (thiz.state != null && ((SimpleAlertDialog) thiz.state).isShowing()) {
						((SimpleAlertDialog) thiz.state).dismiss();
					}
				} catch (final Exception ex) {
					AppLogger.wtfException("PaymentDriverZVT.onPostExecute: Exception while closing progress dialog", ex);
				}
				if (thiz.listener != null) {
					((payment.driver.ResultCallback) thiz.listener).deliverResult(result);
				}
			} catch (final Exception ex) {
				AppLogger.wtfException("PaymentDriverZVT.onPostExecute: failed with", ex);
			}
			break;
		}
		default:
			super.onPostExecute(data);
		}
	}

	@Override
	public void onPreExecute() {
		// Runs on the UI thread before doInBackground; only the export preview adds work, showing
		// its view.
		switch (taskType) {
		case 4: {
			super.onPreExecute();
			EditDialog thiz = (EditDialog) target;
			thiz.hiddenOrShortcutView.setVisibility(View.VISIBLE);
			break;
		}
		case 5:
			super.onPreExecute();
			break;
		default:
			super.onPreExecute();
		}
	}

	@Override
	public void onProgressUpdate(Object[] messages) {
		// Receives what publishProgress was given; only the first element is used in each handled
		// type.
		switch (taskType) {
		case 9: {
			// versionCode is the percentage and versionName the label, both filled in by the
			// download branch.
			UpdateInfo[] updateInfoArray = (UpdateInfo[]) messages;
			super.onProgressUpdate(updateInfoArray);

			UpdateInfo updateInfo = updateInfoArray[0];
			SoftwareUpdateDialog dialog = (SoftwareUpdateDialog) target;
			dialog.setProgress(updateInfo.versionCode);
			dialog.setMessage(updateInfo.versionName);
			break;
		}
		case 8: {
			String[] message = (String[]) messages;
			super.onProgressUpdate(message);
			final PaymentDriverZvt thiz = (PaymentDriverZvt) target;

			// Payment progress texts go into the progress dialog held in the driver's state field,
			// if one exists.
			SimpleAlertDialog alertDialog = (SimpleAlertDialog) thiz.state;
			if (alertDialog != null) {
				alertDialog.setMessage(message[0]);
			}
			break;
		}
		case 5: {
			BaseAsyncTask thiz = (BaseAsyncTask) target;
			// Listeners are stored in a CopyOnWriteArrayList, so one listener may add or remove
			// listeners during this loop without disturbing it.
			for (Consumer2 listener : (CopyOnWriteArrayList<Consumer2>) thiz.listeners) {
				listener.accept(messages[0]);
			}
			break;
		}
		default:
			super.onProgressUpdate(messages);
		}
	}
}
