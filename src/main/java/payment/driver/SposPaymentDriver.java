/*
 * Runs card payments, refunds, cancellations, recovery and end-of-day closing through an external
 * payment app on the same device, using Android intents launched with startActivityForResult.
 * execute checks NFC, chooses a mode from the receipt amount and its stored transaction data, and
 * sends a connect intent whose result handler continues the flow. startTransaction then sends the
 * amounts in cents, and the results come back through the shared resultListener or other
 * listeners. writeJsonReceipt turns the returned extras and printable receipt into the JSON stored
 * on the receipt, which getPrintableText and getTransactionData read back later. All steps share
 * the mutable fields mode, stage, transactionId and lastIntentData, and finishExecution routes the
 * final result by mode.
 */
package payment.driver;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;

import com.pepperm.cashbox.demo.R;

import java.util.Locale;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

import app.accounting.PaymentDriverBase;
import app.async.SystemClock2;
import app.daldafen.TerminalEndOfDayCallback;
import app.pelsavio.ActivityResultHandler;
import app.files2.Message2;
import app.files2.Utility;
import app.helper.DbUtility;
import app.log.AppLogger;
import app.model.tse.AlertDialog;
import app.model.tse.BaseActivity;
import app.notification.ThemedActivity;
import app.receipt.Receipt;
import app.settings3.LicenseManager;
import app.settings3.PaymentMethod;
import app.settings3.SettingKey;
import app.ui.helpers.AppUtils;
import analytics.Sounds;

/**
 * Flow state is kept in public instance fields, so one instance carries one flow at a time.
 * execute and executeEndOfDay overwrite mode, stage and the host activity when a new flow starts.
 */
public final class SposPaymentDriver extends PaymentDriverBase {
	//RegEx patterns for filtering out the contents of the printable receipt string
	static {
		Pattern.compile("<Text>Betrag:(.*?)</Text>|<Text>Amount:(.*?)</Text>");
	}
	/**
	 * Each receipt pattern has a German alternative, captured in group 1, and an English one,
	 * captured in group 2. Callers take group 1 and fall back to group 2 when it is null. The lazy
	 * group stops at the first closing tag, so "<Text>Terminal-Nr.: 123</Text>" yields " 123",
	 * which is trimmed to "123".
	 */
	public final static Pattern terminalNrPattern = Pattern.compile("<Text>Terminal-Nr.:(.*?)</Text>|<Text>Terminal ID:(.*?)</Text>");
	public final static Pattern traceNrPattern = Pattern.compile("<Text>Trace-Nr.:(.*?)</Text>|<Text>Trace No.:(.*?)</Text>");
	public final static Pattern receiptNrPattern = Pattern.compile("<Text>Beleg:(.*?)</Text>|<Text>Receipt:(.*?)</Text>");
	/**
	 * Matches the first Text element whose content holds at least five '#' in a row, and captures
	 * the whole content. For example "<Text>############1234</Text>" gives "############1234".
	 */
	public final static Pattern panPattern = Pattern.compile("<Text>(.*#{5,}.*?)</Text>");
	public final static Pattern sequenceNrPattern = Pattern.compile("<Text>Folge-Nr.:(.*?)</Text>|<Text>Sequence No.:(.*?)</Text>");
	public final static Pattern cardDataPattern = Pattern.compile("<Text>Kartendaten:(.*?)</Text>|<Text>Card data:(.*?)</Text>");
	/**
	 * Both alternatives are identical, so a match is found in group 1. The literal "<Text>AID:"
	 * does not match an "<Text>EMV-AID:" line, which keeps this field apart from the next one.
	 */
	public final static Pattern aidPattern = Pattern.compile("<Text>AID:(.*?)</Text>|<Text>AID:(.*?)</Text>");
	public final static Pattern emvAidPattern = Pattern.compile("<Text>EMV-AID:(.*?)</Text>|<Text>EMV-AID:(.*?)</Text>");
	public final static Pattern errorCodePattern = Pattern.compile("<Text>Fehler-Nr.:(.*?)</Text>|<Text>Error No.:(.*?)</Text>");
	
	//RegEx patterns for processing the end-of-day merchant receipt
	public final static Pattern eodAmountPattern = Pattern.compile("<Text>Betrag:(.*?)</Text>|<Text>Amount:(.*?)</Text>");
	public final static Pattern eodTerminalNrPattern = Pattern.compile("<Text>Terminal-Nr.:(.*?)</Text>|<Text>Terminal ID:(.*?)</Text>");
	/**
	 * The end-of-day receipt labels its number "Beleg-Nr."/"Receipt No.", while the
	 * per-transaction pattern above expects "Beleg:"/"Receipt:".
	 */
	public final static Pattern eodReceiptNrPattern = Pattern.compile("<Text>Beleg-Nr.:(.*?)</Text>|<Text>Receipt No.:(.*?)</Text>");
	public final static Pattern eodTraceNrPattern = Pattern.compile("<Text>Trace-Nr.:(.*?)</Text>|<Text>Trace No.:(.*?)</Text>");
	public final static Pattern cardTypesPattern = Pattern.compile("<Text>Kartentypen:(.*?)</Text>|<Text>Card types:(.*?)</Text>");

	/**
	 * Host activity, resolved through BaseActivity.findActivity and cast to ThemedActivity to
	 * register result listeners and launch intents. A ClassCastException here is caught by the
	 * surrounding handlers.
	 */
	public Activity activity;
	public Receipt transaction;
	public int resultCode = 0;
	/**
	 * Flow kind: 1 payment, 2 refund, 3 cancel/reversal, 4 end of day, 5 recovery.
	 * finishExecution, writeJsonReceipt and checkPrerequisites branch on it.
	 */
	public int mode = 1;
	/**
	 * Set to the same values as mode, plus 5 in paymentRecovery and 6 in ticketReprint.
	 * writeJsonReceipt checks for 6 to merge the stored extras of the last result.
	 */
	public int stage = 1;
	public boolean awaitingResult = false;
	/**
	 * Set to true only when a cancel is allowed and the payment method's isDefault flag is set.
	 * execute resets it to false at the start of each call.
	 */
	public boolean cancelWithReversalFallback = false;
	/**
	 * A fresh UUID is made in each startTransaction. execute restores it from the stored JSON in
	 * the recovery branch, and it is persisted by paymentRecovery and writeJsonReceipt.
	 */
	public String transactionId = null; //TransactionID for the current transaction, a random UUID
	/**
	 * Replaced by an empty Intent on each execute, so a reprint can only reuse extras stored
	 * during the current flow.
	 */
	public Intent lastIntentData = new Intent(); //Stores the most recent received intent data for a ticket reprint

	public SposPaymentDriver() {
		super(0);
	}

