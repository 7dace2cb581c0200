/*
 * Implements one payment driver with two behaviours chosen by the mode given at construction. EVIS
 * charges a card through a background EvisCardTask while a busy dialog is shown, and SUMUP hands
 * the amount to an external payment app by intent. Mode 0 selects EVIS; any other value takes the
 * default branches of isAvailable, execute and getPrintableText, while getTransactionData and
 * setListener test for mode 1 itself. The payload and pendingTask fields change meaning with the
 * mode, and the merchant ID that requestReceiptData and the writeJsonReceipt fallback read from
 * payload is only stored by executeSumup.
 */
package payment.driver;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.StrictMode;

import app.accounting.PaymentDriverBase;
import app.notification.ThemedActivity;
import app.model.tse.BaseActivity;
import app.model.tse.SimpleAlertDialog;
import logging.ExceptionLogger;
import app.files2.Utility;
import app.group.User;
import app.helper.DbUtility;
import app.ui.helpers.AppUtils;
import app.log.AppLogger;
import app.network.NetworkHttpRequest;
import app.network.NetworkManager;
import app.receipt.Receipt;
import app.model.tse.ActivityResultListener;
import app.settings3.Conversions;
import app.settings3.LicenseManager;
import app.settings3.SettingKey;
import app.startup2.AppStartup;
import time.DateTime;

import com.pepperm.cashbox.demo.R;

import java.text.DecimalFormat;
import java.util.UUID;

import org.json.JSONObject;

public final class MultiPaymentDriver extends PaymentDriverBase {
	/**
	 * Receives the result of a SumUp payment; set through setListener in SUMUP mode only.
	 */
	public Object executionListener;
	/**
	 * Mode values compared against the constructor argument: 0 selects EVIS and 1 SUMUP.
	 */
	private final static int EVIS = 0;
	private final static int SUMUP = 1;
	public final int mode;

	// EVIS: the progress dialog; SUMUP: the configured merchant ID
	public Object payload;
	/**
	 * EVIS: the EvisCardTask started by executeEvis; SUMUP: cast to ActivityResultListener and
	 * registered on the activity before the payment app starts, so by then it must hold such a
	 * listener.
	 */
	public Object pendingTask;

	public MultiPaymentDriver(int mode) {
		super(0);
		this.mode = mode;
	}

	@Override
	public final boolean isAvailable() {
		switch (mode) {
			case EVIS:
				// EVIS is offered only with licensed feature 6, and every other mode is always
				// available.
				return LicenseManager.hasLicensedFeature(6);
			default:
				return true;
		}
	}

	@Override
	public final void execute(Context ctx, String configuration, Receipt receipt, String paymentMethodName) {
		switch (mode) {
			case EVIS:
				executeEvis(ctx, configuration, receipt, paymentMethodName);
				return;
			default:
				executeSumup(ctx, configuration, receipt, paymentMethodName);
				return;
		}
	}

	@Override
	public final String getPrintableText(String transactionDataJSON) {
		switch (mode) {
			case EVIS:
				return getEvisPrintableText(transactionDataJSON);
			default:
				return getSumupPrintableText(transactionDataJSON);
		}
	}


	@Override
	public TerminalInfo getTransactionData(String json) {
		// Only SUMUP transaction JSON is parsed here; every other mode uses the base
		// implementation.
		switch (mode) {
			case SUMUP:
				return getPaymentTransactionData(json);
			default:
				return super.getTransactionData(json);
		}
	}

	@Override
	public void setListener(ResultCallback listener) {
		// In SUMUP mode the listener goes only to executionListener, where the SUMUP paths call
		// deliverResult, and the base class never receives it; other modes leave the switch and
		// reach super.setListener.
		switch (mode) {
			case SUMUP:
				this.executionListener = listener;
				return;
			default:
		}
		super.setListener(listener);
	}


