/*
 * Runs card payments, cancels and refunds by starting a separate payment activity through an
 * explicit intent, once NFC hardware, NFC state and OS level have passed. execute sends a zero
 * receipt straight to success and asks getSelectedTransactionType to pick the transaction type.
 * That call writes the shared fields transactionType, refundAfterCancel and cancelRequestId, which
 * execute then copies into intent extras before starting the activity for a result with
 * resultCallback registered on the host BaseActivity. executeRecovery replays a transaction stored
 * as JSON on the receipt and stops after three counted attempts. Early failures are reported
 * synchronously to the base-class listener; getPrintableText turns stored transaction JSON into
 * tagged receipt markup.
 */
package payment.driver;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.Build;

import com.brideto.cashbox.model.devices.customerdisplay.CustomerDisplayManagerHolder;
import com.pepperm.cashbox.demo.R;

import analytics.Sounds;

import app.accounting.PaymentDriverBase;
import app.model.tse.BaseActivity;
import app.cashbox.data.ProtocolEntry;
import app.cashbox.ui.ActivityResultHandler;
import logging.ExceptionLogger;
import app.files2.Message2;
import app.files2.Utility;
import app.group.User;
import app.helper.DbUtility;
import app.log.AppLogger;
import app.model.tse.BaseActivity;
import app.receipt.Receipt;
import app.settings3.Conversions;
import app.settings3.EntityType;
import app.settings3.LicenseManager;
import app.settings3.PaymentMethod;
import app.settings3.PendingTask;
import app.settings3.SettingKey;
import app.startup2.AppStartup;
import app.ui.helpers.AppUtils;

import org.json.JSONObject;

/**
 * Per-run state lives in public fields that are written during type selection and read when the
 * intent is built, so it carries over between calls on the same instance.
 */
public final class SoftpayPaymentDriver extends PaymentDriverBase {

    /**
     * Set to "payment", "cancel" or "refund" by getSelectedTransactionType, or to "recovery" by
     * executeRecovery, and sent as the "transactionType" extra.
     */
    public String transactionType = "payment";
    /**
     * Set true only when a cancel is chosen for a payment method whose isDefault flag is set,
     * which the selection log describes as cancel first and reversal if that fails. Set false for
     * a cancel on a non-default method and otherwise left unchanged.
     */
    public boolean refundAfterCancel = false;
    /**
     * Holds the requestId from the referenced receipt's transaction data. execute clears it before
     * choosing the type, and both launch paths add the "cancelRequestID" extra only when it is
     * non-null.
     */
    public String cancelRequestId = null;
    /**
     * Becomes true at the start of each execute or executeRecovery call; in this class only
     * finishWith sets it back to false.
     */
    public boolean executing = false;

    /**
     * Registered with the host activity right before startActivityForResult so the payment
     * activity's result is routed back to this driver; its constructor arguments are passed as
     * they stand.
     */
    public final ActivityResultHandler resultCallback = new ActivityResultHandler(2, this);

    public SoftpayPaymentDriver() {
        super(0);
    }

    /**
     * Either finishes at once through the listener, when a check fails, the receipt is zero or an
     * exception occurs, or hands off to the payment activity, whose result arrives later through
     * resultCallback.
     */
    @Override
    public final void execute(Context context, String usage, Receipt receipt, String paymentMethod) {
        try {
            executing = true;

            // A device without NFC hardware yields a null default adapter, which the first branch
            // below handles; a failure to get the service falls to the generic catch.
            NfcManager nfcManager = (NfcManager) context.getSystemService(Context.NFC_SERVICE);
            NfcAdapter nfcAdapter = nfcManager.getDefaultAdapter();

            // The checks run in a fixed order (hardware, enabled state, OS level) and each one
            // returns with code -1 before any cancelRequestId reset or intent work.
            if (nfcAdapter == null) {
                AppLogger.warn("PaymentDriverSoftpay.execute: device does not support nfc");
                String resultMessage = DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_nfcNotAvailable);
                finishWith(-1, resultMessage, null);
                return;
            } else if (!nfcAdapter.isEnabled()) {
                AppLogger.warn("PaymentDriverSoftpay.execute: nfc is disabled");
                String resultMessage = DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_nfcDisabled);
                finishWith(-1, resultMessage, null);
                return;
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                ExecutionResult executionResult = new ExecutionResult();
                executionResult.resultCode = -1;
                executionResult.resultMessage = DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_paymentMethodDriver_speedy_pay_softpos_apiTooLow);

