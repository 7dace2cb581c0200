/*
 * Routes an Android activity result to one of three owners chosen by the kind passed at
 * construction. Kind 0 passes the tip amounts back as the TipActivity's own result and closes it.
 * Kind 1 turns a signature capture result into an ExecutionResult and hands it to the
 * PaymentDriverZvt's listener. Any other kind finishes a SoftpayPaymentDriver with a success or
 * error outcome. The related object must match the type its kind expects, because each branch
 * casts it without checking, and each Softpay path, a thrown exception included, ends by calling
 * finishWith.
 */
package app.cashbox.ui;

import android.content.Intent;

import app.helper.DbUtility;
import app.log.AppLogger;
import app.model.tse.ActivityResultListener;
import app.ui.helpers.AppUtils;
import com.brideto.cashbox.model.devices.customerdisplay.CustomerDisplayManagerHolder;
import com.brideto.cashbox.view.main.TipActivity;
import com.pepperm.cashbox.demo.R;
import payment.driver.ExecutionResult;
import payment.driver.SoftpayPaymentDriver;
import payment.driver.PaymentDriverZvt;
import payment.driver.PaymentProvider;
import payment.driver.ResultCallback;

import org.json.JSONArray;
import org.json.JSONObject;

public final class ActivityResultHandler implements ActivityResultListener {
	/**
	 * Selects the branch in onActivityResult: 0, 1, or any other value.
	 */
	public final int kind;
	/**
	 * Receiver of the result; its expected type depends on kind: TipActivity, PaymentDriverZvt or
	 * SoftpayPaymentDriver.
	 */
	public final Object related;

	public ActivityResultHandler(int id, Object related) {
		this.kind = id;
		this.related = related;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (this.kind) {
			case 0:
				TipActivity self2 = (TipActivity) this.related;
				// -1 is Activity.RESULT_OK; on any other code the tip screen stays open and no
				// result is set.
				if (resultCode == -1) {
					Intent result = new Intent();
					// Missing extras are read as an amount of 0.
					result.putExtra("amountGiven", data.getDoubleExtra("amountGiven", 0));
					result.putExtra("amountTip", data.getDoubleExtra("amountTip", 0));
					self2.setResult(-1, result);
					self2.finish();
				}
				break;
			case 1:
				PaymentDriverZvt self = (PaymentDriverZvt) this.related;
				// The raw result code is copied through, so the listener sees it even when no
				// message or data is set below.
				ExecutionResult result = new ExecutionResult();
				result.resultCode = resultCode;
				// Results for any other request code are ignored and nothing is delivered.
				if (requestCode == 101) {
					// Code 1 counts as a successful capture, and the signature becomes one success
					// element in signatureArray, e.g. {provider: "signature", status: "success",
					// signatureArray: [{signature: ..., status: "success"}]}.
					if (resultCode == 1) {
						AppLogger.warnTagged("Speedy", "PaymentDriverSignature.activityResultListener: SignatureActivity successful");
						result.resultMessage = "signature valid";
						try {
							JSONArray signatureArray = new JSONArray();
							JSONObject signatureElement = new JSONObject();
							signatureElement.put("signature", data.getStringExtra("signature"));
							signatureElement.put("status", "success");
							signatureArray.put(signatureElement);
							JSONObject resultData = new JSONObject();
							resultData.put("provider", PaymentProvider.SIGNATURE.name().toLowerCase());
							resultData.put("status", "success");
							resultData.put("signatureArray", signatureArray);
							result.resultData = resultData;
						} catch (Exception e) {
							aavax.xml.stream.a_2.u(e, new StringBuilder("PaymentDriverSignature.activityResultListener: error while handling activity result. "), " ", "Speedy");
							result.resultData = null;
						}
					} else if (resultCode == -1) {
						AppLogger.warnTagged("Speedy", "PaymentDriverSignature.activityResultListener: SignatureActivity cancelled");
						result.resultMessage = DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_result_aborted);
					}
					// Without a registered listener the result is only logged and then dropped.
					if ((ResultCallback) self.listener != null) {
						AppLogger.warnTagged("Speedy", "PaymentDriverSignature.activityResultListener: call onExecutionFinished listener...");
						((ResultCallback) self.listener).deliverResult(result);
					}
					else {
						AppLogger.errorTagged("Speedy", "PaymentDriverSignature.activityResultListener: no onExecutionFinished listener registered!!");
					}
				}
				break;
				// PaymentDriverSoftpay
			default:
				SoftpayPaymentDriver self3 = (SoftpayPaymentDriver) this.related;
				try {
					// The customer display switches to its exit screen before the intent is
					// examined, so this happens on success and on failure.
					CustomerDisplayManagerHolder.manager.showExitScreen();
					AppLogger.warn("PaymentDriverSoftpay.onActivityResult: IntentData " + data);
					// A null intent, missing extras or an empty bundle all count as an internal
					// error.
					if (data == null || data.getExtras() == null || data.getExtras().isEmpty()) {
						AppLogger.wtf("PaymentDriverSoftpay.onActivityResult: intentData is empty!");
						self3.finishWith(-1, DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_internalError) + "\nNo transaction IntentData received!", null);
					}
					else if (data.getExtras() == null || data.getExtras().containsKey("paymentSuccess")) {
						boolean paymentSuccess = data.getBooleanExtra("paymentSuccess", false);
						String errorMessage = data.getStringExtra("messageText");
						String transactionData = data.getStringExtra("transactionData");
						// The success flag alone is not enough: transactionData must be non-empty
						// JSON with a non-empty requestId before the payment counts as successful.
						if (paymentSuccess) {
							if (transactionData == null || transactionData.isEmpty()) {
								AppLogger.wtf("PaymentDriverSoftpay.onActivityResult: no transaction data received!!");
								self3.finishWith(-1, DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_internalError) + "\nNo transaction data received!", null);
							}
							else {
								// Malformed JSON throws here and is reported by the catch block as
								// an internal error.
								JSONObject _softpayTransactionData = new JSONObject(transactionData);
								String requestID = AppUtils.getStringOrDefault(_softpayTransactionData, "requestId", null);
								if (requestID == null || requestID.isEmpty()) {
									AppLogger.wtf("PaymentDriverSoftpay.onActivityResult: no requestId received!!");
									self3.finishWith(-1, DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_internalError) + "\nNo transactionID received!", null);
								}
								else {
									_softpayTransactionData.put("provider", PaymentProvider.SOFTPAY.name().toLowerCase()); // add provider identifier
									// Status 1 with the Softpay JSON, now tagged with provider
									// "softpay", is the only success outcome.
									self3.finishWith(1, DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_result_success), _softpayTransactionData);
								}
							}
						}
						else {
							// The failure message joins the aborted text, the activity result code
							// and the messageText extra; that extra may be null and then prints as
							// "null".
							AppLogger.wtf("PaymentDriverSoftpay.onActivityResult: the result transaction activity result was not successful. resultCode: " + resultCode + " data:" + data.getDataString());
							self3.finishWith(-1, DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_result_aborted) + "\nResultcode " + resultCode + "\n" + errorMessage, null);
						}
					}
					else {
						AppLogger.wtf("PaymentDriverSoftpay.onActivityResult: No paymentSuccess found.");
						self3.finishWith(-1, DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_internalError) + "\nNo transaction result received!", null);
					}
				}
				catch (Exception e) {
					AppLogger.wtf("PaymentDriverSoftpay.activityResultListener: generally failed with " + e.getClass().getName() + " " + e.getMessage());
					self3.finishWith(-1, DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_internalError) + "\n(2) " + e.getClass() + " " + e.getMessage(), null);
				}
		}
	}

}