	/**
	 * Joins the card application's aid and each EMV value into one slash-separated string, in the
	 * order of names(). For example, aid A0 with values 9F and 00 gives A0/9F/00. A null emvArray
	 * gives an empty string, and an empty one gives just the aid, because the loop never runs and
	 * names() is not called.
	 */
	public static String collectEmvData(JSONObject emvArray, JSONObject cardApplicationData) {
		if (emvArray != null) {
			String emvData = "" + AppUtils.getStringOrDefault(cardApplicationData, "aid", "");
			for (int i = 0; i < emvArray.length(); i++) {
				try {
					// Each entry has its own try, so a value that fails to read is logged and
					// skipped without dropping the others.
					emvData += "/" + emvArray.get(emvArray.names().get(i).toString()).toString();
				} catch (Exception e) {
					ExceptionLogger.logException(e, new StringBuilder("PaymentDriverSumup.getAllJsonKeys: Error while accessing the JSON Object containing the emv data."), " ", "Speedy");
				}
			}
			return emvData;
		} else {
			return "";
		}
	}

	/**
	 * Flattens a receipt JSON into the transaction JSON stored for the payment, which
	 * getSumupPrintableText and getPaymentTransactionData read back. transaction_data,
	 * merchant_data.merchant_profile and transaction_data.amount are required, and their absence
	 * throws. The card, card reader, card application and EMV objects are fetched with opt, so a
	 * missing one does not throw at lookup.
	 */
	public static JSONObject writeJsonReceipt(MultiPaymentDriver driver, String transactionID, JSONObject jsonreceipt) {
		JSONObject json3 = new JSONObject();
		try {
			JSONObject transaction_data = jsonreceipt.getJSONObject("transaction_data");
			JSONObject card = transaction_data.optJSONObject("card");
			JSONObject merchant_profile = jsonreceipt.getJSONObject("merchant_data").getJSONObject("merchant_profile");
			JSONObject cardapplication_data = jsonreceipt.optJSONObject("card_application_data");
			JSONObject emv_data = jsonreceipt.optJSONObject("emv_data");


			PaymentProvider testSenseId = PaymentProvider.GENERIC;
			json3.put("provider", "SUMUP".toLowerCase());
			json3.put("status", "success");
			json3.put("transactionID", AppUtils.getStringOrDefault(transaction_data, "transaction_code", ""));
			json3.put("paymentType", AppUtils.getStringOrDefault(transaction_data, "payment_type", ""));
			json3.put("merchantID", AppUtils.getStringOrDefault(merchant_profile, "merchant_code", ""));
			json3.put("terminalID", AppUtils.getStringOrDefault(transaction_data.optJSONObject("card_reader"), "code", ""));
			json3.put("cardType", AppUtils.getStringOrDefault(card, "type", ""));
			// Only the last four digits are kept, behind three asterisks; for example,
			// last_4_digits 1234 gives ***1234.
			json3.put("PAN", "***" + AppUtils.getStringOrDefault(card, "last_4_digits", ""));
			json3.put("timestamp", AppUtils.getStringOrDefault(transaction_data, "timestamp", ""));
			json3.put("entryMode", AppUtils.getStringOrDefault(transaction_data, "entry_mode", ""));
			// Two decimals followed by the currency, e.g. 12.5 and EUR give 12.50 EUR; getDouble
			// throws when amount is missing or not numeric, which sends the method to the
			// fallback.
			String amount = new DecimalFormat("0.00").format(transaction_data.getDouble("amount")) + " " + AppUtils.getStringOrDefault(transaction_data, "currency", "");
			json3.put("amount", amount);
			String emvData = collectEmvData(emv_data, cardapplication_data);
			json3.put("emvData", emvData);

		} catch (Exception ex) {
			// The partly filled object is discarded and replaced by a minimal one holding
			// provider, status error, the given transactionID and the merchant ID from payload. A
			// payload that is not a String throws in that fallback, is only logged, and leaves the
			// returned object incomplete.
			ExceptionLogger.logException(ex, new StringBuilder("PaymentDriverSumup.writeJsonReceipt: error while generating the json object: "), " ", "Speedy");
			try {
				json3 = new JSONObject();
				PaymentProvider testSenseId = PaymentProvider.GENERIC;
				json3.put("provider", "SUMUP".toLowerCase());
				json3.put("status", "error");
				json3.put("transactionID", transactionID);
				json3.put("merchantID", (String) driver.payload);
			} catch (Exception ex2) {
				ExceptionLogger.logException(ex2, new StringBuilder("PaymentDriverSumup.writeJsonReceipt: error while generating replacement receipt text: "), " ", "Speedy");
			}
		}
		return json3;
	}