                // The base-class listener must implement ResultCallback for this cast. With no
                // listener the result is only logged and the caller hears nothing.
                if (listener != null) {
                    AppLogger.warn("PaymentDriverSoftpay.execute: call onExecutionFinished listener...");
                    ((ResultCallback) listener).deliverResult(executionResult);
                } else {
                    AppLogger.error("PaymentDriverSoftpay.execute: no onExecutionFinished listener registered!!");
                }
                return;
            }

            //setup by default as null
            cancelRequestId = null;

            // An exact 0.0 amount finishes with code 1 and the success sound without starting any
            // activity. This check runs before getSelectedTransactionType, whose non-positive
            // branch therefore only sees negative amounts from this path.
            if (receipt.getAmountGiven() == 0.0) {
                AppLogger.warn("PaymentDriverSoftpay.getSelectedTransactionType: detected 0 receipt, finish transaction without call to Softpay.");
                Sounds.player.playSuccess();
                String resultMessage = DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_result_success);
                finishWith(1, resultMessage, null);
                return;
            }

            // Besides returning an info message on success or a warning with text otherwise, this
            // call sets transactionType, refundAfterCancel and cancelRequestId, all of which are
            // read below.
            Message2 response = getSelectedTransactionType(paymentMethod, receipt);

            // The warning text from the selection, such as a cancel-impossible reason, becomes the
            // failure message with code -1.
            if (!response.isInfo()) {
                finishWith(-1, response.text, null);
                return;
            } else {
                SettingKey currencyKey = SettingKey.CURRENCY;
                String currencyValue = AppStartup.normalizeCurrencyCode(currencyKey.getValue(), true);

                // The customer display goes idle before the hand-off; both catch blocks switch it
                // to the exit screen instead.
                CustomerDisplayManagerHolder.manager.showIdle();

                Intent paymentActivityIntent = new Intent();
                // The target is named explicitly by class. If it cannot be resolved,
                // startActivityForResult throws ActivityNotFoundException, which the first catch
                // reports as an add-on that is not installed.
                paymentActivityIntent.setClassName(DbUtility.requireContext(), "com.brideto.cashbox.model.payment.SoftpayPaymentActivity");
                // Converts the amount to minor units with rounding, which absorbs floating error:
                // 0.29 * 100 is 28.999999999999996 and rounds to 29, while a truncating cast would
                // give 28. Negative cancel and refund amounts stay negative.
                long amount = Math.round(receipt.getAmountGiven() * 100);
                paymentActivityIntent.putExtra("receiptID", receipt.receiptId);
                paymentActivityIntent.putExtra("paymentMethod", paymentMethod);
                paymentActivityIntent.putExtra("amount", amount);
                paymentActivityIntent.putExtra("currency", currencyValue);
                // Example: receipt number "1042" and cashbox name "Bar" give "1042 Bar".
                paymentActivityIntent.putExtra("userReference", receipt.getReceiptNumber() + " " + SettingKey.CASHBOX_NAME.getValue());
                paymentActivityIntent.putExtra("refundAfterCancel", refundAfterCancel);
                paymentActivityIntent.putExtra("transactionType", transactionType);

                // Only set when the selection found a usable requestId on the referenced receipt.
                if (cancelRequestId != null)
                    paymentActivityIntent.putExtra("cancelRequestID", cancelRequestId);

                SettingKey appUUIDKey = SettingKey.APP_UUID;
                // Sends the first half of the APP_UUID value: a 36-character value gives its first
                // 18 characters, and an odd length rounds down (7 gives 3).
                paymentActivityIntent.putExtra("merchant", appUUIDKey.getValue().substring(0, appUUIDKey.getValue().length() / 2));

                // Builds "cashbox name, receipt label, number, date-from label, formatted receipt
                // time". The current user's name is appended only when the user id is not -1.
                StringBuilder subjectText = new StringBuilder().append(SettingKey.CASHBOX_NAME.getValue()).append(", ")
                        .append(DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_receipt))
                        .append(" ").append(receipt.getReceiptNumber())
                        .append(" ").append(DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_dateFrom))
                        .append(" ").append(Utility.formatDateTimeOrNull(receipt.receiptDateTime, Utility.dotDateTimeMinutes, false))
                        .append((User.currentUser().userId != -1L) ? ", " + User.currentUser().getName() : "");
                paymentActivityIntent.putExtra("subjectText", subjectText.toString());

                AppLogger.warn("PaymentDriverSoftpay.execute: call payment activity with intent: " + paymentActivityIntent.getExtras());

                // The host found from the context must be a BaseActivity, or the cast throws and
                // the generic catch reports an internal error. The listener is registered before
                // the start so the result is not missed.
                final Activity activity = BaseActivity.findActivity(context);
                ((BaseActivity) activity).registerResultListener(resultCallback);
                ((BaseActivity) activity).startActivityForResult(paymentActivityIntent, 555505);
            }

        } catch (ActivityNotFoundException e) {
            // This catch must come before the Exception catch because ActivityNotFoundException is
            // a subclass. Like the other direct deliveries, it does not go through finishWith, so
            // executing is not reset.
            CustomerDisplayManagerHolder.manager.showExitScreen();

            AppLogger.wtf("PaymentDriverSoftpay.execute: catched " + e.getClass() + " " + e.getMessage());

            ExecutionResult executionResult = new ExecutionResult();
            executionResult.resultCode = -1;
            executionResult.resultMessage = DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_paymentMethodDriver_softpay_paymentAddonNotInstalled);

            if (listener != null) {
                AppLogger.warn("PaymentDriverSoftpay.execute: call onExecutionFinished listener...");
                ((ResultCallback) listener).deliverResult(executionResult);
            } else {
                AppLogger.error("PaymentDriverSoftpay.execute: no onExecutionFinished listener registered!!");
            }
        } catch (Exception e) {
            CustomerDisplayManagerHolder.manager.showExitScreen();

            AppLogger.wtf("PaymentDriverSoftpay.execute: catched " + e.getClass() + " " + e.getMessage());

            ExecutionResult executionResult = new ExecutionResult();
            executionResult.resultCode = -1;
            // The message joins the internal-error text, the exception class and its message with
            // no separator after the resource string.
            executionResult.resultMessage = DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_internalError) + e.getClass() + " " + e.getMessage();

            if (listener != null) {
                AppLogger.warn("PaymentDriverSoftpay.execute: call onExecutionFinished listener...");
                ((ResultCallback) listener).deliverResult(executionResult);
            } else {
                AppLogger.error("PaymentDriverSoftpay.execute: no onExecutionFinished listener registered!!");
            }
        }
    }

    /**
     * Replays a transaction saved on the receipt: it always sends transactionType "recovery" and
     * the stored transaction ID as "requestID", and stops with a failure once three attempts have
     * been counted.
     */
    @Override
    public final void executeRecovery(Context context, String usage, Receipt receipt, String paymentMethod) {
        try {
            executing = true;

            NfcManager nfcManager = (NfcManager) context.getSystemService(Context.NFC_SERVICE);
            NfcAdapter nfcAdapter = nfcManager.getDefaultAdapter();

            if (nfcAdapter == null) {
                AppLogger.warn("PaymentDriverSoftpay.executeRecovery: device does not support nfc");
                String resultMessage = DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_nfcNotAvailable);
                finishWith(-1, resultMessage, null);
                return;
            } else if (!nfcAdapter.isEnabled()) {
                AppLogger.warn("PaymentDriverSoftpay.executeRecovery: nfc is disabled");
                String resultMessage = DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_nfcDisabled);
                finishWith(-1, resultMessage, null);
                return;
            } else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                ExecutionResult executionResult = new ExecutionResult();
                executionResult.resultCode = -1;
                executionResult.resultMessage = DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_paymentMethodDriver_speedy_pay_softpos_apiTooLow);

                if (listener != null) {
                    AppLogger.warn("PaymentDriverSoftpay.executeRecovery: call onExecutionFinished listener...");
                    ((ResultCallback) listener).deliverResult(executionResult);
                } else {
                    AppLogger.error("PaymentDriverSoftpay.executeRecovery: no onExecutionFinished listener registered!!");
                }
                return;
            }

            // Stays "" when the receipt has no transaction data or parsing fails, and the intent
            // is still sent with that empty requestID.
            String transactionID = "";
            // Assigned before the inner try so the intent carries "recovery" even if reading the
            // stored data fails.
            transactionType = "recovery";

            // Any failure while reading or updating the stored data is only logged, and the
            // activity still starts with the receipt's current amounts.
            try {
                // Null or empty transaction data skips straight to building the intent.
                if (receipt.getPaymentTransactionData() != null && !receipt.getPaymentTransactionData().isEmpty()) {
                    JSONObject paymentDataObject = new JSONObject(receipt.getPaymentTransactionData());
                    // get some information
                    String provider = AppUtils.getStringOrDefault(paymentDataObject, "paymentDriver", "");
                    // Missing keys fall back to defaults: "" for strings, 0.0 for amounts, false
                    // for recoveryAvailable and 0 for recoveryCount.
                    transactionID = AppUtils.getStringOrDefault(paymentDataObject, "transactionID", "");
                    double amountGiven = paymentDataObject.optDouble("amountGiven", 0.0);
                    double amountTip = paymentDataObject.optDouble("amountTip", 0.0);
                    double amountChange = paymentDataObject.optDouble("amountChange", 0.0);
                    boolean recoveryAvailable = paymentDataObject.optBoolean("recoveryAvailable", false);
                    int recoveryCount = paymentDataObject.optInt("recoveryCount", 0);

                    // no more than three recovery attempts
                    if (recoveryCount >= 3) {
                        AppLogger.warn("PaymentDriverSoftpay.executeRecovery: max recovery attempts reached");

                        // recovery not possible any longer
                        // add protocol entry to original receipt
                        StringBuilder receiptTitle = new StringBuilder();
                        receiptTitle.append(DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_receipt)).append(" ").append(receipt.getReceiptNumber());

                        StringBuilder receiptText = new StringBuilder();
                        // In the protocol text, $1 is replaced by the transaction ID and $2 by the
                        // payment method name.
                        receiptText.append(DbUtility.resolveResourceString(DbUtility.resources,R.string.txt_transactionRecoveryLostProtocolText)
                                .replace("$1", transactionID)
                                .replace("$2", paymentMethod));

                        // A protocol entry is attached to the receipt so the lost transaction
                        // stays traceable after recovery is disabled in its data.
                        ProtocolEntry.log(receipt.receiptId, receiptTitle.toString(), receiptText.toString(), EntityType.RECEIPT);

                        // the recovery is no longer possible
                        AppUtils.putBoolean(paymentDataObject, "recoveryAvailable", false);

                        // put updated json object into receipt
                        receipt.setPaymentTransactionData(paymentDataObject.toString());

                        // finishWith resets executing and reports -1 with the
                        // unsuccessful-recovery text, where $1 is the receipt number.
                        finishWith(-1, context.getString(R.string.txt_transactionRecoveryUnsuccessfull).replace("$1", receipt.getReceiptNumber()), null);
                        return;
                    }

                    // The count rises only when recovery is flagged available, the stored driver
                    // name equals the provider enum constant's name exactly (case-sensitive) and a
                    // transaction ID exists. Otherwise the count is unchanged, yet the activity
                    // below still starts. Example: a stored count of 0 is saved back as 1.
                    if (recoveryAvailable && provider.equals(PaymentProvider.SOFTPAY.name()) && !transactionID.isEmpty()) {
                        recoveryCount++;
                        // update information
                        paymentDataObject.put("recoveryCount", recoveryCount);

                        // put updated json object into receipt
                        receipt.setPaymentTransactionData(paymentDataObject.toString());

                        PendingTask.runAllPending();
                    }


                    // A 0.0 value is treated as absent, because optDouble also returns 0.0 for
                    // missing keys, so only non-zero stored amounts overwrite the receipt.
                    if (amountGiven != 0.0)
                        receipt.setAmountGiven(amountGiven);
                    if (amountTip != 0.0)
                        receipt.setAmountTip(amountTip);
                    if (amountChange != 0.0)
                        receipt.setAmountChange(amountChange);
                }
            } catch (Exception e) {
                AppLogger.warnException("PaymentDriverSoftpay.execute: check recovery case failed with:", e);
            }

            Intent paymentActivityIntent = new Intent();

            paymentActivityIntent.setClassName(DbUtility.requireContext(), "com.brideto.cashbox.model.payment.SoftpayPaymentActivity");
            // Same rounding to minor units as execute, applied after any amount restored from the
            // stored data.
            long amount = Math.round(receipt.getAmountGiven() * 100); // conversion into cents
            paymentActivityIntent.putExtra("amount", amount);
            paymentActivityIntent.putExtra("userReference", receipt.getReceiptNumber() + " " + SettingKey.CASHBOX_NAME.getValue());
            paymentActivityIntent.putExtra("refundAfterCancel", refundAfterCancel);
            paymentActivityIntent.putExtra("transactionType", transactionType);
            // Carries the stored transaction ID, which is "" if none was read.
            paymentActivityIntent.putExtra("requestID", transactionID);
            if (cancelRequestId != null)
                paymentActivityIntent.putExtra("cancelRequestID", cancelRequestId);

            // Unlike execute, which sends half of APP_UUID, this path sends the current user's
            // name as the merchant value.
            paymentActivityIntent.putExtra("merchant", User.currentUser().getName());

            StringBuilder subjectText = new StringBuilder().append(SettingKey.CASHBOX_NAME.getValue()).append(", ")
                    .append(DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_receipt))
                    .append(" ").append(receipt.getReceiptNumber())
                    .append(" ").append(DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_dateFrom))
                    .append(" ").append(Utility.formatDateTimeOrNull(receipt.receiptDateTime, Utility.dotDateTimeMinutes, false))
                    .append((User.currentUser().userId != -1L) ? ", " + User.currentUser().getName() : "");
            paymentActivityIntent.putExtra("subjectText", subjectText.toString());

            // getExtras is non-null here because extras were already put on the intent.
            AppLogger.warn("PaymentDriverSoftpay.executeRecovery: call addon activity with intent: " + paymentActivityIntent.getExtras().toString());

            final Activity activity = BaseActivity.findActivity(context);
            ((BaseActivity) activity).registerResultListener(resultCallback);
            ((BaseActivity) activity).startActivityForResult(paymentActivityIntent, 555505);

        } catch (ActivityNotFoundException e) {
            CustomerDisplayManagerHolder.manager.showExitScreen();

            AppLogger.wtf("PaymentDriverSoftpay.execute: catched" + e.getClass() + " " + e.getMessage());

            ExecutionResult executionResult = new ExecutionResult();
            executionResult.resultCode = -1;
            executionResult.resultMessage = DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_paymentMethodDriver_softpay_paymentAddonNotInstalled);

            if (listener != null) {
                AppLogger.warn("PaymentDriverSoftpay.execute: call onExecutionFinished listener...");
                ((ResultCallback) listener).deliverResult(executionResult);
            } else {
                AppLogger.error("PaymentDriverSoftpay.execute: no onExecutionFinished listener registered!!");
            }
        } catch (Exception e) {
            // Unlike the generic catch in execute, this one does not switch the customer display
            // to the exit screen.
            AppLogger.wtf("PaymentDriverSoftpay.execute: catched " + e.getClass() + " " + e.getMessage());

            ExecutionResult executionResult = new ExecutionResult();
            executionResult.resultCode = -1;
            executionResult.resultMessage = DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_internalError) + e.getClass() + " " + e.getMessage();

            if (listener != null) {
                AppLogger.warn("PaymentDriverSoftpay.execute: call onExecutionFinished listener...");
                ((ResultCallback) listener).deliverResult(executionResult);
            } else {
                AppLogger.error("PaymentDriverSoftpay.execute: no onExecutionFinished listener registered!!");
            }
        }
    }

    /**
     * Availability depends only on the license feature check; NFC and OS level are checked later,
     * in execute and executeRecovery.
     */
    @Override
    public final boolean isAvailable() {
        return LicenseManager.hasLicensedFeature(6);
    }

    @Override
    public final boolean isExecuting() {
        return executing;
    }

    /**
     * Only the statuses "success" and "error" produce a body, using markup tags such as <hr>,
     * <center>, <justify> and the <|> column separator. Any other status leaves the text empty
     * before the final call.
     */
    @Override
    public final String getPrintableText(String payment_data) {
        AppLogger.warn("PaymentDriverSoftpay.getPrintableText");
        String printableReceipt = "";
        // Empty data gives an empty string without any JSON parsing.
        if (payment_data.isEmpty()) {
            return "";
        }

        //create and setup required variables
        JSONObject paymentData;
        String transactionStatus;

        //try to extract required values
        try {
            paymentData = new JSONObject(payment_data);
            // get throws when "status" is missing, which sends the code to the catch; toString
            // accepts a value of any JSON type.
            transactionStatus = paymentData.get("status").toString();
        } catch (Exception e) {
            AppLogger.wtf("PaymentDriverSoftpay.getPrintableText: error JSON does not contain any information on the transaction status or " +
                    e.getClass() + " " + e.getMessage());

            // The error text starts with "ERROR ". The formatted exception is appended only when
            // describeException returns non-null, otherwise the still-empty printableReceipt.
            StringBuilder errorText = new StringBuilder("ERROR ");
            return errorText.append(Conversions.describeException(e, errorText) != null
                    ? ExceptionLogger.formatException(e, new StringBuilder(" ")) : printableReceipt).toString();
        }

        //generate printable receipt according to the transactions status
        if (transactionStatus.equals("success")) {
            // hr element
            String receiptText = "<hr>";

            // The text is built step by step in receiptText, so if any step throws, such as the
            // timestamp parse, the catch starts from the lines already built.
            try {
                //add general header information about the transaction (e.g. type and status)
                receiptText = "<hr>" + "<center>" + "<bold>" + DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_result_success) + "</bold>" + "<br></center>";
                receiptText += "<center>" + DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_transactionFooter_success) + "<br></center>";
                receiptText += "<br>";
                //add body text from transaction information
                receiptText += "<justify>" + DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_payment_transactionID) + "</justify>" + "<br>";
                receiptText += "<left>" + AppUtils.getStringOrDefault(paymentData, "requestId", "") + "</left>" + "<br>";
                // The stored ISO timestamp is reparsed and shown with seconds; a parse failure
                // lands in the catch below.
                receiptText += "<justify>" + DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_date) + "<|>" +
                        Utility.parseDateTimeIso(AppUtils.getStringOrDefault(paymentData, "timestamp", "")).format(Utility.dotDateTimeSeconds) +
                        "</justify>" + "<br>";
                receiptText += "<justify>" + DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_payment_paymentType) + "<|>" +
                        AppUtils.getStringOrDefault(paymentData, "transactionType", "") + "</justify>" + "<br>";
                receiptText += "<justify>" + DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_payment_cardType) + "<|>" +
                        AppUtils.getStringOrDefault(paymentData, "cardName", "") + "</justify>" + "<br>";
                receiptText += "<justify>" + DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_payment_cardName) + "<|>" +
                        AppUtils.getStringOrDefault(paymentData, "cardScheme", "") + "</justify>" + "<br>";
                receiptText += "<justify>" + DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_payment_personalAccountNumber) + "<|>" +
                        AppUtils.getStringOrDefault(paymentData, "partialPan", "") + "</justify>" + "<br>";
                // The amount is printed exactly as the stored string, without currency formatting.
                printableReceipt = receiptText + "<justify>" + DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_amount) + "<|>" +
                        AppUtils.getStringOrDefault(paymentData, "amount", "") + "</justify>" + "<br>";
            } catch (Exception e) {
                AppLogger.wtf("PaymentDriverSoftpay.getPrintableText: error while generating the printable text" +
                        e.getClass() + " " + e.getMessage());

                // errorText holds the partial receipt. printableReceipt is still "" at this point
                // because it is assigned only on the last line of the try, and it is replaced by
                // the formatted exception only when describeException returns non-null.
                StringBuilder errorText = new StringBuilder();
                errorText.append(receiptText);
                if (Conversions.describeException(e, errorText) != null)
                    printableReceipt = ExceptionLogger.formatException(e, new StringBuilder(" "));
                printableReceipt = eu.elnerex.mapi.opi.ch.a_2.i(errorText, printableReceipt, "<br>");
            }
        } else if (transactionStatus.equals("error")) {
            // hr element
            String receiptText = "<hr>";

            // The error receipt carries only a header and the request ID, with the same
            // partial-text handling in its catch.
            try {
                //add general header information of the transaction
                receiptText = "<hr>" + "<center>" + "<bold>" + DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_result_success) + "</bold>" + "<br></center>";
                receiptText += "<br>";
                //add body text from the transaction information
                printableReceipt = receiptText + "<justify>" + DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_payment_transactionID) + "<|>" +
                        AppUtils.getStringOrDefault(paymentData, "requestId", "") + "</justify>" + "<br>";
            } catch (Exception e) {
                AppLogger.wtf("PaymentDriverSoftpay.getPrintabeText: error could not generate the error transaction receipt." +
                        e.getClass() + " " + e.getMessage());

                StringBuilder errorText = new StringBuilder();
                errorText.append(receiptText);
                if (Conversions.describeException(e, errorText) != null)
                    printableReceipt = ExceptionLogger.formatException(e, new StringBuilder(" "));
                printableReceipt = eu.elnerex.mapi.opi.ch.a_2.i(errorText, printableReceipt, "<br>");
            }
        }
        // Applied to every non-early-return result, including the empty string when the status
        // matched neither branch.
        return aavax.xml.stream.a_2.h(printableReceipt, "<hr>");
    }

    /**
     * Non-positive amounts go through a cancel check: the method must have hasReceipt set, the
     * referenced receipt must exist, its stored provider must match and carry a requestId, and the
     * amounts must mirror exactly. The outcome is then combined with isDefault to pick cancel,
     * refund or a warning. Returns an info message when a type was chosen.
     */
    public final Message2 getSelectedTransactionType(String paymentMethod, Receipt receipt) {
        boolean isCancelPossible = false;
        String cancelImpossibleReason = "";

        try {
            // Only strictly positive amounts are plain payments; 0.0 is filtered out earlier by
            // execute.
            if (receipt.getAmountGiven() > 0.0) {
                AppLogger.debug("PaymentDriverSoftpay.getSelectedTransactionType: Selected normal payment transaction");
                transactionType = "payment";
            } else {
                AppLogger.debug("PaymentDriverSoftpay.getSelectedTransactionType: receipt amount given : " + receipt.getAmountGiven() + " is < 0. Check for refund or cancel.");

                // If no method is found and null comes back, the field access below throws and the
                // catch returns the internal-error warning.
                PaymentMethod paymentMethodObj = PaymentMethod.findByName(paymentMethod, true);

                // check paymentMethod setting
                if (!paymentMethodObj.hasReceipt) {
                    isCancelPossible = false;
                    AppLogger.warn("PaymentDriverSoftpay.getSelectedTransactionType: Cancel isn't possible because it's deactivated");
                } else {
                    // A receiptId of -1 on the looked-up receipt marks the reference as not found.
                    Receipt foundReceipt = Receipt.getById(receipt.referenceReceiptId);
                    if (foundReceipt.receiptId == -1) {
                        isCancelPossible = false;
                        cancelImpossibleReason = DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_cancelImpossibleReceiptHasNoReceiptReference);
                        AppLogger.warn("PaymentDriverSoftpay.getSelectedTransactionType: ReferenceID not found, cancel not possible! ReferenceID was: " + receipt.referenceReceiptId);
                    } else {
                        if (foundReceipt.getPaymentTransactionData().isEmpty()) {

                            isCancelPossible = false;
                            cancelImpossibleReason = DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_cancelImpossibleReceiptHasNoTransactionReference);
                            AppLogger.warn("PaymentDriverSoftpay.getSelectedTransactionType: Receipt has a referenceReceiptID but the paymentTransactionData is empty = no cancel possible.");
                        } else {
                            JSONObject cancelObject = new JSONObject(foundReceipt.getPaymentTransactionData());

                            // The stored "provider" must equal the provider enum constant's name
                            // in lower case.
                            if (!AppUtils.getStringOrDefault(cancelObject, "provider", "").equals(PaymentProvider.SOFTPAY.name().toLowerCase())) {
                                isCancelPossible = false;
                                cancelImpossibleReason = DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_cancelImpossibleWrongProvider);
                                AppLogger.warn("PaymentDriverSoftpay.getSelectedTransactionType: Cancel not possible because provider doesn't  match original receipt provider");
                            } else {
                                // This field keeps the value even if the amount check below later
                                // rules out the cancel, and execute still adds it to the intent
                                // whenever it is non-null.
                                cancelRequestId = AppUtils.getStringOrDefault(cancelObject, "requestId", null);

                                if (cancelRequestId == null || cancelRequestId.isEmpty()) {
                                    isCancelPossible = false;
                                    cancelImpossibleReason = DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_cancelImpossibleReceiptHasNoTransactionReference);
                                    AppLogger.warn("PaymentDriverSoftpay.getSelectedTransactionType: Cancel stopped! TransactinData for cancel is: " + cancelRequestId);
                                } else {
                                    //at this point cancel would be possible from the call of the needed parameters prespective
                                    isCancelPossible = true;
                                }
                            }
                        }

                        // Exact double comparison: -12.5 against an original 12.5 passes. This
                        // check runs after the other checks and can turn a possible cancel into an
                        // impossible one, with the wrong-amount reason replacing any earlier
                        // reason.
                        if (receipt.getAmountGiven() * -1 != foundReceipt.getAmountGiven()) {
                            isCancelPossible = false;
                            cancelImpossibleReason = DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_cancelImpossibleWrongAmount);
                            AppLogger.debug("PaymentDriverSoftpay.getSelectedTransactionType: No cancel possible since the amount does not match the original receipt amount.");
                        }
                    }
                }

                // The cancel outcome is combined with the method's isDefault flag: possible and
                // default gives a cancel with refund fallback, possible only gives a plain cancel,
                // and impossible with default gives a refund.
                if (isCancelPossible && paymentMethodObj.isDefault) {
                    //first case
                    AppLogger.debug("PaymentDriverSoftpay.getSelectedTransactionType: Selected first case for cancel/reversal. Try cancel and if it fails reversal.");
                    this.refundAfterCancel = true;
                    transactionType = "cancel";
                } else if (isCancelPossible && !paymentMethodObj.isDefault) {
                    //second case
                    this.refundAfterCancel = false;
                    AppLogger.debug("PaymentDriverSoftpay.getSelectedTransactionType: Selected second case for cancel/reversal. Only try cancel.");
                    transactionType = "cancel";
                } else if (!isCancelPossible && paymentMethodObj.isDefault) {
                    //third/fourth case
                    AppLogger.debug("PaymentDriverSoftpay.getSelectedTransactionType: Selected first case for refund.");
                    // Falls back to a refund without the original request, and refundAfterCancel
                    // is left unchanged.
                    transactionType = "refund";
                } else if (!isCancelPossible && !paymentMethodObj.isDefault) {
                    // Inside a branch where isDefault is false, this test reduces to hasReceipt:
                    // with it the user sees the cancel-impossible text plus the reason, and
                    // without it the message says cancel and/or refund is disabled.
                    if (paymentMethodObj.hasReceipt || paymentMethodObj.isDefault) {
                        AppLogger.warn("PaymentDriverSoftpay.getSelectedTransactionType: Tried a cancel but it's not possible.");
                        Message2 response = Message2.newWarning();
                        response.setText(DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_cancelImpossible) + " " + cancelImpossibleReason);
                        return response;
                    } else {
                        AppLogger.warn("PaymentDriverSoftpay.getSelectedTransactionType: Tried a negative payment but neither cancel nor refund are allowed in the settings");
                        Message2 response = Message2.newWarning();
                        response.setText(DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_cancelAndOrRefundDisabled));
                        return response;
                    }
                } else {
                    //non of the 4 cancel refund combinations was chosen
                    AppLogger.warn("PaymentDriverSoftpay.getSelectedTransactionType: This should never be reached. iscancelPossible is: " + isCancelPossible + " " + cancelImpossibleReason + " isRefundSupported: " + paymentMethodObj.isDefault);
                    Message2 response = Message2.newWarning();
                    response.setText(DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_cancelImpossible) + " " + cancelImpossibleReason);
                    return response;
                }
            }
        } catch (Exception e) {
            // Any failure, such as the receipt lookup or JSON parsing, becomes a generic
            // internal-error warning, which execute reports as -1.
            AppLogger.warnException("PaymentDriverSoftpay.getSelectedTransactionType: failed with ", e);
            Message2 response = Message2.newWarning();
            response.setText(DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_internalError));
            return response;
        }

        // An info message with no text tells execute that the type fields are set and it may
        // launch the activity.
        return Message2.newInfo();
    }

    /**
     * The only place in this class that resets executing. All calls here pass null resultData, and
     * the listener must implement ResultCallback.
     */
    public final void finishWith(int resultCode, String resultMessage, JSONObject resultData) {
        executing = false;
        ExecutionResult executionResult = new ExecutionResult();
        executionResult.resultCode = resultCode;
        executionResult.resultMessage = resultMessage;
        executionResult.resultData = resultData;
        if (listener != null) {
            AppLogger.warn("PaymentDriverSoftpay.execute: call onExecutionFinished listener...");
            ((ResultCallback) listener).deliverResult(executionResult);
        } else {
            AppLogger.error("PaymentDriverSoftpay.execute: no onExecutionFinished listener registered!!");
        }
    }
}