	/**
	 * A method to create a message depending on the status received from the S-POS
	 */
	public static String getStatusMessage(String status) {
		// Null or empty input gives "", so callers can concatenate the result without checks.
		if(status == null || status.isEmpty())
			return "";
		
		// Known statuses get a localized explanation appended after the raw code, for example
		// "FLOW_ALREADY_HAPPENING" followed by a space and the "already in progress" text. Any
		// other status is returned unchanged.
		switch(status) {
			case "STATUS_NOT_INSTALLED":
				return status + " " + DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_paymentMethodDriver_spos_pluginAppNotInstalled);
			case "STATUS_TERMINAL_NOT_OPERATIONAL":
				return status + " " + DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_paymentMethodDriver_terminalNotOperational);
			case "STATUS_PERSONALIZATION_NOT_DONE_YET":
				return status + " " + DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_paymentMethodDriver_terminalNotPersonalized);
			case "STATUS_WBC_KEYS_EXPIRED":
				return status + " " + DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_terminalUpdateNeeded);
			case "FLOW_ALREADY_HAPPENING":
				return status + " " + DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_terminalTransactionAlreadyInProgress);
			// The verification timeout status deliberately shares the default branch and gets no
			// extra text.
			case "STATUS_EMAIL_VERIFICATION_TIMEOUT_SERVER":
			default:
				return status;
		}
	}
	
	/**
	 * A method to retrieve the S-POS ErrorCode from the receipt 
	 */
	public static String getErrorCodeFromReceipt(String printableReceipt) {
		//Filter out the error code from the printable receipt
		if(printableReceipt == null || printableReceipt.isEmpty()) 
			return "";
		
		// Stays "" when the receipt has no error-number line or the captured value is empty.
		String errorCode = "";
		Matcher m = errorCodePattern.matcher(printableReceipt);
		try {
			if(m.find()) {
				// Group 1 holds the German label's value. When that alternative did not match,
				// group 1 is null and group 2 holds the English one.
				errorCode =  m.group(1) == null ? m.group(2) : m.group(1);
				if(errorCode != null && !errorCode.isEmpty())
					errorCode = errorCode.trim();
				else
					errorCode = "";
			}
		}
		catch (Exception e) {
			// A failure is only logged, and the method still returns whatever errorCode held at
			// that point.
			AppLogger.wtfException("PaymentDriverSPOS.getErrorCodeFromSPOSReceipt", e);
		}
		
		return errorCode;
	}
	
	/**
	 * A method to finish the payment depending on the given error codes.
	 */
	public final void finishWithErrorCode(String errorCode) {
		// Null is handled before the switch because switching on a null String throws a
		// NullPointerException.
		if(errorCode == null) {
			finishExecution(-1, DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_internalError), null);
			return;
		}
		
		// Every branch finishes with result code -1; only the message differs. Unknown codes fall
		// back to the generic internal error text.
		switch(errorCode) {
			case "CARD_PAYMENT_NOT_ONBOARDED":
				finishExecution(-1, DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_pinonglas_not_onboarded), null);
				break;
			case "APP_ID_INVALID":
				finishExecution(-1, DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_pinonglas_app_id_invalid), null);
				break;
			case "ANOTHER_APP_ID_CONNECTED":
				finishExecution(-1, DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_pinonglas_another_app_id_connected), null);
				break;
			default:
				finishExecution(-1, DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_internalError), null);
				break;
		}
	}
	
	/**
	 * Repeats the last S-POS message to recover a transaction that was interrupted prematurely.
	 */
	public final void paymentRecovery(Context context) {
		try {
			//When no transactionData exists yet, remember the transaction ID so the transaction can be recovered later
			if(transaction.getPaymentTransactionData() == null || transaction.getPaymentTransactionData().isEmpty()) {
				JSONObject receiptJSON = new JSONObject();
				receiptJSON.put("sposTransactionID", transactionId);
				receiptJSON.put("isRecoveryPossible", true);
				transaction.setPaymentTransactionData(receiptJSON.toString());
			}
			// Recovery stage; the shared resultListener receives the repeated message under this
			// stage.
			stage = 5;
			// Blocks the calling thread for 2000 ms before the repeat request is sent.
			Utility.sleepMillis(2000L);
			AppLogger.warn("PaymentDriverSPOS.paymentRecovery");
			
			// Asks the external app to resend its last result. The answer is delivered to
			// resultListener, the same listener used for a normal transaction.
			Intent intent = new Intent("de.spayment.akzeptanz.REPEAT_LAST_MESSAGE");
			intent.putExtra("APP_ID", "YOUR_APP_ID");
			((ThemedActivity) context).setActivityResultListener(resultListener);
			((ThemedActivity) context).startActivityForResult(intent, 0);
		}
		catch(Exception e) {
			AppLogger.wtfException("PaymentDriverSPOS.paymentRecovery caught error", e);
			// Any failure ends the flow through the disconnect step with the generic internal
			// error, so the connection is closed before the result is reported.
			switchDisconnectAndFinish(-1, DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_internalError), null);
		}		
	}
	
	/**
	 * Methods to manage the App to App communication with the S-POS-App.
	 */
	
	/** Executes the "switchDisconnect" step. */
	public final void switchDisconnectAndFinish(int resultCode, String resultMessage, JSONObject resultData) {
		try {
			AppLogger.warn("PaymentDriverSPOS.startSwitchDisconnectAndTriggerResult");
			activity = BaseActivity.findActivity(activity);
			// The result code, message and data are not delivered here. They are handed to
			// SposDisconnectListener, which is registered for the disconnect intent's result.
			Intent intent = new Intent("de.spayment.akzeptanz.S_SWITCH_DISCONNECT");
			intent.putExtra("APP_ID", "YOUR_APP_ID");
			((ThemedActivity) activity).setActivityResultListener(new SposDisconnectListener(this, resultCode, resultMessage, resultData));
			((ThemedActivity) activity).startActivityForResult(intent, 0);
		}
		catch(Exception e) {
			// On failure only a toast is shown. finishExecution is not called on this path, so no
			// result reaches the listener from here.
			AppLogger.wtfException("PaymentDriverSPOS.switchConnect caught error ", e);
			AppUtils.showToastShort(activity, DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_internalError));
		}
	}
	
	/** Starts the "transaction" step with a new TransactionID. */
	public final void startTransaction(Activity activity, Receipt receipt, int transactionKind) { 
		try {
			AppLogger.warn("PaymentDriverSPOS.startTransaction");
			Intent intent = new Intent("de.spayment.akzeptanz.TRANSACTION");
			String tipAmount = null;
			// The tip is always sent as a positive number of cents; for example a tip of 1.50
			// gives Math.round(150.0) = 150. It is formatted with the "000" pattern.
			tipAmount = Utility.formatNumber(Math.round(Math.abs(receipt.getAmountTip()) * 100.0), "000");
			intent.putExtra("de.spayment.akzeptanz.TaxAmount", "000");
			// Language is "en" only when the device language is English; every other language is
			// sent as "de".
			intent.putExtra("de.spayment.akzeptanz.LanguageCode", !Locale.getDefault().getLanguage().equals("en") ? "de" : "en");
			intent.putExtra("de.spayment.akzeptanz.CurrencyISO", "EUR");
			// A new ID is made on each start, which replaces an ID restored during recovery.
			transactionId = UUID.randomUUID().toString();
			intent.putExtra("de.spayment.akzeptanz.TransactionId", transactionId);
			
			String amount = "0";
			switch(transactionKind) {
				// The default branch covers payments (kind 1) and any kind other than 2 or 3.
				default: //Payment
					if(receipt.getAmountTip() > 0.0) {
						// When there is a tip, the base amount excludes it and the tip is sent
						// separately. For example, given 12.50 and tip 2.00 gives Amount 1050 and
						// TipAmount 200.
						amount = Utility.formatNumber(Math.round((receipt.getAmountGiven() - receipt.getAmountTip()) * 100.0), "000");
						intent.putExtra("de.spayment.akzeptanz.TipAmount", tipAmount);
						AppLogger.warn("PaymentDriverSPOS.startTransaction: Start a payment with amount:" + amount + " and tip amount: " + tipAmount);
					}
					else {
						// Math.round absorbs floating-point error: 9.99 * 100 is 998.999..., which
						// rounds to 999.
						amount = Utility.formatNumber(Math.round(receipt.getAmountGiven() * 100.0), "000");
						AppLogger.warn("PaymentDriverSPOS.startTransaction: Start a payment with amount:" + amount);
					}
					intent.putExtra("de.spayment.akzeptanz.Amount", amount);
					intent.putExtra("de.spayment.akzeptanz.TransactionType", "CardPayment");
					AppLogger.warn("PaymentDriverSPOS.startTransaction: Start a payment with amount:" + amount + ",tip amount:" + tipAmount + ", transactionId:" + transactionId);
	            	break;
				case 2: //Refund
					// A refund receipt has a negative amount, so it is negated before conversion;
					// -5.00 becomes 500.
					amount = Utility.formatNumber(Math.round(receipt.getAmountGiven() * -1.0 * 100.0), "000");
					intent.putExtra("de.spayment.akzeptanz.Amount", amount);
					intent.putExtra("de.spayment.akzeptanz.TransactionType", "PaymentRefund");
					AppLogger.warn("PaymentDriverSPOS.startTransaction: Start a refund with amount:" + amount + ", transactionId:" + transactionId);
	            	break;
				case 3: //Cancel
					String transactionData = null;
					//Load the transaction data of the referenced receipt
					JSONObject jsonObject = new JSONObject(Receipt.getById(receipt.referenceReceiptId).getPaymentTransactionData());
					// Absolute values make the sign irrelevant; given -12.50 with tip 2.00 gives
					// (12.50 - 2.00) * 100 = 1050.
					amount = Utility.formatNumber(Math.round((Math.abs(receipt.getAmountGiven()) - Math.abs(receipt.getAmountTip())) * 100.0), "000");
					// The opaque transaction data returned by the original payment identifies
					// which payment the external app reverses.
					transactionData = AppUtils.getStringOrDefault(jsonObject, "sposTransactionData", null);
					intent.putExtra("de.spayment.akzeptanz.TransactionData", transactionData);
					intent.putExtra("de.spayment.akzeptanz.TransactionType", "PaymentReversal");
					// The tip is attached only when it is non-zero. Its value was computed above
					// from the absolute tip.
					if(receipt.getAmountTip() != 0.0) 
						intent.putExtra("de.spayment.akzeptanz.TipAmount", tipAmount);
					intent.putExtra("de.spayment.akzeptanz.Amount", amount);		            
					AppLogger.warn("PaymentDriverSPOS.startTransaction: Start a cancel/reversal with transactionData:" + transactionData + " and amount:" + amount + " and tip amount: " + tipAmount + ", transactionId:" + transactionId);
					break;
			}
			((ThemedActivity) activity).setActivityResultListener(resultListener);
			((ThemedActivity) activity).startActivityForResult(intent, 0);
		}
		catch(Exception e) {
			// Errors are only logged, so no result is delivered from this method when building or
			// launching the intent fails.
			AppLogger.wtfException("PaymentDriverSPOS.startTransaction: caught error ", e);
		}
	}

	/** Starts the "ticketReprint" step. */
	public final void ticketReprint(Activity activity) { 
		try {
			AppLogger.warn("PaymentDriverSPOS.ticketReprint");
			// Stage 6 tells writeJsonReceipt to merge lastIntentData into the reprint result,
			// because the reprint response may lack the transaction extras.
			stage = 6;
			Intent intent = new Intent("de.spayment.akzeptanz.REPRINT_TICKET");
			intent.putExtra("APP_ID", "YOUR_APP_ID");
			((ThemedActivity) activity).setActivityResultListener(resultListener);
			((ThemedActivity) activity).startActivityForResult(intent, 0);
		}
		catch(Exception e) {
			AppLogger.wtfException("PaymentDriverSPOS.ticketReprint caught error", e);
			switchDisconnectAndFinish(-1, DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_internalError), null);
		}
	}

	//Generic method to finish the execution
	public final void finishExecution(int resultCode, String resultMessage, JSONObject resultData) {
		// In end-of-day mode the result goes to endOfDayListener instead of the payment listener.
		// Code 1 passes resultData through; any other code sends error JSON built from the
		// message.
		if(this.mode == 4) { //End of day
			if(resultCode == 1) {
				((TerminalEndOfDayCallback) endOfDayListener).handleResult(Message2.newInfo(), resultData);
				return;
			}
			((TerminalEndOfDayCallback) endOfDayListener).handleResult(Message2.newWarning(), getEndOfDayErrorJSON(resultMessage));
			return;
		}
		ExecutionResult result = new ExecutionResult();
		result.resultCode = resultCode;
		result.resultMessage = resultMessage;
		result.resultData = resultData;
		
		// The result is delivered through the listener held by the base class. If none is
		// registered, the result is only logged and dropped.
		if(listener != null) {
			AppLogger.warn("PaymentDriverSPOS.execute: call onExecutionFinished listener...");
			((ResultCallback) listener).deliverResult(result);
			return;
		}
		AppLogger.error("PaymentDriverSPOS.execute: no onExecutionFinished listener registered!!");
	}
		
	//Processes the print-ready string on the receipt and writes it into a JSON object that gets saved as the receipt's PaymentTransactionData 
	public final JSONObject writeJsonReceipt(Intent intent) {
		// Sum of amount and tip in currency units, computed from the cent strings below.
		double fullAmount = 0.00;
		// Placeholder kept in every receipt field that the patterns below cannot find.
		String defaultString = "Value not found!";
		String transactionType =  "", amount = "", tipAmount = "", transactionData = "", cardCircuit = "", merchantID = "", terminalID = "", 
		 	   printableReceipt = "", terminalNr = defaultString, traceNr = defaultString, receiptNr = defaultString, pan = defaultString,
		 	   sequenceNr = defaultString, aid = defaultString, emvaid = defaultString, cardData = defaultString;
		JSONObject receiptJSON = new JSONObject();
		try {
			//For a ticket reprint, add the extras of the last received transaction result
			try {
				// Intent.putExtras copies every extra of lastIntentData over the current intent,
				// so stored values win wherever both intents have the same key.
				if(this.stage == 6 && lastIntentData != null) {
					intent.putExtras(lastIntentData);
				}
			}
			catch(Exception e) {
				AppLogger.warn("PaymentDriverSPOS.writeJsonReceipt: Failed to load old intentData.");
			}
			//Read the data from the intent into the JSONObject
			transactionType = intent.getStringExtra("de.spayment.akzeptanz.TransactionType");
			amount = intent.getStringExtra("de.spayment.akzeptanz.Amount");
			tipAmount = intent.getStringExtra("de.spayment.akzeptanz.TipAmount");
			transactionData = intent.getStringExtra("de.spayment.akzeptanz.TransactionData");
			cardCircuit = intent.getStringExtra("de.spayment.akzeptanz.CardCircuit");
			merchantID = intent.getStringExtra("de.spayment.akzeptanz.Merchant");
			terminalID = intent.getStringExtra("de.spayment.akzeptanz.TerminalID");
			printableReceipt = intent.getStringExtra("de.spayment.akzeptanz.CustomerReceipt");
			// The lower-case provider tag is what execute compares when deciding whether a later
			// cancel may reference this receipt.
			receiptJSON.put("provider", PaymentProvider.SPOS.name().toLowerCase());
			
			//Compute the full amount and the transactionType here:
			fullAmount = Utility.roundTo((Utility.parseIntOrDefault(amount, false, 0).intValue() + Utility.parseIntOrDefault(tipAmount, false, 0).intValue()) / 100.0, 2);
			// When the app sends no type, it is derived from mode: 2 gives refund, 3 gives
			// reversal, and every other mode, including recovery, gives a card payment.
			if(transactionType == null || transactionType.isEmpty()) {
				switch(this.mode) {
					default:
						transactionType = "CardPayment";
						break;
					case 2:
						transactionType = "PaymentRefund";
						break;
					case 3:
						transactionType = "PaymentReversal";
						break;
				}
			}
			
			//Filter out some of the data from the printableReceipt string
			if(printableReceipt != null && !printableReceipt.isEmpty()) {
				//Filter out the terminalNr from the printable receipt
				Matcher m1 = terminalNrPattern.matcher(printableReceipt);
				try {
					if(m1.find()) {
						// This extraction and the five that follow share one shape. They take the
						// first match, prefer group 1, trim the value, and fall back to
						// defaultString when the value is empty, missing or throws.
						terminalNr = m1.group(1) == null ? m1.group(2) : m1.group(1);
						if(terminalNr != null && !terminalNr.isEmpty())
							terminalNr = terminalNr.trim();
						else
						terminalNr = defaultString;
    				}
					else
						terminalNr = defaultString;
				}
				catch (Exception e) {
					AppLogger.wtfException("PaymentDriverSPOS.filterTerminalNrFromSPOSReceipt", e);
					terminalNr = defaultString;
				}
				//Filter out the traceNr from the printable receipt
				Matcher m2 = traceNrPattern.matcher(printableReceipt);
				try {
					if(m2.find()) {
						traceNr = m2.group(1) == null ? m2.group(2) : m2.group(1);
						if(traceNr != null && !traceNr.isEmpty())
							traceNr = traceNr.trim();
						else
						traceNr = defaultString;
    				}
					else
						traceNr = defaultString;
				}
				catch (Exception e) {
					AppLogger.wtfException("PaymentDriverSPOS.filterTraceNrFromSPOSReceipt", e);
					traceNr = defaultString;
				}
				//Filter out the receiptNr from the printable receipt
				Matcher m3 = receiptNrPattern.matcher(printableReceipt);
				try {
					if(m3.find()) {
						receiptNr = m3.group(1) == null ? m3.group(2) : m3.group(1);
						if(receiptNr != null && !receiptNr.isEmpty())
							receiptNr = receiptNr.trim();
						else
						receiptNr = defaultString;
    				}
					else
						receiptNr = defaultString;
				}
				catch (Exception e) {
					AppLogger.wtfException("PaymentDriverSPOS.filterSPOSReceiptNrFromSPOSReceipt", e);
					receiptNr = defaultString;
				}
				//Filter out the sequenceNr from the printable receipt
				Matcher m4 = sequenceNrPattern.matcher(printableReceipt);
				try {
					if(m4.find()) {
						sequenceNr = m4.group(1) == null ? m4.group(2) : m4.group(1);
						if(sequenceNr != null && !sequenceNr.isEmpty())
							sequenceNr = sequenceNr.trim();
						else
						sequenceNr = defaultString;
    				}
					else
						sequenceNr = defaultString;
				}
				catch (Exception e) {
					AppLogger.wtfException("PaymentDriverSPOS.filterSequenceNrFromSPOSReceipt", e);
					sequenceNr = defaultString;
				}
				//Filter out the cardData from the printable receipt
				Matcher m5 = cardDataPattern.matcher(printableReceipt);
				try {
					if(m5.find()) {
						cardData = m5.group(1) == null ? m5.group(2) : m5.group(1);
						if(cardData != null && !cardData.isEmpty())
							cardData = cardData.trim();
						else
						cardData = defaultString;
    				}
					else
						cardData = defaultString;
				}
				catch (Exception e) {
					AppLogger.wtfException("PaymentDriverSPOS.filterCardDataFromSPOSReceipt", e);
					cardData = defaultString;
				}
				
				//Filter out the aid from the printable receipt
				Matcher m6 = aidPattern.matcher(printableReceipt);
				try {
					if(m6.find()) {
						// The AID pattern's two alternatives are identical, so group 1 is the one
						// that carries the value.
						aid =  m6.group(1) == null ? m6.group(2) : m6.group(1);
						if(aid != null && !aid.isEmpty())
							aid = aid.trim();
						else
						aid = defaultString;
    				}
					else
						aid = defaultString;
				}
				catch (Exception e) {
					AppLogger.wtfException("PaymentDriverSPOS.filterAIDFromSPOSReceipt", e);
					aid = defaultString;
				}
				//Filter out the emvaid from the printable receipt
				Matcher m7 = emvAidPattern.matcher(printableReceipt);
				try {
					if(m7.find()) {
						emvaid =  m7.group(1) == null ? m7.group(2) : m7.group(1);
						if(emvaid != null && !emvaid.isEmpty())
							emvaid = emvaid.trim();
						else
						emvaid = defaultString;
    				}
					else
						emvaid = defaultString;
				}
				catch (Exception e) {
					AppLogger.wtfException("PaymentDriverSPOS.filterEMVAIDFromSPOSReceipt", e);
					emvaid = defaultString;
				}
			}
			//Read the PAN from the intent, fall back to the printable receipt
			try {
				// A missing CardPAN extra makes getStringExtra return null, and the
				// NullPointerException from replace sends control to the receipt fallback below.
				// '#' mask characters become '*'.
				pan = intent.getStringExtra("de.spayment.akzeptanz.CardPAN").replace("#", "*");
			}
			catch(Exception e) {
				if(printableReceipt != null && !printableReceipt.isEmpty()) {
					Matcher m8 = panPattern.matcher(printableReceipt);
					try {
						if(m8.find()) {
							// When no PAN line matches the receipt either, pan keeps
							// defaultString.
							if(m8.group(1) != null && !m8.group(1).isEmpty())
								pan = m8.group(1).replace("#", "*").trim();
						}
					}
					catch (Exception e1) {
						AppLogger.wtfException("PaymentDriverSPOS.filterPANPatternFromSPOSReceipt", e1);
					}
				}
			}
			//Mask the PAN to the ***1234 form
			try {
				// Keeps only the last four characters; "************1234" becomes "***1234". A
				// string shorter than four characters throws, and pan is then kept as it was.
				pan = "***" + pan.substring(pan.length()-4);
			}
			catch(Exception e) {
				AppLogger.errorException("PaymentDriverSPOS.writeJsonReceipt: The reading of PAN failed with", e);
			}
			
			//And finally write the data into a JSONObject that will later be saved into a receipt PaymentTransactionData:
			receiptJSON.put("transactionId", transactionId);
			receiptJSON.put("fullAmount", fullAmount);
			receiptJSON.put("terminalNr", terminalNr);
			receiptJSON.put("traceNr", traceNr);
			receiptJSON.put("sposReceiptNr", receiptNr);
			receiptJSON.put("pan", pan);
			receiptJSON.put("sequenceNr", sequenceNr);
			receiptJSON.put("cardData", cardData);
			receiptJSON.put("aid", aid);
			receiptJSON.put("emvaid", emvaid);
			// "success" selects the full block in getPrintableText; the catch below writes "error"
			// instead.
			receiptJSON.put("status", "success");
			receiptJSON.put("transactionType", transactionType);
			receiptJSON.put("amount", amount);
			receiptJSON.put("tipAmount", tipAmount);
			receiptJSON.put("sposTransactionData", transactionData);
			receiptJSON.put("cardCircuit", cardCircuit);
			receiptJSON.put("merchantID", merchantID);
			receiptJSON.put("terminalID", terminalID);
			// ISO timestamp, parsed back by getPrintableText for the date line and by
			// getTransactionData.
			receiptJSON.put("timestamp", SystemClock2.getCurrentTime().format(Utility.isoDateTime));
		}
		catch(Exception e) {
			// Any failure above discards the partial JSON and leaves only the provider tag and
			// status "error", which getPrintableText renders as the short error block.
			AppLogger.wtfException("PaymentDriverSPOS.writeJsonReceipt: error while generating the json object: ", e);
			try {
				receiptJSON = new JSONObject();
				receiptJSON.put("provider", PaymentProvider.SPOS.name().toLowerCase());
				receiptJSON.put("status", "error");
			}
			catch(Exception e2) {
				AppLogger.wtfException("PaymentDriverSPOS.writeJsonReceipt: error while generating replacement receipt text: ", e);
			}
		}
		return receiptJSON;
	}
	
	@Override
	public final void execute(Context context, String paymentMethodKey, Receipt aTransaction, String paymentMethodName) {
		try {
			//Initialization
			activity = BaseActivity.findActivity(context);
			this.transaction = aTransaction;
			cancelWithReversalFallback = false;
			resultCode = 0;
			awaitingResult = false;
			lastIntentData = new Intent();

			//Check if NFC is available and enabled
			Message2 result = checkPrerequisites(activity);
			if (result.isWarning()) {
				finishExecution(-1, result.text, null);
				AppLogger.warn("PaymentDriverSPOS.execute: Missing prerequisites for the S-POS execution > abort transaction.");
				return;
			}

			//Retrieve the stored paymentTransactionData from the receipt:
			JSONObject receiptJSON = new JSONObject();
			// Stored data from a previous attempt is parsed so the recovery flag below can be
			// read. An empty string leaves an empty JSON object.
			if(!transaction.getPaymentTransactionData().isEmpty()) {
				receiptJSON = new JSONObject(transaction.getPaymentTransactionData());
			}
			
			//Payment recovery flow
			boolean isRecoveryPossible = receiptJSON.optBoolean("isRecoveryPossible", false);
			// Recovery is taken only when the flag is true and a non-empty transaction ID was
			// stored by paymentRecovery. It restores that ID instead of starting a new
			// transaction.
			if(isRecoveryPossible && AppUtils.getStringOrDefault(receiptJSON, "sposTransactionID", "") != null && !AppUtils.getStringOrDefault(receiptJSON, "sposTransactionID", "").isEmpty()) {
				this.transactionId = AppUtils.getStringOrDefault(receiptJSON, "sposTransactionID", "");
				this.mode = 5;
				this.stage = 5;
				try {
					Intent intent = new Intent("de.spayment.akzeptanz.S_SWITCH_CONNECT");
					intent.putExtra("APP_ID", "YOUR_APP_ID");
					((ThemedActivity) activity).setActivityResultListener(new ActivityResultHandler(this, context, 1));			
					((ThemedActivity) activity).startActivityForResult(intent, 0);
				}
				catch(ActivityNotFoundException e) {// Package not found
					AppLogger.wtfException("PaymentDriverSPOS.execute.switchConnect caught error ", e);
					finishExecution(-1, DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_paymentMethodDriver_spos_appNotInstalled), null);
				}
				catch(Exception e) {
					AppLogger.wtfException("PaymentDriverSPOS.execute.switchConnect caught error ", e);
					finishExecution(-1, DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_internalError), null);
				}
				return;
			}

			//Payment type decision
			if(transaction.getAmountGiven() == 0.0) {
				AppLogger.warn("PaymentDriverSPOS.execute: detected 0 receipt, finish transaction without call to S-POS.");
				Sounds.soundPlayer.playSuccess();
				finishExecution(1, DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_result_success), null);
				return;
			}
			//Regular payment
			else if(transaction.getAmountGiven() > 0.0) { 
				AppLogger.debug("PaymentDriverSPOS.execute: Selected normal payment transaction");
				this.mode = 1;
				this.stage = 1;
			}
			//Refund/Cancel/Rev, check for refund or cancel. 
			else {
				AppLogger.debug("PaymentDriverSPOS.execute: receipt amount given : " + transaction.getAmountGiven() + " is < 0. Check for refund or cancel.");

				// Starts as true, and each failed precondition below clears it and, in most cases,
				// sets the reason text shown to the user.
				boolean iscancelPossible = true;//We need to check if it's possible to cancel 
				PaymentMethod paymentMethod = PaymentMethod.findByName(paymentMethodName, true);
				String reason = "";
				//Check preconditions for cancel:
				if (!paymentMethod.hasReceipt) {
					AppLogger.warn("PaymentDriverSPOS.execute: Cancel isn't possible because it's deactivated");
					iscancelPossible = false;
				}
				else {
					Receipt parentReceipt = Receipt.getById(transaction.referenceReceiptId);
					// A receiptId of -1 marks a reference that Receipt.getById could not find.
					if (parentReceipt.receiptId == -1L) {
						AppLogger.warn("PaymentDriverSPOS.execute: ReferenceID not found, cancel not possible! ReferenceID was: " + transaction.referenceReceiptId);
						reason = DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_cancelImpossibleReceiptHasNoReceiptReference);
						iscancelPossible = false;
					}
					else {
						String paymentTransactionData = "";
						if(parentReceipt.getPaymentTransactionData().equals("")) {
							AppLogger.warn("PaymentDriverSPOS.execute: Receipt has a referenceReceiptID but the paymentTransactionData is empty = no cancel possible.");
							reason = DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_cancelImpossibleReceiptHasNoTransactionReference);
							iscancelPossible = false;
						}
						else {
							JSONObject jsonObject = new JSONObject(parentReceipt.getPaymentTransactionData());
							//If paymentTransactionData provider doesn't  match original receipt provider then error
							if(!AppUtils.getStringOrDefault(jsonObject, "provider", "").equals(PaymentProvider.SPOS.name().toLowerCase())) { 
								reason = DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_cancelImpossibleWrongProvider);
								AppLogger.warn("PaymentDriverSPOS.execute: Cancel not possible because provider doesn't  match original receipt provider");
								iscancelPossible = false;
							}
							else {
								paymentTransactionData = AppUtils.getStringOrDefault(jsonObject, "sposTransactionData", null);
								if(paymentTransactionData == null || paymentTransactionData.isEmpty()) {
									reason = DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_cancelImpossibleReceiptHasNoTransactionReference);
									AppLogger.warn("PaymentDriverSPOS.execute: Cancel stopped! TransactinData for cancel is: " + paymentTransactionData);
									iscancelPossible = false;
								}
							}
						}
						// The cancel must cover the whole original amount; for example -12.50
						// against an original of 12.50 passes, while -5.00 against it fails. The
						// doubles are compared exactly. This check runs even after a failed data
						// check and then replaces that reason.
						if (transaction.getAmountGiven() * -1.0 != parentReceipt.getAmountGiven()) { //Transaction amount negative
							AppLogger.debug("PaymentDriverSPOS.execute: No cancel possible since the amount does not match the original receipt amount.");
							reason = DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_cancelImpossibleWrongAmount);
							iscancelPossible = false;
						}
					}
				}

				//Decide for cancel
				if (iscancelPossible && paymentMethod.isDefault) {
					AppLogger.debug("PaymentDriverSPOS.execute: Selected first case for cancel/reversal. Try cancel and if it fails reversal.");
					// Only this branch sets the reversal fallback.
					this.cancelWithReversalFallback = true; //Do a cancel but use reversal if it fails
					this.mode = 3;
					this.stage = 3;
				}
				else if (iscancelPossible && !paymentMethod.isDefault){ 
					AppLogger.debug("PaymentDriverSPOS.execute: Selected second case for cancel/reversal. Only try cancel.");
					this.mode = 3;
					this.stage = 3;
				}
				else if (iscancelPossible || !paymentMethod.isDefault){
					//Cancel not possible and refund not supported
					if (!iscancelPossible && !paymentMethod.isDefault){
						// With refunds off, a missing hasReceipt means both cancel and refund are
						// disabled; otherwise the cancel failed for the reason collected above.
						if(!paymentMethod.hasReceipt && !paymentMethod.isDefault) { 
							AppLogger.warn("PaymentDriverSPOS.execute: Tried a negative payment but neither cancel nor refund are allowed in the settings");
							finishExecution(-1, DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_cancelAndOrRefundDisabled), null);
							return;
						}
						else {
							AppLogger.warn("PaymentDriverSPOS.execute: Tried a cancel but it's not possible.");
							finishExecution(-1, DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_cancelImpossible) + " " + reason, null);
							return;
						}
					}
					AppLogger.warn("PaymentDriverSPOS.execute: This should never be reached. iscancelPossible is: " + iscancelPossible + " " + reason + " isRefundSupported: " + paymentMethod.isDefault);
					finishExecution(-1, DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_cancelImpossible) + " " + reason, null);
					return;
				}
				//Decide for refund
				else {
					// Reached only when a cancel is impossible and isDefault is true, so the
					// negative amount is refunded as a separate transaction.
					AppLogger.debug("PaymentDriverSPOS.execute: Selected first case for refund.");
					this.mode = 2;
					this.stage = 2;
				}
			}

			//Try to start App to App communication with the S-POS application
			try {
				// Every non-recovery flow starts by connecting to the external app. The handler
				// registered here receives the connect result with the transaction and the value
				// 2.
				Intent intent = new Intent("de.spayment.akzeptanz.S_SWITCH_CONNECT");
				intent.putExtra("APP_ID", "YOUR_APP_ID");
				((ThemedActivity) activity).setActivityResultListener(new ActivityResultHandler(this, transaction, 2));
				((ThemedActivity) activity).startActivityForResult(intent, 0);
			}
			catch(ActivityNotFoundException e) { //Package not found
				AppLogger.wtfException("PaymentDriverSPOS.execute.switchConnect caught error ", e);
				finishExecution(-1, DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_paymentMethodDriver_spos_appNotInstalled), null);
			}
			catch(Exception e) {
				AppLogger.wtfException("PaymentDriverSPOS.execute.switchConnect caught error ", e);
				finishExecution(-1, DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_internalError), null);
			}
		}
		catch(Exception e) {
			// Catches failures from the setup above, such as invalid stored JSON, and reports the
			// generic internal error.
			AppLogger.wtfException("PaymentDriverSPOS.execute: failed ", e);
			finishExecution(-1, DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_internalError), null);
		}
	}
	
	@Override
	public final void executeEndOfDay(Context context, PaymentMethod paymentMethod) {
		// Updates the field as well, because finishExecution and the listeners work with
		// this.activity.
		Activity activity = this.activity = BaseActivity.findActivity(context);
		// mode is set to 4 before checkPrerequisites so that the NFC activation dialog is
		// suppressed during end of day.
		mode = 4;
		stage = 4;
		Message2 result = checkPrerequisites(activity);
		if (result.isWarning()) {
			((TerminalEndOfDayCallback) endOfDayListener).handleResult(Message2.newWarning(), getEndOfDayErrorJSON(result.text));
			AppLogger.warn("PaymentDriverSPOS.executeEndOfDay: Missing prerequisites for the S-POS execution > abort transaction.");
			return;
		}
		try {
			Intent intent = new Intent("de.spayment.akzeptanz.S_SWITCH_CONNECT");
			intent.putExtra("APP_ID", "YOUR_APP_ID");
			((ThemedActivity) this.activity).setActivityResultListener(new SposResultListener(this, 1));
			((ThemedActivity) this.activity).startActivityForResult(intent, 0);
		}
		catch(Exception e) {
			AppLogger.wtfException("PaymentDriverSPOS.executeEndOfDay caught error", e);
			((TerminalEndOfDayCallback) endOfDayListener).handleResult(Message2.newWarning(),
					getEndOfDayErrorJSON(DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_internalError) + " " + e.getClass() + " " + e.getMessage()));
		}
	}
	
	@Override
	public final String getPrintableEodText(JSONObject eodJSON) {
		try {
			// JSON without an eodVersion counts as version "1" and prints nothing. Only version
			// "2", produced by the two JSON builders below, is rendered.
			if(AppUtils.getStringOrDefault(eodJSON, "eodVersion", "1").equals("1"))
				return "";
			// A missing isError flag counts as an error, so incomplete JSON prints the error block
			// instead of empty totals.
			if(eodJSON.optBoolean("isError", true)) {
				String printable = "<center><bold>" + DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_payment_terminalEndOfDay) + " \""
						+ AppUtils.getStringOrDefault(eodJSON, "paymentMethodDescription", PaymentProvider.SPOS.getDisplayName()) + "\"</bold><br>";
				printable = printable + "<br>";
				printable = printable + AppUtils.getStringOrDefault(eodJSON, "errorMessage", DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_internalError));
				printable = printable + "<br>";
				return printable + "</center>";
			}
			String printable = "<center><bold>" + DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_payment_terminalEndOfDay) + " \""
					+ AppUtils.getStringOrDefault(eodJSON, "paymentMethodDescription", PaymentProvider.SPOS.getDisplayName()) + "\"</bold><br>";
			printable = printable + "<br>";
			// Each "<justify>label<|>value</justify>" line puts the label and the value at
			// opposite ends of one line.
			printable = printable + "<justify>" + DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_payment_terminalID) + "<|>"
					+ eodJSON.optString("terminalNr", "") + "</justify>\n";
			printable = printable + "<justify>" + DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_payment_traceNumber) + "<|>"
					+ eodJSON.optString("traceNr", "") + "</justify>\n";
			printable = printable + "<justify>" + DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_receiptNumber) + "<|>"
					+ eodJSON.optString("fromToReceiptNumbers", "") + "</justify>\n";
			printable = printable + "<justify>" + DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_turnoverSum) + "<|>"
					+ Utility.formatDecimal(eodJSON.optDouble("amount", 0.0), 2, Utility.numberLocale) + " " + SettingKey.CURRENCY.getValue() + "</justify>\n";
			//One line per card type
			JSONArray cardData = AppUtils.getJsonArrayOrEmpty(eodJSON, "cardData");
			// One line per card circuit, shown as count, "x", circuit name, then the total. For
			// example 3 payments totalling 45.0 print as "3x" followed by the circuit name and
			// 45.00 with the currency.
			if(cardData.length() != 0) {
				for(int i = 0; i < cardData.length(); i++) {
					JSONObject cardJSON = AppUtils.getJsonObjectAt(cardData, i);
					printable = printable + "<justify>" + cardJSON.optLong("numberpayments", 0L) + "x "
							+ cardJSON.optString("cardcircuit", "") + "<|>"
							+ Utility.formatDecimal(cardJSON.optDouble("value", 0.0), 2, Utility.numberLocale) + " " + SettingKey.CURRENCY.getValue()
							+ "</justify>\n";
				}
			}
			printable = printable + "<br>";
			return printable + "</center>";
		}
		catch(Exception e) {
			AppLogger.wtfException("PaymentDriverSPOS.getPrintableEODStringForDaldaFen: failed with: ", e);
			// On failure only the header is returned, without the closing center tag.
			return "<center><bold>" + DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_payment_terminalEndOfDay) + " \""
					+ AppUtils.getStringOrDefault(eodJSON, "paymentMethodDescription", PaymentProvider.SPOS.getDisplayName()) + "\"</bold><br>";
		}
	}
	
	@Override
	public final String getPrintableText(String transactionDataJSON) {
		// A null argument throws here before any try block. An empty string returns "" below.
		int length = transactionDataJSON.length();
		String printable = "";
		if(length == 0)
			return "";
		JSONObject receiptJSON;
		String status;
		try {
			receiptJSON = new JSONObject(transactionDataJSON);
			// Missing or invalid JSON returns "ERROR" with the exception class and message,
			// instead of a receipt block.
			status = receiptJSON.get("status").toString();
		}
		catch(Exception e) {
			AppLogger.wtfException("PaymentDriverSPOS.getPrintableText: error JSON does not contain any information on the transaction status or ", e);
			return "ERROR " + e.getClass() + (e.getMessage() != null ? " " + e.getMessage() : printable);
		}
		// The success block lists the fields written by writeJsonReceipt, each under a localized
		// label.
		if(status.equals("success")) {
			String text = "<hr>";
			try {
				text = "<hr><center><bold>" + DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_result_success) + "</bold><br></center>";
				text = text + "<center>" + DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_transactionFooter_success) + "<br></center>";
				text = text + "<br>";
				text = text + "<justify>" + DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_date) + "<|>"
						+ Utility.formatDateTime(Utility.parseDateTime(AppUtils.getStringOrDefault(receiptJSON, "timestamp", ""), Utility.isoDateTime, false), Utility.displayDateTime, false)
						+ "</justify><br>";
				text = text + "<justify>" + DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_amount) + "<|>"
						+ Utility.formatDecimal(receiptJSON.optDouble("fullAmount", 0.0), 2, Utility.numberLocale) + "</justify><br>";
				text = text + "<justify>" + DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_payment_terminalID) + "<|>"
						+ AppUtils.getStringOrDefault(receiptJSON, "terminalNr", "") + "</justify><br>";
				text = text + "<justify>" + DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_payment_traceNumber) + "<|>"
						+ AppUtils.getStringOrDefault(receiptJSON, "traceNr", "") + "</justify><br>";
				text = text + "<justify>" + DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_receipt) + "<|>"
						+ AppUtils.getStringOrDefault(receiptJSON, "sposReceiptNr", "") + "</justify><br>";
				text = text + "<justify>" + DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_payment_personalAccountNumber) + "<|>"
						+ AppUtils.getStringOrDefault(receiptJSON, "pan", "") + "</justify><br>";
				text = text + "<justify>" + DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_paymentMethodDriver_spos_sequence_no) + "<|>"
						+ AppUtils.getStringOrDefault(receiptJSON, "sequenceNr", "") + "</justify><br>";
				text = text + "<justify>" + DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_payment_cardData) + "<|>"
						+ AppUtils.getStringOrDefault(receiptJSON, "cardData", "") + "</justify><br>";
				text = text + "<justify>" + DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_payment_applicationIdentifier) + "<|>"
						+ AppUtils.getStringOrDefault(receiptJSON, "aid", "") + "</justify><br>";
				text = text + "<justify>" + DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_paymentMethodDriver_emvAid) + "<|>"
						+ AppUtils.getStringOrDefault(receiptJSON, "emvaid", "") + "</justify><br>";
				text = text + "<justify>" + DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_payment_transactionType) + "<|>"
						+ AppUtils.getStringOrDefault(receiptJSON, "transactionType", "") + "</justify><br>";
				// Only the complete text is assigned to printable. On failure the catch builds
				// printable from the part of text finished so far.
				printable = text + "<justify>" + DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_payment_cardType) + "<|>"
						+ AppUtils.getStringOrDefault(receiptJSON, "cardCircuit", "") + "</justify><br>";
			}
			catch(Exception e) {
				AppLogger.wtfException("PaymentDriverSPOS.getPrintableText: error while generating the printable text", e);
				if(e.getMessage() != null)
					printable = " " + e.getMessage();
				// printable holds " message" or "" at this point, so the output is the partial
				// text, the exception class, the message and a break.
				printable = text + e.getClass() + printable + "<br>";
			}
		}
		else if(status.equals("error")) {
			String text = "<hr>";
			try {
				text = "<hr><center><bold>" + DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_result_success) + "</bold><br></center>";
				text = text + "<center>" + DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_transactionFooter_error_generic) + "<br></center>";
				text = text + "<br>";
				printable = text + "<justify>" + DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_payment_terminalID) + "<|>"
						+ AppUtils.getStringOrDefault(receiptJSON, "terminalNr", "") + "</justify><br>";
			}
			catch(Exception e) {
				AppLogger.wtfException("PaymentDriverSPOS.getPrintabeText: error could not generate the error transaction receipt.", e);
				if(e.getMessage() != null)
					printable = " " + e.getMessage();
				printable = text + e.getClass() + printable + "<br>";
			}
		}
		// A status other than "success" or "error" produces just the closing rule "<hr>".
		return printable + "<hr>";
	}
	
	@Override
	public final TerminalInfo getTransactionData(String transactionDataJSON) {
		try {
			JSONObject receiptJSON = new JSONObject(transactionDataJSON);
			String terminalId = AppUtils.getStringOrDefault(receiptJSON, "terminalID", "");
			String pan = AppUtils.getStringOrDefault(receiptJSON, "pan", "");
			// traceNr must parse as a long. The "Value not found!" placeholder stored by
			// writeJsonReceipt makes parseLong throw, and the method then returns null.
			long traceNr = Long.parseLong(AppUtils.getStringOrDefault(receiptJSON, "traceNr", "-1"));
			return new TerminalInfo(terminalId, Utility.parseTimestamp(AppUtils.getStringOrDefault(receiptJSON, "timestamp", "")), traceNr, pan, "");
		}
		catch(Exception e) {
			AppLogger.wtfException("PaymentDriverSPOS.getTransactionData: Could not parse transactionDataJSON.", e);
			// Callers receive null for any parse failure, including empty input.
			return null;
		}
	}
	
	@Override
	public final boolean isAvailable() {
		// Availability depends only on this license feature check.
		if(LicenseManager.hasLicensedFeature(6))
			return true;
		return false;
	}
	
	//A helper that is used both for end-of-day executions and for the regular transactions
	public final Message2 checkPrerequisites(Activity activity) {
		try {
			AppLogger.warn("PaymentDriverSPOS.checkPrerequisites");
			// A missing NFC manager throws a NullPointerException on the next line, and the catch
			// below turns that into an internal-error warning.
			NfcManager nfcManager = (NfcManager) activity.getSystemService(Context.NFC_SERVICE);
			NfcAdapter nfcAdapter = nfcManager.getDefaultAdapter();
			// A null default adapter means the device has no NFC hardware. This is reported as a
			// warning without a dialog in every mode.
			if (nfcAdapter == null) { // Device does not support NFC
				AppLogger.warn("PaymentDriverSPOS.checkPrerequisites: device does not support nfc");
				Message2 result = Message2.newWarning();
				result.setText(DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_nfcNotAvailable));
				return result;
			}
			if (!nfcAdapter.isEnabled()) { // NFC disabled
				// The activation dialog appears only outside end of day, but a warning is returned
				// in both cases, so the caller aborts either way.
				if(this.mode != 4) { //Not during the end of day
					AlertDialog dlg = new AlertDialog(activity);
					dlg.setIndeterminateVisible(false);
					dlg.setMessageResource(R.string.txt_paymentMethodDriver_spos_activate_nfc);
					dlg.busy = true;
					dlg.setPositiveButtonResource(R.string.lbl_OK);
					dlg.setNegativeButtonResource(R.string.lbl_cancel);
					dlg.show();
					// The dismiss listener is attached after show(); it receives the dialog, the
					// activity and the value 2.
					dlg.setOnDismissListener(new NfcSettingsDismissListener(dlg, activity, 2));
				}
				AppLogger.warn("PaymentDriverSPOS.checkPrerequisites: nfc is disabled");
				Message2 result = Message2.newWarning();
				result.setText(DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_nfcDisabled));
				return result;
			}
			// An info message signals that all prerequisites are met; callers only test isWarning.
			Message2 result = Message2.newInfo();
			return result;
		}
		catch(Exception e) {
			AppLogger.wtfException("PaymentDriverSPOS.checkPrerequisites: failed with:", e);
			Message2 result = Message2.newWarning();
			result.setText(DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_internalError));
			return result;
		}
	}
	
	//These two methods generate the result JSON of the end-of-day transaction
	public final JSONObject getEndOfDayErrorJSON(String errorMessage) {
		// eodVersion "2" with isError true makes getPrintableEODStringForDaldaFen print the
		// error block with this message.
		JSONObject receiptJSON = new JSONObject();
		// A put failure is only logged, so the returned object may lack some keys. A missing
		// isError still reads as an error in getPrintableEodText.
		try {
			receiptJSON.put("errorMessage", errorMessage);
			receiptJSON.put("provider", PaymentProvider.SPOS.name().toLowerCase());
			receiptJSON.put("isError", true);
			receiptJSON.put("eodVersion", "2");
		}
		catch(Exception e) {
			AppLogger.warnException("PaymentDriverSPOS.getEndOfDayErrorJSON: Failed with: ", e);
		}
		return receiptJSON;
	}
	
	public final JSONObject getEndOfDaySuccessJSON(Intent intent) {
		JSONObject receiptJSON = new JSONObject();
		try {
			//Retrieve the MerchantReceipt from the final receipt
			String merchantReceipt = intent.getStringExtra("de.spayment.akzeptanz.MerchantReceipt");
			
			//Save the data into the JSON object
			receiptJSON = new JSONObject();
			receiptJSON.put("provider", PaymentProvider.SPOS.name().toLowerCase());
			receiptJSON.put("isError", false);
			receiptJSON.put("eodVersion", "2");
			
			String eodAmountString = "";
			String eodTerminalNrString = "";
			String eodTraceNrString = "";
			String eodReceiptNrString = "";
			String cardTypesString = "";
			
			//Filter out the amount
			if(merchantReceipt != null && !merchantReceipt.isEmpty()) {
				Matcher m1 = eodAmountPattern.matcher(merchantReceipt);
				try {
					if(m1.find()) {
						eodAmountString =  m1.group(1) == null ? m1.group(2) : m1.group(1);
						if(eodAmountString != null && !eodAmountString.isEmpty()) {
							eodAmountString = eodAmountString.trim();
	    				}
						else
							eodAmountString = "";
	    			}
				}
				catch (Exception e) {
					AppLogger.wtfException("PaymentDriverSPOS.filterAmountFromSPOSReceipt", e);
					eodAmountString = "";
				}
			}
			// The amount is parsed with the locale's number format; a missing or unparsable value
			// stores 0.0.
			receiptJSON.put("amount", Utility.parseDoubleLocale(eodAmountString, 0.0));
			//Filter out the terminalNr
			if(merchantReceipt != null && !merchantReceipt.isEmpty()) {
				Matcher m2 = eodTerminalNrPattern.matcher(merchantReceipt);
				try {
					if(m2.find()) {
						eodTerminalNrString =  m2.group(1) == null ? m2.group(2) : m2.group(1);
						if(eodTerminalNrString != null && !eodTerminalNrString.isEmpty()) {
							eodTerminalNrString = eodTerminalNrString.trim();
	    				}
						else
							eodTerminalNrString = "";
	    			}
				}
				catch (Exception e) {
					AppLogger.wtfException("PaymentDriverSPOS.filterAmountFromSPOSReceipt", e);
					eodTerminalNrString = "";
				}
			}
			receiptJSON.put("terminalNr", eodTerminalNrString);
			//Filter out the traceNr
			if(merchantReceipt != null && !merchantReceipt.isEmpty()) {
				Matcher m3 = eodTraceNrPattern.matcher(merchantReceipt);
				try {
					if(m3.find()) {
						eodTraceNrString =  m3.group(1) == null ? m3.group(2) : m3.group(1);
						if(eodTraceNrString != null && !eodTraceNrString.isEmpty()) {
							eodTraceNrString = eodTraceNrString.trim();
	    				}
						else
							eodTraceNrString = "";
	    			}
				}
				catch (Exception e) {
					AppLogger.wtfException("PaymentDriverSPOS.filterAmountFromSPOSReceipt", e);
					eodTraceNrString = "";
				}
			}
			receiptJSON.put("traceNr", eodTraceNrString);
			//Filter out the receiptNumbers
			if(merchantReceipt != null && !merchantReceipt.isEmpty()) {
				Matcher m4 = eodReceiptNrPattern.matcher(merchantReceipt);
				try {
					if(m4.find()) {
						eodReceiptNrString =  m4.group(1) == null ? m4.group(2) : m4.group(1);
						if(eodReceiptNrString != null && !eodReceiptNrString.isEmpty()) {
							eodReceiptNrString = eodReceiptNrString.trim();
	    				}
						else
							eodReceiptNrString = "";
	    			}
				}
				catch (Exception e) {
					AppLogger.wtfException("PaymentDriverSPOS.filterAmountFromSPOSReceipt", e);
					eodReceiptNrString = "";
				}
			}
			receiptJSON.put("fromToReceiptNumbers", eodReceiptNrString);
			//Filter out the number of card types
			if(merchantReceipt != null && !merchantReceipt.isEmpty()) {
				Matcher m5 = cardTypesPattern.matcher(merchantReceipt);
				try {
					if(m5.find()) {
						 cardTypesString = m5.group(1) == null ? m5.group(2) : m5.group(1);
						if(cardTypesString != null && !cardTypesString.isEmpty()) {
							cardTypesString = cardTypesString.trim();
	    				}
	    			}
				}
				catch (Exception e) {
					AppLogger.wtfException("PaymentDriverSPOS.filterAmountFromSPOSReceipt", e);
				}
			}
			// Stored as the raw trimmed text from the receipt, or "" when the line is missing.
			receiptJSON.put("receiptTypesCount", cardTypesString);
			
			//Compile the different card types into a jsonArray for displaying them
			JSONArray jsonArray = new JSONArray();
			// Jsoup parses the reconciliation markup leniently as HTML, so this XML-like data
			// becomes a searchable element tree.
			Document doc = Jsoup.parse(intent.getStringExtra("de.spayment.akzeptanz.ReconciliationData"));
			// Selects every element with a CardCircuit attribute. Jsoup's HTML parser lower-cases
			// attribute names, which is why the lower-case names below find them.
			Elements value = doc.getAllElements().select("[CardCircuit]");
			for(Element element : value) {
				JSONObject objectChild = new JSONObject();
				// An element's text is its total; for example an element with text 45.00 and
				// numberpayments="3" becomes value 45.0 and numberpayments 3. Unparsable values
				// become 0.
				AppUtils.putObject(objectChild, "value", Utility.parseDoubleLocale(element.text(), 0.0));
				AppUtils.putString(objectChild, "cardcircuit", element.attr("cardcircuit"));
				AppUtils.putLong(objectChild, "numberpayments", Utility.parseLongOrDefault(0L, element.attr("numberpayments")));
				AppUtils.putString(objectChild, "paymenttype", element.attr("paymenttype"));
				jsonArray.put(objectChild);
			}
			AppUtils.putObject(receiptJSON, "cardData", jsonArray);
		}
		catch(Exception e) {
			AppLogger.warnException("PaymentDriverSPOS.getEndOfDaySuccessJSON: Failed with: ", e);
			// Any failure, including missing reconciliation data, replaces the partial result with
			// error JSON that carries the exception class and message.
			receiptJSON = getEndOfDayErrorJSON(e.getClass() + " " + e.getMessage());
		}
		return receiptJSON;
	}
	
	/**
	 * Shared listener, built with 0, registered by startTransaction, paymentRecovery and
	 * ticketReprint. It is created during construction, with a reference to this instance.
	 */
	public final SposResultListener resultListener = new SposResultListener(this, 0);
}