	/**
	 * Starts a payment in the external app and returns at once. Each path that cannot start it
	 * sends a result with code -1 and a message to executionListener, or only logs a warning when
	 * no listener is set. A started payment reports back through the activity result for request
	 * code 9973, not through this method.
	 */
	private void executeSumup(final Context ctx, final String configuration, final Receipt receipt, final String paymentMethodName) {
		AppLogger.debug("Speedy", "PaymentDriverSumup.execute: called for receiptID=" + receipt.receiptId + ", configuration='" + configuration + "', paymentMethod='" + paymentMethodName + "'...");
		// Zero and negative amounts are rejected before any setting is read, so refunds never
		// reach the payment app.
		if (receipt.getAmountGiven() <= 0) {
			AppLogger.error("Speedy",
					"PaymentDriverSumup.execute: refunds are not supported by sumup. Receipt amount is " + receipt.getAmountGiven());
			ExecutionResult result = new ExecutionResult();
			result.resultCode = -1;
			result.resultMessage = DbUtility.resolveResourceString(DbUtility.appContext, R.string.txt_payment_negativeAmountsNotSupported);
			if (this.executionListener != null) {
				AppLogger.debug("Speedy", "PaymentDriverSumup.execute: call onExecutionFinished listener...");
				((ResultCallback) this.executionListener).deliverResult(result);
			} else {
				AppLogger.warn("Speedy", "PaymentDriverSumup.execute: no onExecutionFinished listener registered!!");
			}
			return;
		}

		DbUtility.requireContext();
		// The configuration is kept as the merchant ID, which requestReceiptData and the
		// writeJsonReceipt fallback read back.
		payload = configuration;

		try {
			String affiliateKey = "YOUR_SUMUP_AFFILIATE_KEY";
			String currency = AppStartup.normalizeCurrencyCode(SettingKey.CURRENCY.getValue(), true);
			// A fresh random UUID is made on each call and sent as the foreign transaction ID.
			String transactionID = UUID.randomUUID().toString();
			// Cashbox name, receipt label and number, plus the current user's name unless userId
			// is -1; e.g. Shop, Receipt 42 for userId -1.
			String title = SettingKey.CASHBOX_NAME.getValue()
					+ ", "
					+ DbUtility.resolveResourceString(DbUtility.appContext, R.string.lbl_receipt)
					+ " "
					+ receipt.getReceiptNumber()
					+ ((User.currentUser().userId == -1L) ? "" : (", " + User.currentUser().getName()));


			Intent sumupIntent = new Intent("com.sumup.payment", Uri.parse("sumupmerchant://pay/1.0"));
			sumupIntent.putExtra("app-id", "YOUR_SUMUP_APP_ID");
			sumupIntent.putExtra("affiliate-key", affiliateKey);
			// Passed as returned by getAmountGiven, not converted to cents as the EVIS path does.
			sumupIntent.putExtra("amount", receipt.getAmountGiven());
			sumupIntent.putExtra("currency", currency);
			sumupIntent.putExtra("foreign-tx-id", transactionID);
			sumupIntent.putExtra("title", title);
			sumupIntent.putExtra("receipt-email", "");
			sumupIntent.putExtra("addition-info", "");
			sumupIntent.putExtra("skip-screen-success", true);

			// probe intent to check whether the SumUp app is installed
			Intent intent = new Intent("com.sumup.payment", Uri.parse("sumupmerchant://pay/1.0"));
			intent.putExtra("app-id", ctx.getPackageName());

			// resolveActivity returns null when no installed app handles the probe, which leads to
			// the not-installed result instead of a failed start.
			if (ctx.getPackageManager().resolveActivity(intent, 0) != null) {
				// The found activity must be a ThemedActivity; otherwise the cast throws and the
				// catch below reports an internal error.
				Activity activity = BaseActivity.findActivity(ctx);
				AppLogger.debug("Speedy", "PaymentDriverSumup.execute: call sumup activity. Amount=" + receipt.getAmountGiven() + ",  currency='" + currency + "'"
						+ ", txID='" + transactionID + "'"
						+ ", title='" + title + "'");

				((ThemedActivity) activity).registerResultListener((ActivityResultListener) pendingTask);
				((ThemedActivity) activity).startActivityForResult(sumupIntent, 9973);
			} else {
				ExecutionResult result = new ExecutionResult();
				result.resultCode = -1;
				result.resultMessage = DbUtility.resolveResourceString(DbUtility.appContext, R.string.txt_paymentMethodDriver_sumup_appNotInstalled);
				AppLogger.warn("Speedy", "PaymentDriverSumup.execute: sumup app is not installed!");
				if (this.executionListener != null) {
					AppLogger.debug("Speedy", "PaymentDriverSumup.execute: call onExecutionFinished listener...");
					((ResultCallback) this.executionListener).deliverResult(result);
				} else {
					AppLogger.warn("Speedy", "PaymentDriverSumup.execute: no onExecutionFinished listener registered!!");
				}
			}
		} catch (Exception ex) {
			// Any exception, such as a failed cast or a setting that cannot be read, is reported
			// as the internal-error text followed by the exception class and message.
			AppLogger.error("Speedy", "PaymentDriverSumup.execute: catched " + ex.getClass().toString() + " " + ex.getMessage());
			ExecutionResult result = new ExecutionResult();
			result.resultCode = -1;
			result.resultMessage = DbUtility.resolveResourceString(DbUtility.appContext, R.string.txt_internalError) + ex.getClass().toString() + " " + ex.getMessage();
			if (this.executionListener != null) {
				AppLogger.debug("Speedy", "PaymentDriverSumup.execute: call onExecutionFinished listener...");
				((ResultCallback) this.executionListener).deliverResult(result);
			} else {
				AppLogger.warn("Speedy", "PaymentDriverSumup.execute: no onExecutionFinished listener registered!!");
			}
		}
	}

	/**
	 * Renders a stored transaction JSON as receipt markup made of rules, centered bold headings
	 * and label-value rows. Empty input returns an empty string, and unparsable JSON or a missing
	 * status returns text beginning with ERROR. A status other than success or error leaves the
	 * text empty before the final step.
	 */
	private String getSumupPrintableText(String transactionDataJSON) {
		String text = "";
		if (transactionDataJSON.length() != 0) {
			DbUtility.requireContext();
			JSONObject transactionData;
			String status = "";
			try {
				transactionData = new JSONObject(transactionDataJSON);
				status = transactionData.get("status").toString();
			} catch (Exception ex) {
				AppLogger.error("Speedy",
						"PaymentDriverSumup.getPrintableText: error JSON does not contain any information on the transaction status or " + ex
								.getClass().toString() + " " + ex.getMessage());
				StringBuilder builder = new StringBuilder("ERROR ");
				if (Conversions.describeException(ex, builder) != null) {
					text = ExceptionLogger.withMessage(ex, new StringBuilder(" "));
				}
				return builder.append(text).toString();
			}
			if (status.equals("success")) {
				String html = "<hr>";
				try {
					html = "<hr><center><bold>" + DbUtility.resolveResourceString(DbUtility.appContext, R.string.txt_payment_result_success) + "</bold><br></center>";
					html += "<center>" + DbUtility.resolveResourceString(DbUtility.appContext, R.string.txt_payment_transactionFooter_success) + "<br></center>";
					html += "<br>";
					html += "<justify>" + DbUtility.resolveResourceString(DbUtility.appContext, R.string.lbl_payment_transactionID) + "<|>" + AppUtils.getStringOrDefault(transactionData, "transactionID", "") + "</justify>" + "<br>";
					html += "<justify>" + DbUtility.resolveResourceString(DbUtility.appContext, R.string.lbl_payment_merchantID) + "<|>" + AppUtils.getStringOrDefault(transactionData, "merchantID", "") + "</justify>" + "<br>";
					html += "<justify>" + DbUtility.resolveResourceString(DbUtility.appContext, R.string.lbl_payment_terminalID) + "<|>" + AppUtils.getStringOrDefault(transactionData, "terminalID", "") + "</justify>" + "<br>";
					// The ISO timestamp is parsed and reformatted with Utility.dateTimeFormat; if
					// any row throws, the catch keeps the rows already built in html and adds the
					// exception text.
					html += "<justify>" + DbUtility.resolveResourceString(DbUtility.appContext, R.string.lbl_date) + "<|>" + Utility.parseDateTimeIso(AppUtils.getStringOrDefault(transactionData, "timestamp", "")).format(Utility.dateTimeFormat) + "</justify>" + "<br>";
					html += "<justify>" + DbUtility.resolveResourceString(DbUtility.appContext, R.string.lbl_payment_paymentType) + "<|>" + AppUtils.getStringOrDefault(transactionData, "paymentType", "") + "</justify>" + "<br>";
					html += "<justify>" + DbUtility.resolveResourceString(DbUtility.appContext, R.string.lbl_payment_cardType) + "<|>" + AppUtils.getStringOrDefault(transactionData, "cardType", "") + "</justify>" + "<br>";
					html += "<justify>" + DbUtility.resolveResourceString(DbUtility.appContext, R.string.lbl_payment_personalAccountNumber) + "<|>" + AppUtils.getStringOrDefault(transactionData, "PAN", "") + "</justify>" + "<br>";
					html += "<justify>" + DbUtility.resolveResourceString(DbUtility.appContext, R.string.lbl_payment_entryMode) + "<|>" + AppUtils.getStringOrDefault(transactionData, "entryMode", "") + "</justify>" + "<br>";
					html += "<justify>" + DbUtility.resolveResourceString(DbUtility.appContext, R.string.lbl_amount) + "<|>" + AppUtils.getStringOrDefault(transactionData, "amount", "") + "</justify>" + "<br>";
					text = html + "<left>" + DbUtility.resolveResourceString(DbUtility.appContext, R.string.lbl_payment_emvData) + " " + AppUtils.getStringOrDefault(transactionData, "emvData", "") + "</left>" + "<br>";
				} catch (Exception ex) {
					AppLogger.error("Speedy", "PaymentDriverSumup.getPrintableText: error while generating the printable text"
							+ ex.getClass().toString() + " " + ex.getMessage());
					StringBuilder builder = new StringBuilder();
					builder.append(html);
					if (Conversions.describeException(ex, builder) != null) {
						text = ExceptionLogger.withMessage(ex, new StringBuilder(" "));
					}
					text = eu.elnerex.mapi.opi.ch.a_2.i(builder, text, "<br>");
				}
			} else if (status.equals("error")) {
				// Error receipts carry only the transaction ID and merchant ID rows, the fields
				// that the writeJsonReceipt fallback fills.
				String html = "<hr>";
				try {
					html = "<hr><center><bold>" + DbUtility.resolveResourceString(DbUtility.appContext, R.string.txt_payment_result_success) + "</bold><br></center>";
					html += "<center>" + DbUtility.resolveResourceString(DbUtility.appContext, R.string.txt_payment_transactionFooter_error) + "<br></center>";
					html += "<br>";
					html += "<justify>" + DbUtility.resolveResourceString(DbUtility.appContext, R.string.lbl_payment_transactionID) + "<|>" + AppUtils.getStringOrDefault(transactionData, "transactionID", "") + "</justify>" + "<br>";
					text = html + "<justify>" + DbUtility.resolveResourceString(DbUtility.appContext, R.string.lbl_payment_merchantID) + "<|>" + AppUtils.getStringOrDefault(transactionData, "merchantID", "") + "</justify>" + "<br>";
				} catch (Exception ex) {
					AppLogger.error("Speedy", "PaymentDriverSumup.getPrintabeText: error could not generate the error transaction receipt."
							+ ex.getClass().toString() + " " + ex.getMessage());
					StringBuilder builder = new StringBuilder();
					builder.append(html);
					if (Conversions.describeException(ex, builder) != null) {
						text = ExceptionLogger.withMessage(ex, new StringBuilder(" "));
					}
					text = eu.elnerex.mapi.opi.ch.a_2.i(builder, text, "<br>");
				}
			}
			text = aavax.xml.stream.a_2.h(text, "<hr>");
		}
		return text;
	}


	/**
	 * Fetches the receipt JSON for a transaction from the receipt service, with the merchant ID
	 * from payload as the mid query parameter. The call blocks the calling thread, and the thread
	 * policy is set to permit all so the request is not rejected there. Returns the parsed object
	 * only for HTTP 200, and null for other codes, network errors or unparsable bodies.
	 */
	public JSONObject requestReceiptData(String transactionID) {
		String globalMerchantID = (String) payload;
		String httpString = "https://receipts-ng.sumup.com/v0.1/receipts/" + transactionID + "?mid=" + globalMerchantID;
		JSONObject jsonResult = null;
		try {
			StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
			StrictMode.setThreadPolicy(policy);
			String result;
			NetworkHttpRequest request = new NetworkHttpRequest();
			NetworkManager.getInstance().enableTLS("receipts-ng.sumup.com", null, true);
			AppLogger.debug("Speedy", "PaymentDriverSumup: do network call...");
			result = request.request(httpString, null, null);
			AppLogger.debug("Speedy", "PaymentDriverSumup: network call done.");
			if (request.lastResponseCode == 200) {
				jsonResult = new JSONObject(result);
			} else {
				AppLogger.error("Speedy", "PaymentDriverSumup.requestReceiptData: http error " + request.lastResponseCode + " for url " + httpString);
			}
		} catch (Exception ex) {
			AppLogger.error("Speedy", "PaymentDriverSumup.requestReceipt: error while performing the http request. " + ex.getClass().toString() + ex.getMessage());
		}
		return jsonResult;
	}





	/**
	 * Shows a busy dialog titled with the payment method, with a cancel button and no close
	 * button, and stores it in payload. Then starts an EvisCardTask with the device address,
	 * device info and amount in cents, and returns without waiting for the task.
	 */
	private void executeEvis(Context ctx, final String configuration, final Receipt receipt, final String paymentMethodName) {
		SimpleAlertDialog alertDialog = new SimpleAlertDialog(ctx);
		this.payload = alertDialog;
		alertDialog.setTitleText(paymentMethodName);
		alertDialog.setIndeterminateVisible(true);
		alertDialog.setCloseButtonVisible(false);
		alertDialog.setNegativeButton(DbUtility.resolveResourceString(DbUtility.appContext, R.string.lbl_cancel));
		alertDialog.busy = true;
		alertDialog.show();
		alertDialog.setOnDismissListener(new androidx.fragment.app.r_2(1, this));

		final EvisTaskParams evisParams = new EvisTaskParams();
		evisParams.deviceAddress = "";
		evisParams.deviceInfo = "";
		evisParams.amount = 0;

		// configuration format: "<deviceAddress>;<deviceInfo>"
		String[] configArray = configuration.split(";", 2);
		if (configArray.length > 0) {
			evisParams.deviceAddress = configArray[0];
		}
		if (configArray.length > 1) {
			evisParams.deviceInfo = configArray[1];
		}
		// Converted to cents by truncation, e.g. 2.50 becomes 250.
		evisParams.amount = (int) (receipt.getAmountGiven() * 100.0d);
		final AsyncTask asyncTaskToKill = new EvisCardTask(this);
		// Stored before execute is called, so pendingTask already refers to the task when it
		// starts.
		this.pendingTask = asyncTaskToKill;
		asyncTaskToKill.execute(new EvisTaskParams[]{evisParams});
	}

	/**
	 * Renders an EVIS transaction JSON as receipt markup with a success heading, the driver name,
	 * card ID, customer number, and old and new credit in the configured currency. Empty input
	 * returns an empty string, and a parse failure or missing status returns the exception class
	 * and message. A status other than success or error returns an empty string.
	 */
	private String getEvisPrintableText(String transactionDataJSON) {
		String text = "";
		if (transactionDataJSON.length() != 0) {
			DbUtility.requireContext();
			JSONObject transactionData;
			String status = "";
			try {
				transactionData = new JSONObject(transactionDataJSON);
				status = transactionData.get("status").toString();
			} catch (Exception ex) {
				AppLogger.error("Speedy", "PaymentDriverEvis.getPrintableText: error JSON does not contain any information on the transaction status or "
						+ ex.getClass().toString() + " " + ex.getMessage());
				return ex.getClass().toString() + " " + ex.getMessage();
			}
			if (status.equals("success")) {
				try {
					String html = "<hr>";
					html += "<center><bold>" + DbUtility.resolveResourceString(DbUtility.appContext, R.string.txt_payment_result_success) + "</bold></center>" + "<br>";
					html += "<center><bold>" + DbUtility.resolveResourceString(DbUtility.appContext, R.string.txt_paymentMethodDriver_evis) + "</bold></center>" + "<br>";
					// optString gives an empty string for a missing cardId or userNumber, and
					// optDouble gives 0.0 for missing credits, so absent fields do not throw here.
					html += "<justify>" + DbUtility.resolveResourceString(DbUtility.appContext, R.string.lbl_payment_cardId) + "<|>" + transactionData.optString("cardId") + "</justify>" + "<br>";
					html += "<justify>" + DbUtility.resolveResourceString(DbUtility.appContext, R.string.lbl_customerNumber) + "<|>"	+ transactionData.optString("userNumber") + "</justify>" + "<br>";
					html += "<justify>" + DbUtility.resolveResourceString(DbUtility.appContext, R.string.txt_paymentMethodDriver_evis_oldCredit) + "<|>"		+ Utility.formatRounded(transactionData.optDouble("oldAmount", 0.0), 2, Utility.twoDecimalFormat) + " " + SettingKey.CURRENCY.getValue() + "</justify>" + "<br>";
					html += "<justify>" + DbUtility.resolveResourceString(DbUtility.appContext, R.string.txt_paymentMethodDriver_evis_newCredit) + "<|>"		+ Utility.formatRounded(transactionData.optDouble("newAmount", 0.0), 2, Utility.twoDecimalFormat) + " " + SettingKey.CURRENCY.getValue() + "</justify>" + "<br>";
					text = html + "<hr>";
				} catch (Exception ex) {
					// On failure only the log is written and text stays empty, so no partial rows
					// are returned, unlike the SUMUP renderer.
					ExceptionLogger.logException(ex, new StringBuilder("PaymentDriverSumup.getPrintableText: error while generating the printable Text"), " ", "Speedy");
				}
			} else if (status.equals("error")) {
				text = "<hr>";
				try {
					text += "<center><bold>" + DbUtility.resolveResourceString(DbUtility.appContext, R.string.lbl_error) + "</bold></center>" + "<br>";
					text += "<hr>";
				} catch (Exception ex) {
					ExceptionLogger.logException(ex, new StringBuilder("PaymentDriverSumup.getPrintabeText: error could not generate the error transaction receipt."), " ", "Speedy");
				}
			}
		}
		return text;
	}

	/**
	 * Copies terminal ID, timestamp and masked PAN from the SUMUP transaction JSON into a
	 * TerminalInfo, with -1 and "-1" as the fixed numeric and signature values. When any step
	 * throws, such as on unparsable JSON, a warning is logged and null is returned.
	 */
	private TerminalInfo getPaymentTransactionData(String zvtTerminalInfo) {
		TerminalInfo transactionData = null;
		try {
			JSONObject transactionDataObject = new JSONObject(zvtTerminalInfo);
			String tseID = AppUtils.getStringOrDefault(transactionDataObject, "terminalID", "");
			DateTime tseTimestamp = Utility.parseDateTimeIso(AppUtils.getStringOrDefault(transactionDataObject, "timestamp", ""));
			String processData = AppUtils.getStringOrDefault(transactionDataObject, "PAN", "");
			String signature = "-1";
			transactionData = new TerminalInfo(tseID, tseTimestamp, -1L, processData, signature);
		} catch (Exception ex) {
			AppLogger.warnWithException("PaymentDriverZVT.getTransactionData: Could not parse transactionDataJSON.", ex);
		}
		return transactionData;
	}
}
