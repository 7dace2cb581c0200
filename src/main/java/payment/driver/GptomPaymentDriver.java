/*
 * Runs card payments, cancellations and terminal end-of-day settlements through an external
 * payment app reached over a bound Android service. execute and executeEndOfDay check
 * prerequisites, reset per-run fields and call executeState. executeState binds, registers, sends
 * the transaction request, asks for state or inquires details, depending on the state field.
 * Service answers come back through the four listener objects built in the constructor. Before a
 * request goes out, recovery data is written into the receipt, so a later execute can resume by
 * transaction ID until the stored recovery count reaches three. Outcomes pass through
 * triggerResultListener to the main thread, and the static helpers turn terminal results into
 * receipt JSON, readable messages and printable markup.
 */
package payment.driver;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import app.accounting.PaymentDriverBase;
import analytics.Sounds;
import app.async.SystemClock2;
import app.daldafen.TerminalEndOfDayCallback;
import app.cashbox.data.ProtocolEntry;
import app.files2.Message2;
import app.files2.Utility;
import app.group.User;
import app.helper.DbUtility;
import app.ui.helpers.AppUtils;
import app.log.AppLogger;
import app.receipt.Receipt;
import app.settings3.EntityType;
import app.settings3.Conversions;
import app.settings3.LicenseManager;
import app.settings3.PaymentMethod;
import app.settings3.PendingTask;
import app.settings3.SettingKey;
import app.startup2.AppStartup;
import logging.ExceptionLogger;
import time.DateTime;
import enums.BarcodeTypes;
import app.model.tse.AlertDialog;
import app.model.tse.BaseActivity;

import cn.nexgo.smartconnect.ISmartconnectService;
import cn.nexgo.smartconnect.model.InquireResultEntity;
import cn.nexgo.smartconnect.model.RegisterEntity;
import cn.nexgo.smartconnect.model.RegisterResultV2Entity;
import cn.nexgo.smartconnect.model.TransactionRequestRedirectInfoEntity;
import cn.nexgo.smartconnect.model.TransactionRequestV2Entity;

import com.google.gson.Gson;
import com.brideto.cashbox.view.main.CashActivity;
import com.pepperm.cashbox.demo.R;

import org.json.JSONObject;

/**
 * Holds the state of one run at a time in public fields, shared with the listener objects that
 * receive this driver in their constructors; a new execute or executeEndOfDay overwrites what the
 * previous run left in the fields it resets.
 */
public final class GptomPaymentDriver extends PaymentDriverBase {
    /**
     * Service interface used by every step after binding; the calls on it are not null-checked, so
     * an unset value throws inside the surrounding try and ends the run with result -1.
     */
    public ISmartconnectService smartConnectService;
    /**
     * Receipt being paid or cancelled; executeEndOfDay does not reset it, and the transactionType
     * 4 paths in executeState and saveRecoveryInformation do not read it.
     */
    public Receipt receipt = null;
    /**
     * Key of the payment method, looked up with PaymentMethod.getByKey for the cancel permission
     * and the terminal-tip setting, and stored in the recovery data.
     */
    public String paymentMethod;
    public Context context;
    /**
     * 1 is a sale, 2 a cancel (void), 4 an end-of-day settlement, as the log texts in executeState
     * name them; execute resets it to 1, and executeState may switch it to 2 for a negative
     * receipt.
     */
    public int transactionType = 1;
    /**
     * Step selector for executeState, translated through BarcodeTypes.stateCode before the switch;
     * both entry points set it to 1 before their first executeState call.
     */
    public int state = 1;
    /**
     * True when execute found recoverable transaction data for this receipt and adopted its
     * transaction ID; execute clears it at the start of each run.
     */
    public boolean recovering = false;
    /**
     * ID shared by the transaction request, state and inquiry calls; execute assigns it only in
     * the recovery case, and executeState step 2 stops when it is null or empty.
     */
    public String transactionId;
    /**
     * Connection kept after an accepted bind so unbindService can release it; null while nothing
     * is bound.
     */
    public DriverServiceConnection serviceConnection;
    /**
     * End-of-day result passed to the end-of-day listener when the fallback in
     * triggerResultListener reports success.
     */
    public JSONObject resultJson;
    /**
     * Raised by execute and reported by isExecuting; the fallback path in triggerResultListener
     * lowers it again.
     */
    public boolean executing = false;
    public long startTime = 0L;
    /**
     * Readable text built by filterForStateResultError from a state error code; execute empties it
     * for each run, and an empty code empties it again.
     */
    public String stateError = "";
    /**
     * Each listener is built with this driver and passed to one service call:
     * transactionRegisterV2, transactionRequestV2, stateRequest and TransactionInquire in that
     * order.
     */
    public final RegisterResultListener registerCallback;
    public final TransactionResultListener transactionCallback;
    public final StateResultListener stateCallback;
    public final InquireResultListener inquireCallback;

    /**
     * Passes 0 to the base class and builds the four listeners once, so the same listener
     * instances serve every run of this driver object.
     */
    public GptomPaymentDriver() {
        super(0);
        this.registerCallback = new RegisterResultListener(this);
        this.transactionCallback = new TransactionResultListener(this);
        this.stateCallback = new StateResultListener(this);
        this.inquireCallback = new InquireResultListener(this);
    }

    /**
     * Builds the success record stored with the receipt from an inquiry result; getPrintableText
     * and getTransactionData read the same keys back, so renaming a key here affects both. Any
     * exception while filling it, such as an amount text that is not a number, throws away the
     * partial object and returns only provider and status "error".
     */
    public static JSONObject buildReceiptJson(GptomPaymentDriver gptomPaymentDriver, InquireResultEntity inquireResultEntity) {
        AppLogger.debug("PaymentDriverGPTOM.writeJSONReceipt");
        JSONObject jsonReceipt = new JSONObject();
        try {
            // Type label from the terminal result: 2 gives the card-cancel label, 4 the end-of-day
            // label, and any other value the sales label.
            String transactionTypeText = inquireResultEntity.getTransacitonType() != 2 ? inquireResultEntity.getTransacitonType() != 4 ? DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_sales) : DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_payment_terminalEndOfDay) : DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_payment_cardCancel);
            String batchNumber = inquireResultEntity.getBatchNumber();
            String receiptNumber = inquireResultEntity.getReceiptNumber();
            String terminalID = inquireResultEntity.getTerminalID();
            String emvAid = inquireResultEntity.getEmvAid();
            String emvAppLable = inquireResultEntity.getEmvAppLable();
            String cardDataEntry = inquireResultEntity.getCardDataEntry();
            String cardNumber = inquireResultEntity.getCardNumber();
            String maskedPan;
            try {
                // Keeps only the last four digits behind three asterisks, e.g. "1234567890123456"
                // becomes "***3456"; a null number or one shorter than four characters throws
                // here.
                maskedPan = "***" + cardNumber.substring(cardNumber.length() - 4);
            } catch (Exception pANException) {
                AppLogger.errorException("PaymentDriverGPTOM.writeJSONReceipt: The reading of PAN failed with", pANException);
                maskedPan = inquireResultEntity.getCardNumber();
            }
            // Terminal amounts are treated as minor units and divided by 100 below; a missing or
            // empty amount, or the text "null", keeps the receipt's amountGiven instead.
            double amountValue = gptomPaymentDriver.receipt.getAmountGiven();
            if (inquireResultEntity.getAmount() != null && !inquireResultEntity.getAmount().isEmpty() && !inquireResultEntity.getAmount().equals("null")) {
                amountValue = Double.parseDouble(inquireResultEntity.getAmount());
            }
            String currencyCode = inquireResultEntity.getCurrencyCode();
            // The tip is added before dividing by 100 and formatting with two decimals, e.g.
            // amount "1050" and tip "200" give 1250 / 100, about "12.50"; without a usable tip
            // only the amount is formatted.
            String formattedAmount = inquireResultEntity.getTipAmount() != null && !inquireResultEntity.getTipAmount().isEmpty() && !inquireResultEntity.getTipAmount().equals("null") ? Utility.formatRounded((amountValue + Double.parseDouble(inquireResultEntity.getTipAmount())) / 100.0d, 2, Utility.twoDecimalFormat) : Utility.formatRounded(amountValue / 100.0d, 2, Utility.twoDecimalFormat);
            String pinResult = inquireResultEntity.isPinOk() ? "OK" : "not OK";
            String authCode = inquireResultEntity.getApprovedCode();
            String sequenceNumber = inquireResultEntity.getSequenceNumber();
            String transactionID = gptomPaymentDriver.transactionId;
            String receiptTimestamp = SystemClock2.getCurrentTime().format(Utility.isoDateTime);
            // Provider is stored in lower case; the cancel path in executeState compares the
            // original receipt's provider against this lower-case form.
            jsonReceipt.put("provider", PaymentProvider.GPTOM.name().toLowerCase());
            jsonReceipt.put("status", "success");
            jsonReceipt.put("batch", batchNumber);
            jsonReceipt.put("gptomReceiptNumber", receiptNumber);
            jsonReceipt.put("terminalID", terminalID);
            jsonReceipt.put("emvAid", emvAid);
            jsonReceipt.put("emvAppLabel", emvAppLable);
            jsonReceipt.put("cardDataEntry", cardDataEntry);
            jsonReceipt.put("PAN", maskedPan);
            jsonReceipt.put("currencyCode", currencyCode);
            jsonReceipt.put("amount", formattedAmount);
            jsonReceipt.put("pinOk", pinResult);
            jsonReceipt.put("approvedCode", authCode);
            jsonReceipt.put("sequenceNumber", sequenceNumber);
            jsonReceipt.put("transactionType", transactionTypeText);
            // The driver's own transaction ID rather than one from the entity; a later cancel
            // reads it back as the origin transaction ID.
            jsonReceipt.put("transactionID", transactionID);
            // ISO timestamp taken when this record is written; getPrintableText reformats it and
            // getTransactionData parses it.
            jsonReceipt.put("timestamp", receiptTimestamp);
        } catch (Exception jsonException) {
            AppLogger.wtfException("PaymentDriverGPTOM.writeJsonReceipt: error while generating the json object: ", jsonException);
            try {
                jsonReceipt = new JSONObject();
                jsonReceipt.put("provider", PaymentProvider.GPTOM.name().toLowerCase());
                jsonReceipt.put("status", "error");
            } catch (Exception ex) {
                AppLogger.wtfException("PaymentDriverGPTOM.writeJsonReceipt: error while generating replacement receipt text: ", ex);
            }
        }
        return jsonReceipt;
    }

    /**
     * Picks a message resource by result code and formats it with the code and a space: 0 is
     * success, -9 user input needed, -8 not allowed, -7 not authorized and -5 already cancelled.
     * Every other code, -3 included, gets the aborted text. For example -7 formats
     * lbl_payment_not_authorized with "-7 ".
     */
    public static String resultMessageForCode(GptomPaymentDriver gptomPaymentDriver, int resultCode) {
        if (resultCode != -9) {
            if (resultCode != -8) {
                if (resultCode != -7) {
                    if (resultCode != -5) {
                        if (resultCode != -3) {
                            if (resultCode != 0) {
                                return ExceptionLogger.formatString(DbUtility.resources, R.string.txt_payment_result_aborted, new StringBuilder().append(resultCode).append(" "));
                            }
                            return ExceptionLogger.formatString(DbUtility.resources, R.string.txt_payment_result_success, new StringBuilder().append(resultCode).append(" "));
                        }
                        return ExceptionLogger.formatString(DbUtility.resources, R.string.txt_payment_result_aborted, new StringBuilder().append(resultCode).append(" "));
                    }
                    return ExceptionLogger.formatString(DbUtility.resources, R.string.lbl_payment_transaction_already_canceled, new StringBuilder().append(resultCode).append(" "));
                }
                return ExceptionLogger.formatString(DbUtility.resources, R.string.lbl_payment_not_authorized, new StringBuilder().append(resultCode).append(" "));
            }
            return ExceptionLogger.formatString(DbUtility.resources, R.string.lbl_payment_transaction_not_allowed, new StringBuilder().append(resultCode).append(" "));
        }
        return ExceptionLogger.formatString(DbUtility.resources, R.string.lbl_payment_user_input_needed, new StringBuilder().append(resultCode).append(" "));
    }

    // Maps a terminal response code to a readable message prefixed with the code.
    public static String statusCodeMessage(GptomPaymentDriver gptomPaymentDriver, String statusCode) {
        // A null code gives an empty string rather than a message.
        if (statusCode == null) {
            return "";
        }
        // Removes one leading zero only, so "05" becomes "5" and matches a case, while "005"
        // becomes "05" and falls to the default; one-character codes such as "0" are left alone
        // and also reach the default.
        if (statusCode.length() > 1) {
            statusCode = statusCode.replaceFirst("^0", "");
        }
        switch (statusCode) {
            case "1":
            case "2":
            case "3":
            case "4":
            case "5":
            case "6":
            case "7":
            case "8":
            case "9":
            case "10":
                // Codes 1 to 10 all count as confirmed; the groups below share one message
                // resource per group.
                return ExceptionLogger.formatString(DbUtility.resources, R.string.lbl_statusConfirmed, aavax.xml.stream.a_2.o(statusCode, " "));
            case "50":
            case "66":
                return ExceptionLogger.formatString(DbUtility.resources, R.string.lbl_payment_declined, aavax.xml.stream.a_2.o(statusCode, " "));
            case "51":
                return ExceptionLogger.formatString(DbUtility.resources, R.string.lbl_payment_declined_card_expired, aavax.xml.stream.a_2.o(statusCode, " "));
            case "52":
                return ExceptionLogger.formatString(DbUtility.resources, R.string.lbl_payment_pin_tries_exceeded, aavax.xml.stream.a_2.o(statusCode, " "));
            case "57":
                return ExceptionLogger.formatString(DbUtility.resources, R.string.txt_payment_insertCardPlease, aavax.xml.stream.a_2.o(statusCode, " "));
            case "58":
            case "59":
            case "61":
            case "72":
            case "84":
            case "89":
            case "93":
            case "99":
            case "111":
            case "130":
            case "131":
            case "132":
            case "133":
            case "134":
            case "205":
            case "206":
            case "400":
            case "404":
            case "405":
            case "406":
            case "407":
                return ExceptionLogger.formatString(DbUtility.resources, R.string.lbl_payment_problem_with_card, aavax.xml.stream.a_2.o(statusCode, " "));
            case "76":
            case "94":
                return ExceptionLogger.formatString(DbUtility.resources, R.string.lbl_payment_insufficient_funds, aavax.xml.stream.a_2.o(statusCode, " "));
            case "77":
            case "79":
            case "80":
            case "82":
            case "87":
            case "107":
            case "110":
                // This group returns a fixed English suffix instead of a resource, e.g. "80 Usage
                // limit reached".
                return statusCode.concat(" Usage limit reached");
            case "81":
            case "83":
            case "95":
            case "106":
            case "112":
            case "204":
                return ExceptionLogger.formatString(DbUtility.resources, R.string.lbl_payment_amount_limit_exceeded, aavax.xml.stream.a_2.o(statusCode, " "));
            case "96":
                return ExceptionLogger.formatString(DbUtility.resources, R.string.txt_payment_enterPin, aavax.xml.stream.a_2.o(statusCode, " "));
            case "105":
                return ExceptionLogger.formatString(DbUtility.resources, R.string.lbl_payment_card_not_supported, aavax.xml.stream.a_2.o(statusCode, " "));
            case "201":
                return ExceptionLogger.formatString(DbUtility.resources, R.string.txt_payment_invalidPin, aavax.xml.stream.a_2.o(statusCode, " "));
            default:
                return ExceptionLogger.formatString(DbUtility.resources, R.string.txt_internalError, aavax.xml.stream.a_2.o(statusCode, " "));
        }
    }

    /**
     * With no error object in the entity, falls back to "Error Code " plus errorCode from
     * errObject ("null" when that key is absent), or to the text "null" when errObject itself is
     * null. With an error, the text starts from its error code, empty when that is null, and adds
     * the exception when one is present.
     */
    public static String registerErrorMessage(GptomPaymentDriver gptomPaymentDriver, RegisterResultV2Entity v2Entity, JSONObject errObject) {
        String str = "";
        if (v2Entity.getError() == null) {
            return errObject != null ? "Error Code " + AppUtils.getStringOrDefault(errObject, "errorCode", "null") : "null";
        }
        if (v2Entity.getError().getErrorCode() != null) {
            str = "" + v2Entity.getError().getErrorCode();
        }
        if (v2Entity.getError().getException() != null) {
            return aavax.xml.stream.a_2.o(str, " ").append(v2Entity.getError().getException()).toString();
        }
        return str;
    }

    /**
     * Raises the receipt's given amount when the terminal reports a tip that pushes the total
     * above it, then derives the tip from the new total. Example: amount "1000" and tip "150" give
     * 11.50; with amountGiven 10.00, gross sum 10.00 and change 0 the receipt becomes 11.50 given
     * and 1.50 tip. No tip text, a given amount of zero or less, or a total not above it leaves
     * the receipt unchanged; parse errors are logged and swallowed.
     */
    public static void updateReceiptAmount(GptomPaymentDriver gptomPaymentDriver, InquireResultEntity inquireResultEntity) {
        try {
            if (inquireResultEntity.getTipAmount() != null && !inquireResultEntity.getTipAmount().isEmpty() && !inquireResultEntity.getTipAmount().equals("null")) {
                double tipAmount = Utility.roundTo((Double.parseDouble(inquireResultEntity.getAmount()) + Double.parseDouble(inquireResultEntity.getTipAmount())) / 100.0d, 2);
                if (gptomPaymentDriver.receipt.getAmountGiven() > 0.0d && tipAmount > 0.0d && tipAmount > gptomPaymentDriver.receipt.getAmountGiven()) {
                    AppLogger.debug("PaymentDriverGPTOM.updateReceiptAmount: Tip detected, updating receipt amount given from " + gptomPaymentDriver.receipt.getAmountSumGross() + " to " + tipAmount);
                    gptomPaymentDriver.receipt.setAmountGiven(tipAmount);
                    // Clamped at zero, so change or rounding can never produce a negative tip.
                    double calculatedTip = Math.max(Utility.roundTo(gptomPaymentDriver.receipt.getAmountGiven(), 2) - Utility.roundTo(gptomPaymentDriver.receipt.getAmountSumGross(), 2) - Utility.roundTo(gptomPaymentDriver.receipt.amountChange, 2), 0.0d);
                    gptomPaymentDriver.receipt.setAmountTip(calculatedTip);
                    return;
                }
                return;
            }
            AppLogger.debug("PaymentDriverGPTOM.updateReceiptAmount: No Tip detected");
        } catch (Exception e) {
            AppLogger.wtfException("PaymentDriverGPTOM.updateReceiptAmount: failed with", e);
        }
    }

    /**
     * Checks in a fixed order: the payment app package is installed, the Android API level is 26
     * or higher, an NFC adapter exists, and NFC is enabled. The first failing check returns a
     * warning whose text the callers report as the abort reason. Only a run that passes every
     * check gets an info message, and any unexpected exception also yields a warning with the
     * internal-error text.
     */
    public final Message2 checkPrerequisites(Activity activity) {
        try {
            AppLogger.warn("PaymentDriverGPTOM.checkPrerequisites");
            try {
                AppLogger.warn("PaymentDriverGPTOM.checkApplicationInstalled");
                // getPackageInfo throws NameNotFoundException for an absent package, and the catch
                // below turns that into the not-installed warning.
                DbUtility.requireContext().getPackageManager().getPackageInfo("com.globalpayments.atom", 0);
            } catch (PackageManager.NameNotFoundException e) {
                AppLogger.warn("PaymentDriverGPTOM.checkPrerequisites failed because GP tom App could not be found: ");
                Message2 newWarning = Message2.newWarning();
                newWarning.setText(DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_paymentMethodDriver_gptom_appNotInstalled));
                return newWarning;
            }
            if (Build.VERSION.SDK_INT < 26) {
                AppLogger.warn("PaymentDriverGPTOM.checkPrerequisites: Stopped execution because the Android Version is to low. Android Version = " + Build.VERSION.SDK_INT);
                Message2 newWarning2 = Message2.newWarning();
                newWarning2.setText(DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_paymentMethodDriver_gptom_requirement_missing_android_version));
                return newWarning2;
            }
            // The "nfc" system service is the NfcManager; a null default adapter means the device
            // offers no NFC.
            NfcAdapter defaultAdapter = ((NfcManager) activity.getSystemService("nfc")).getDefaultAdapter();
            if (defaultAdapter == null) {
                AppLogger.warn("PaymentDriverGPTOM.checkPrerequisites: device does not support nfc");
                Message2 newWarning3 = Message2.newWarning();
                newWarning3.setText(DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_nfcNotAvailable));
                return newWarning3;
            }
            if (defaultAdapter.isEnabled()) {
                // Success is signalled by an info message; execute and executeEndOfDay abort only
                // when isWarning is true.
                return Message2.newInfo();
            }
            // For runs other than end-of-day, a dialog with OK and cancel asks the user to
            // activate NFC, and its dismissal is handled by NfcSettingsDismissListener. The method
            // still returns the disabled warning straight away, so the current run ends either
            // way.
            if (this.transactionType != 4) {
                AlertDialog alertDialog = new AlertDialog(activity);
                alertDialog.setCloseButtonVisible(false);
                alertDialog.setMessageResource(R.string.txt_paymentMethodDriver_gptom_activate_nfc);
                alertDialog.busy = true;
                alertDialog.setPositiveButtonResource(R.string.lbl_OK);
                alertDialog.setNegativeButtonResource(R.string.lbl_cancel);
                alertDialog.show();
                alertDialog.setOnDismissListener(new NfcSettingsDismissListener(alertDialog, activity, 1));
            }
            // End-of-day runs reach this point too; they get the warning but no dialog.
            AppLogger.warn("PaymentDriverGPTOM.execute: nfc is disabled");
            Message2 newWarning4 = Message2.newWarning();
            newWarning4.setText(DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_nfcDisabled));
            return newWarning4;
        } catch (Exception e2) {
            AppLogger.wtfException("PaymentDriverGPTOM.checkPrerequisites: failed with:", e2);
            Message2 newWarning5 = Message2.newWarning();
            newWarning5.setText(DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_internalError));
            return newWarning5;
        }
    }

    // Translates the error code of a state result into a readable text in stateError.
    public final void filterForStateResultError(String errorJsonString) {
        // Null or empty input leaves stateError as it was. The code is read from the "code" field
        // of the "error" object, with an empty object and an empty string as defaults, so JSON
        // without them gives "" and empties stateError. Example: {"error":{"code":"62"}} sets
        // "StateResultError: 62 NETWORK_UNAVAILABLE" followed by a newline and the localized
        // connection-error text.
        try {
            if (errorJsonString != null && !errorJsonString.isEmpty()) {
                String code = AppUtils.getStringOrDefault(AppUtils.getJsonObjectOrDefault(AppUtils.parseJsonObject(errorJsonString), "error", new JSONObject()), "code", "");
                switch (code) {
                    case "":
                        this.stateError = "";
                        return;
                    case "1":
                        this.stateError = "StateResultError: " + code + " CLOUD_API_NOTIFICATION_DISABLED";
                        return;
                    case "2":
                        this.stateError = "StateResultError: " + code + " INVALID_REQUEST_CURRENCY";
                        return;
                    case "3":
                        this.stateError = "StateResultError: " + code + " PERMISSION_MISSING";
                        return;
                    case "4":
                        // Codes 4 and 44 add a localized hint after the constant name, and codes
                        // 62 to 65 add the connection-error text on a new line; the other codes
                        // give only the constant name.
                        this.stateError = "StateResultError: " + code + " USER_LOGOUT " + DbUtility.resolveString(R.string.txt_payment_pinonglas_not_onboarded);
                        return;
                    case "5":
                        this.stateError = "StateResultError: " + code + " UPDATE_REQUIRED";
                        return;
                    case "6":
                        this.stateError = "StateResultError: " + code + " DEVELOPER_MODE";
                        return;
                    case "7":
                        this.stateError = "StateResultError: " + code + " ROOT_DETECTED";
                        return;
                    case "8":
                        this.stateError = "StateResultError: " + code + " INVALID_CLIENT";
                        return;
                    case "9":
                        this.stateError = "StateResultError: " + code + " INITIALIZE";
                        return;
                    case "10":
                        this.stateError = "StateResultError: " + code + " ENTITY_NOT_FOUND";
                        return;
                    case "11":
                        this.stateError = "StateResultError: " + code + " BIOMETRICS_CHANGED";
                        return;
                    case "12":
                        this.stateError = "StateResultError: " + code + " BIOMETRICS_NOT_READY";
                        return;
                    case "13":
                        this.stateError = "StateResultError: " + code + " BARCODE_PERMISSION";
                        return;
                    case "14":
                        this.stateError = "StateResultError: " + code + " CAMERA_MISSING";
                        return;
                    case "15":
                        this.stateError = "StateResultError: " + code + " BARCODE_FORMAT_INVALID";
                        return;
                    case "16":
                        this.stateError = "StateResultError: " + code + " PRINTER_CONNECTION_ERROR";
                        return;
                    case "17":
                        this.stateError = "StateResultError: " + code + " PRINTER_NOT_FOUND";
                        return;
                    case "18":
                        this.stateError = "StateResultError: " + code + " USB_PERMISSION_NEED";
                        return;
                    case "19":
                        this.stateError = "StateResultError: " + code + " USB_DEVICE_NOT_CONNECTED";
                        return;
                    case "20":
                        this.stateError = "StateResultError: " + code + " BLUETOOTH_DEVICE_NOT_SUPPORTED";
                        return;
                    case "21":
                        this.stateError = "StateResultError: " + code + " BLUETOOTH_DEVICE_NOT_PAIRED";
                        return;
                    case "22":
                        this.stateError = "StateResultError: " + code + " BLUETOOTH_NOT_AVAILABLE";
                        return;
                    case "23":
                        this.stateError = "StateResultError: " + code + " BLUETOOTH_MISSING";
                        return;
                    case "24":
                        this.stateError = "StateResultError: " + code + " PRINTER_INVALID_DATA";
                        return;
                    case "25":
                        this.stateError = "StateResultError: " + code + " TASK_PROCESSOR_ERROR";
                        return;
                    case "26":
                        this.stateError = "StateResultError: " + code + " TASK_DISABLED";
                        return;
                    case "27":
                        this.stateError = "StateResultError: " + code + " TASK_INVALID_PARAMETERS";
                        return;
                    case "28":
                        this.stateError = "StateResultError: " + code + " SYNC_ITEM_ERROR";
                        return;
                    case "29":
                        this.stateError = "StateResultError: " + code + " SYNC_ERROR";
                        return;
                    case "30":
                        this.stateError = "StateResultError: " + code + " SYNC_RECEIPT_ERROR";
                        return;
                    case "31":
                        this.stateError = "StateResultError: " + code + " PASS_CHANGE_REQUIRED";
                        return;
                    case "32":
                        this.stateError = "StateResultError: " + code + " TRANSACTION_CRYPTO_INSUFFICIENT";
                        return;
                    case "33":
                        this.stateError = "StateResultError: " + code + " TRANSACTION_CRYPTO_REGISTRATION_IN_PROGRESS";
                        return;
                    case "34":
                        this.stateError = "StateResultError: " + code + " TRANSACTION_REQUEST_STATE_NOT_EXIST";
                        return;
                    case "35":
                        this.stateError = "StateResultError: " + code + " SYNC_ALREADY_IN_PROGRESS";
                        return;
                    case "36":
                        this.stateError = "StateResultError: " + code + " ANOTHER_TRANSACTION_IN_PROGRESS";
                        return;
                    case "37":
                        this.stateError = "StateResultError: " + code + " ANOTHER_TASK_IN_PROGRESS";
                        return;
                    case "38":
                        this.stateError = "StateResultError: " + code + " TRANSACTION_ALREADY_COMPLETED";
                        return;
                    case "39":
                        this.stateError = "StateResultError: " + code + " FILE_EXCEPTION";
                        return;
                    case "40":
                        this.stateError = "StateResultError: " + code + " LOGIN_REQUIRED";
                        return;
                    case "41":
                        this.stateError = "StateResultError: " + code + " PAYMENT";
                        return;
                    case "42":
                        this.stateError = "StateResultError: " + code + " PAYMENT_DECLINED";
                        return;
                    case "43":
                        this.stateError = "StateResultError: " + code + " PAYMENT_PIN_TIMEOUT_OR_CANCELLED";
                        return;
                    case "44":
                        this.stateError = "StateResultError: " + code + " PAYMENT_ALREADY_CANCELLED " + DbUtility.resolveString(R.string.lbl_payment_transaction_already_canceled);
                        return;
                    case "45":
                        this.stateError = "StateResultError: " + code + " PAYMENT_CANCELLATION_EXPIRED";
                        return;
                    case "46":
                        this.stateError = "StateResultError: " + code + " TASK_VALIDATION";
                        return;
                    case "47":
                        this.stateError = "StateResultError: " + code + " TRANSACTION_NOT_ALLOWED";
                        return;
                    case "48":
                        this.stateError = "StateResultError: " + code + " BATCH_DECLINED";
                        return;
                    case "49":
                        this.stateError = "StateResultError: " + code + " CREDENTIALS_INVALID";
                        return;
                    case "50":
                        this.stateError = "StateResultError: " + code + " TID_NOT_ACTIVE";
                        return;
                    case "51":
                        this.stateError = "StateResultError: " + code + " TID_EMPTY";
                        return;
                    case "52":
                        this.stateError = "StateResultError: " + code + " TID_NOT_SELECTED";
                        return;
                    case "53":
                        this.stateError = "StateResultError: " + code + " TID_ALREADY_RESERVED";
                        return;
                    case "54":
                        this.stateError = "StateResultError: " + code + " NETWORK_UNAUTHORIZED";
                        return;
                    case "55":
                        this.stateError = "StateResultError: " + code + " NETWORK_WRONG_PARAMETER";
                        return;
                    case "56":
                        this.stateError = "StateResultError: " + code + " NETWORK_NEW_PASS_INVALID";
                        return;
                    case "57":
                        this.stateError = "StateResultError: " + code + " NETWORK_OLD_PASS_INVALID";
                        return;
                    case "58":
                        this.stateError = "StateResultError: " + code + " NETWORK_AUTH_CODE_INVALID";
                        return;
                    case "59":
                        this.stateError = "StateResultError: " + code + " NETWORK_GOCRYPTO_CREDENTIALS_INVALID";
                        return;
                    case "60":
                        this.stateError = "StateResultError: " + code + " NETWORK_AUTH_CODE_EXPIRED";
                        return;
                    case "61":
                        this.stateError = "StateResultError: " + code + " NETWORK_TID_ALREADY_RESERVED";
                        return;
                    case "62":
                        this.stateError = "StateResultError: " + code + " NETWORK_UNAVAILABLE\n " + DbUtility.resolveString(R.string.lbl_connection_error);
                        return;
                    case "63":
                        this.stateError = "StateResultError: " + code + " NETWORK_HTTP_ERROR\n " + DbUtility.resolveString(R.string.lbl_connection_error);
                        return;
                    case "64":
                        this.stateError = "StateResultError: " + code + " NETWORK_ERROR\n " + DbUtility.resolveString(R.string.lbl_connection_error);
                        return;
                    case "65":
                        this.stateError = "StateResultError: " + code + " NETWORK_ERROR\n " + DbUtility.resolveString(R.string.lbl_connection_error);
                        return;
                    case "66":
                        this.stateError = "StateResultError: " + code + " SOFTPOS_NFC_NOT_ACTIVE";
                        return;
                    case "67":
                        this.stateError = "StateResultError: " + code + " SOFTPOS_ANOTHER_TRANSACTION_IN_PROGRESS";
                        return;
                    case "68":
                        this.stateError = "StateResultError: " + code + " SOFTPOS_LOCATION_NOT_FOUND";
                        return;
                    case "69":
                        this.stateError = "StateResultError: " + code + " SOFTPOS_NFC_MISSING";
                        return;
                    case "70":
                        this.stateError = "StateResultError: " + code + " SOFTPOS_GOOGLE_SERVICE_MISSING";
                        return;
                    case "71":
                        this.stateError = "StateResultError: " + code + " SOFTPOS_REGISTER_NEED";
                        return;
                    case "72":
                        this.stateError = "StateResultError: " + code + " SOFTPOS_NOT_INITIALIZED";
                        return;
                    case "73":
                        this.stateError = "StateResultError: " + code + " SOFTPOS_NOT_WHITELISTED";
                        return;
                    case "74":
                        this.stateError = "StateResultError: " + code + " SOFTPOS_APK_NOT_WHITELISTED";
                        return;
                    case "75":
                        this.stateError = "StateResultError: " + code + " SOFTPOS_REREGISTER_NEED";
                        return;
                    case "76":
                        this.stateError = "StateResultError: " + code + " SOFTPOS_DEVICE_SWAP";
                        return;
                    case "77":
                        this.stateError = "StateResultError: " + code + " SOFTPOS_LOW_BATTERY";
                        return;
                    case "78":
                        this.stateError = "StateResultError: " + code + " SOFTPOS_BLOCKED_TEMP";
                        return;
                    case "79":
                        this.stateError = "StateResultError: " + code + " SOFTPOS_BLOCKED";
                        return;
                    case "80":
                        this.stateError = "StateResultError: " + code + " SOFTPOS_ERROR";
                        return;
                    case "81":
                        this.stateError = "StateResultError: " + code + " SOFTPOS_UNKNOWN";
                        return;
                    case "82":
                        this.stateError = "StateResultError: " + code + " SOFTPOS_APP_ON_BACKGROUND";
                        return;
                    case "83":
                        this.stateError = "StateResultError: " + code + " SOFTPOS_PIN_NOT_INSTALLED";
                        return;
                    case "84":
                        this.stateError = "StateResultError: " + code + " SOFTPOS_PIN_PERMISSION_MISSING";
                        return;
                    case "85":
                        this.stateError = "StateResultError: " + code + " SOFTPOS_PIN_RKI_ERROR";
                        return;
                    case "86":
                        this.stateError = "StateResultError: " + code + " SOFTPOS_PIN_ERROR";
                        return;
                    case "87":
                        this.stateError = "StateResultError: " + code + " NEXGO_PAYMENT_CANCELLED";
                        return;
                    case "88":
                        this.stateError = "StateResultError: " + code + " NEXGO_PAYMENT_NOT_SUPPORTED";
                        return;
                    case "89":
                        this.stateError = "StateResultError: " + code + " NEXGO_APP_MISSING";
                        return;
                    case "90":
                        this.stateError = "StateResultError: " + code + " NEXGO_BUSY";
                        return;
                    case "91":
                        this.stateError = "StateResultError: " + code + " NEXGO_INVALID_REQUEST";
                        return;
                    case "92":
                        this.stateError = "StateResultError: " + code + " NEXGO_ERROR";
                        return;
                    case "93":
                        this.stateError = "StateResultError: " + code + " NEXGO_SKIPPED";
                        return;
                    case "94":
                        this.stateError = "StateResultError: " + code + " APPAPP_TRANSACTION_NOT_FOUND";
                        return;
                    case "95":
                        this.stateError = "StateResultError: " + code + " APPAPP_REQUEST_NOT_FOUND";
                        return;
                    case "96":
                        this.stateError = "StateResultError: " + code + " APPAPP_CANCELLED";
                        return;
                    case "97":
                        this.stateError = "StateResultError: " + code + " APPAPP_INVALID_PARAMETERS";
                        return;
                    case "98":
                        this.stateError = "StateResultError: " + code + " APPAPP_TRANSACTION_ID_INVALID";
                        return;
                    case "99":
                        this.stateError = "StateResultError: " + code + " TRANSACTION_WAITING_FOR_SYNC";
                        return;
                    case "100":
                        this.stateError = "StateResultError: " + code + " ORDER_NOT_FOUND";
                        return;
                    case "101":
                        this.stateError = "StateResultError: " + code + " TIP_COLLECT_REQUESTED";
                        return;
                    case "102":
                        this.stateError = "StateResultError: " + code + " NOTIFICATION_REGISTRATION_ERROR";
                        return;
                    case "103":
                        this.stateError = "StateResultError: " + code + " PRODUCT_ALREADY_REMOVED";
                        return;
                    case "104":
                        this.stateError = "StateResultError: " + code + " NEXGO_APP_NOT_CONFIGURED";
                        return;
                    // Unknown codes keep only the prefix and the code, e.g. "StateResultError:
                    // 105".
                    default:
                        this.stateError = "StateResultError: ".concat(code);
                        return;
                }
            }
        } catch (Exception e) {
            // Each assignment comes after its text is fully built, so an exception leaves
            // stateError with its previous value and is only logged.
            AppLogger.warnException("PaymentDriverGPTOM.filterForStateResultError failed with ", e);
        }
    }

    /**
     * Builds the failure payload for end-of-day listeners: the message, the lower-case provider
     * name, isError true and eodVersion "2". getPrintableEodText needs that version to print
     * anything.
     */
    public final JSONObject getEndOfDayErrorJson(String str) {
        JSONObject jSONObject = new JSONObject();
        try {
            jSONObject.put("errorMessage", str);
            jSONObject.put("provider", PaymentProvider.GPTOM.name().toLowerCase());
            jSONObject.put("isError", true);
            jSONObject.put("eodVersion", "2");
        } catch (Exception e) {
            AppLogger.warnException("PaymentDriverGPTOM.getEndOfDayErrorJSON: Failed with: ", e);
        }
        return jSONObject;
    }

    /**
     * Reshapes the terminal's end-of-day JSON: it drops merchantInfo, converts batch amounts from
     * minor units to decimals and counts to longs, then tags the result like the error payload.
     * Example: batchSaleAmount "12345" becomes 123.45 and batchSaleNum "3" becomes 3; missing
     * fields count as "0". Invalid JSON or a field that is not a number returns the error payload
     * with the exception class and message.
     */
    public final JSONObject getEndOfDaySuccessJson(String str) {
        try {
            JSONObject jSONObject = new JSONObject(str);
            jSONObject.remove("merchantInfo");
            jSONObject.put("batchSaleAmount", Double.parseDouble(AppUtils.getStringOrDefault(jSONObject, "batchSaleAmount", "0")) / 100.0d);
            jSONObject.put("batchVoidAmount", Double.parseDouble(AppUtils.getStringOrDefault(jSONObject, "batchVoidAmount", "0")) / 100.0d);
            jSONObject.put("batchTotalAmount", Double.parseDouble(AppUtils.getStringOrDefault(jSONObject, "batchTotalAmount", "0")) / 100.0d);
            jSONObject.put("batchSaleNum", Long.parseLong(AppUtils.getStringOrDefault(jSONObject, "batchSaleNum", "0")));
            jSONObject.put("batchVoidNum", Long.parseLong(AppUtils.getStringOrDefault(jSONObject, "batchVoidNum", "0")));
            jSONObject.put("batchTotalNum", Long.parseLong(AppUtils.getStringOrDefault(jSONObject, "batchTotalNum", "0")));
            jSONObject.put("provider", PaymentProvider.GPTOM.name().toLowerCase());
            jSONObject.put("isError", false);
            jSONObject.put("eodVersion", "2");
            return jSONObject;
        } catch (Exception e) {
            AppLogger.warnException("PaymentDriverGPTOM.getEndOfDaySuccessJSON: Failed with: ", e);
            return getEndOfDayErrorJson(String.valueOf(e.getClass()) + " " + e.getMessage());
        }
    }

    /**
     * Asks the service for the state of transactionId, with the answer going to stateCallback. A
     * failure here, including an unset service, unbinds first and then reports -1 with the aborted
     * text plus the exception class and message.
     */
    public final void getState() {
        try {
            AppLogger.warn("PaymentDriverGPTOM.getState: has ID:" + this.transactionId);
            this.smartConnectService.stateRequest(this.transactionId, this.stateCallback);
        } catch (Exception e) {
            AppLogger.wtfException("PaymentDriverGPTOM.getState exception", e);
            unbindService();
            triggerResultListener(-1, DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_result_aborted) + String.valueOf(e.getClass()) + " " + e.getMessage(), null);
        }
    }

    /**
     * Runs one step of the current run, chosen by BarcodeTypes.stateCode(state): 0 binds the
     * service, 1 registers, 2 builds and sends the transaction request, 3 and 6 request the state,
     * 4 inquires the details, and any other value unbinds. Each step starts at most one
     * asynchronous call and returns without waiting for its answer.
     */
    public final void executeState() {
        switch (BarcodeTypes.stateCode(this.state)) {
            case 0:
                AppLogger.warn("PaymentDriverGPTOM.bindService");
                try {
                    DriverServiceConnection driverServiceConnection = new DriverServiceConnection(this);
                    AppLogger.warn("PaymentDriverGPTOM.checkApplicationInstalled");
                    // Repeats the package check, so an app removed since checkPrerequisites is
                    // reported as not installed rather than as a bind failure; packageInfo is used
                    // only in the log line below.
                    PackageInfo packageInfo = DbUtility.requireContext().getPackageManager().getPackageInfo("com.globalpayments.atom", 0);
                    Intent intent = new Intent();
                    // Explicit component, so the bind targets exactly this service class inside
                    // the payment app's package.
                    intent.setComponent(new ComponentName("com.globalpayments.atom", "com.globalpayments.atom.data.external.api.NexgoAPIService"));
                    // Android binds asynchronously: a true return only means the bind was
                    // accepted, and driverServiceConnection is notified once the service is
                    // actually connected.
                    boolean bindService = this.context.bindService(intent, driverServiceConnection, 513);
                    if (!bindService) {
                        AppLogger.warn("PaymentDriverGPTOM.bindService Failed");
                        triggerResultListener(-1, DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_result_aborted) + "Bind is unsuccessfull", null);
                        return;
                    } else {
                        AppLogger.warn("PaymentDriverGPTOM.bindService: Success conection is: " + driverServiceConnection.connected + " result = " + packageInfo.toString());
                        // Kept only after an accepted bind, so a refused connection is never
                        // handed to unbindService.
                        this.serviceConnection = driverServiceConnection;
                        return;
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    AppLogger.wtfException("PaymentDriverGPTOM.bindService failed because GP tom App could not be found: ", e);
                    triggerResultListener(-1, DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_paymentMethodDriver_gptom_appNotInstalled), null);
                    return;
                } catch (Exception e2) {
                    AppLogger.wtfException("PaymentDriverGPTOM.bindService failed with exception ", e2);
                    triggerResultListener(-1, DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_result_aborted) + "\n With Error: " + String.valueOf(e2.getClass()) + " " + e2.getMessage(), null);
                    return;
                }
            case 1:
                try {
                    RegisterEntity registerEntity = new RegisterEntity();
                    // An empty RegisterEntity is serialized with Gson and sent, and the answer
                    // comes back through registerCallback.
                    String json = new Gson().toJson(registerEntity);
                    AppLogger.warn("PaymentDriverGPTOM.registerV2=" + json);
                    this.smartConnectService.transactionRegisterV2(json, this.registerCallback);
                    return;
                } catch (Exception e3) {
                    AppLogger.wtfException("PaymentDriverGPTOM.registerV2 exception", e3);
                    unbindService();
                    triggerResultListener(-1, DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_result_aborted) + String.valueOf(e3.getClass()) + " " + e3.getMessage(), null);
                    return;
                }
            case 2:
                try {
                    TransactionRequestV2Entity transactionRequestV2Entity = new TransactionRequestV2Entity();
                    // Everything below needs a transaction ID; without one, the lines after this
                    // block unbind and return.
                    String str = this.transactionId;
                    if (str != null && !str.isEmpty()) {
                        if (this.transactionType != 4) {
                            // Runs other than end-of-day need a receipt that is editable or whose
                            // receiptId is -1; a null receipt or any other receipt stops the run
                            // with an unbind.
                            if (this.receipt == null || !this.receipt.isEditable(true) && this.receipt.receiptId != -1L) {
                                AppLogger.warn("PaymentDriverGPTOM.doTransV2: unexpected execution with uneditable receipt > abort");
                                unbindService();
                                return;
                            }
                        }
                        transactionRequestV2Entity.setTransactionID(this.transactionId);
                        transactionRequestV2Entity.setPrintByPaymentApp(false);
                        String str2 = "";
                        if (this.transactionType != 4 && this.receipt != null) {
                            // A given amount of exactly 0 counts as paid: sound playback stops,
                            // the service is unbound and success (code 1) is reported without
                            // contacting the terminal.
                            if (this.receipt.getAmountGiven() == 0.0d) {
                                AppLogger.warn("PaymentDriverGPTOM.doTransV2: detected 0 receipt, finish transaction without call to GP tom.");
                                Sounds.soundPlayer.stop();
                                unbindService();
                                triggerResultListener(1, DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_result_success), null);
                                return;
                            }
                            // A positive amount is a sale and forces transactionType back to 1; a
                            // negative amount is checked as a cancel of the referenced receipt.
                            if (this.receipt.getAmountGiven() > 0.0d) {
                                str2 = "";
                                AppLogger.debug("PaymentDriverGPTOM.execute: Selected normal payment transaction");
                                this.transactionType = 1;
                            } else {
                                AppLogger.debug("PaymentDriverGPTOM.execute: receipt amount given : " + this.receipt.getAmountGiven() + " is < 0. Check for refund or cancel.");
                                String str3 = "";
                                // Each failed check stores its reason in str3 for the abort
                                // message. cancelPossible becomes true only when the method allows
                                // receipts and the reference receipt exists with stored GPTOM data
                                // and a non-empty transactionID, and the amount check below can
                                // still reset it.
                                PaymentMethod method = PaymentMethod.getByKey(this.paymentMethod, true);
                                boolean cancelPossible = false;
                                if (!method.hasReceipt) {
                                    str3 = DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_cancelDisabled);
                                    AppLogger.warn("PaymentDriverGPTOM.execute: Cancel isn't possible because it's deactivated");
                                } else {
                                    Receipt byId = Receipt.getById(this.receipt.referenceReceiptId);
                                    // Receipt.getById signals a receipt that was not found with
                                    // receiptId -1.
                                    if (byId.receiptId == -1) {
                                        AppLogger.warn("PaymentDriverGPTOM.execute: ReferenceID not found, cancel not possible! ReferenceID was: " + this.receipt.referenceReceiptId);
                                        str3 = DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_cancelImpossibleReceiptHasNoReceiptReference);
                                    } else {
                                        if (byId.getPaymentTransactionData().isEmpty()) {
                                            AppLogger.warn("PaymentDriverGPTOM.execute: Receipt has a referenceReceiptID but the paymentTransactionData is empty = no cancel possible.");
                                            str3 = DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_cancelImpossibleReceiptHasNoTransactionReference);
                                        } else {
                                            JSONObject jSONObject = new JSONObject(byId.getPaymentTransactionData());
                                            // Compared with the lower-case provider name that
                                            // buildReceiptJson writes; on a match str2 carries the
                                            // original transaction ID into the void request.
                                            if (AppUtils.getStringOrDefault(jSONObject, "provider", "").equals(PaymentProvider.GPTOM.name().toLowerCase())) {
                                                str2 = AppUtils.getStringOrDefault(jSONObject, "transactionID", null);
                                                if (str2 == null || str2.isEmpty()) {
                                                    str3 = DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_cancelImpossibleReceiptHasNoTransactionReference);
                                                    AppLogger.warn("PaymentDriverGPTOM.execute: Cancel stopped! TransactinData for cancel is: " + str2);
                                                } else {
                                                    cancelPossible = true;
                                                }
                                            } else {
                                                str3 = DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_cancelImpossibleWrongProvider);
                                                AppLogger.warn("PaymentDriverGPTOM.execute: Cancel not possible because provider doesn't  match original receipt provider");
                                            }
                                        }
                                        // A cancel must mirror the original exactly, e.g. -20.00
                                        // against an original of 20.00. This check runs after the
                                        // provider checks and overrides a positive outcome.
                                        if (this.receipt.getAmountGiven() * (-1.0d) != byId.getAmountGiven()) {
                                            AppLogger.debug("PaymentDriverGPTOM.execute: No cancel possible since the amount does not match the original receipt amount.");
                                            str3 = DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_cancelImpossibleWrongAmount);
                                            cancelPossible = false;
                                        }
                                    }
                                }
                                if (cancelPossible) {
                                    AppLogger.warn("PaymentDriverGPTOM.doTransV2: Selected cancelation to be performed");
                                    // From here on the run is a void (type 2), which also sets the
                                    // "cancel" label in the recovery data.
                                    this.transactionType = 2;
                                } else {
                                    AppLogger.warn("PaymentDriverGPTOM.doTransV2: Cancel transaction isn't possible > abort.");
                                    unbindService();
                                    // The message is the generic cancel-impossible text followed
                                    // by the specific reason gathered above.
                                    triggerResultListener(-1, DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_cancelImpossible) + " " + str3, null);
                                    return;
                                }
                            }
                        }
                        // Set after the cancel decision, so the request carries 1, 2 or 4 as
                        // finally chosen.
                        transactionRequestV2Entity.setTransactionType(this.transactionType);
                        TransactionRequestRedirectInfoEntity transactionRequestRedirectInfoEntity = new TransactionRequestRedirectInfoEntity();
                        transactionRequestRedirectInfoEntity.setPackageName(DbUtility.requireContext().getPackageName());
                        // Redirect info names this app's package and the CashActivity class.
                        transactionRequestRedirectInfoEntity.setClazz(CashActivity.class.getName());
                        transactionRequestV2Entity.setRedirectInfo(transactionRequestRedirectInfoEntity);
                        int i = this.transactionType;
                        if (i != 2) {
                            if (i != 4) {
                                AppLogger.warn("PaymentDriverGPTOM.doTransV2: Setting entity fields for TRANS_TYPE_SALE.");
                                // Amounts go out in minor units. Without a receipt tip the whole
                                // amount is sent, and terminal tipping is switched on when the
                                // method's config sets isTerminalTipEnabled. With a tip the amount
                                // is split, e.g. given 12.50 and tip 2.00 send amount 1050 and tip
                                // 200.
                                long round = Math.round(this.receipt.getAmountGiven() * 100.0d);
                                PaymentMethod salePaymentMethod = PaymentMethod.getByKey(this.paymentMethod, true);
                                if (this.receipt.getAmountTip() <= 0.0d) {
                                    transactionRequestV2Entity.setAmount(round);
                                    if (salePaymentMethod.config.optBoolean("isTerminalTipEnabled", false)) {
                                        transactionRequestV2Entity.setTipCollect(true);
                                    }
                                } else {
                                    long round2 = Math.round(this.receipt.getAmountTip() * 100.0d);
                                    transactionRequestV2Entity.setAmount(round - round2);
                                    transactionRequestV2Entity.setTipAmount(round2);
                                }
                            } else {
                                AppLogger.warn("PaymentDriverGPTOM.doTransV2: Setting entity fields for TRANS_TYPE_SETTLEMENT.");
                                // Settlement needs no amount or receipt; only the type is set
                                // again.
                                transactionRequestV2Entity.setTransactionType(this.transactionType);
                            }
                        } else {
                            AppLogger.warn("PaymentDriverGPTOM.doTransV2: Setting entity fields for TRANS_TYPE_VOID.");
                            // str2 is filled only by a successful cancel check; an empty value
                            // here aborts with the cancel-failed text, where $1 is blanked and $2
                            // becomes the driver's display name.
                            if (str2 == null || str2.isEmpty()) {
                                AppLogger.warn("PaymentDriverGPTOM.doTransV2: Cancel id is empty > abort cancel transaction.");
                                triggerResultListener(-1, DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_cancelFailed).replace("$1", "").replace("$2", DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_paymentMethodDriver_gptom)), null);
                                return;
                            }
                            transactionRequestV2Entity.setCancelMode(2);
                            transactionRequestV2Entity.setOriginTransactionID(str2);
                        }
                        // Currency code comes from AppStartup.normalizeCurrencyCode applied to the
                        // CURRENCY setting key.
                        transactionRequestV2Entity.setCurrencyCode(AppStartup.normalizeCurrencyCode(SettingKey.CURRENCY.getKey(), true));
                        // Recovery data is written before the request goes out, so a run broken
                        // off after this point can be resumed by execute with the same transaction
                        // ID.
                        saveRecoveryInformation();
                        String json2 = new Gson().toJson(transactionRequestV2Entity);
                        AppLogger.warn("PaymentDriverGPTOM.doTransV2 final request string is: " + json2);
                        // Sent as a Gson JSON string; the outcome arrives through
                        // transactionCallback.
                        this.smartConnectService.transactionRequestV2(json2, this.transactionCallback);
                        return;
                    }
                    AppLogger.warn("PaymentDriverGPTOM.doTransV2: No transactionID (null or empty) > abort");
                    unbindService();
                    return;
                } catch (Exception e4) {
                    AppLogger.wtfException("PaymentDriverGPTOM.doTransV2 failed with: ", e4);
                    unbindService();
                    triggerResultListener(-1, DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_result_aborted) + String.valueOf(e4.getClass()) + " " + e4.getMessage(), null);
                    return;
                }
            case 3:
                getState();
                return;
            case 4:
                try {
                    // Detail inquiry runs only with a non-empty transactionId, and its answer goes
                    // to inquireCallback; an empty ID returns without a call or a result.
                    if (!this.transactionId.isEmpty()) {
                        AppLogger.warn("PaymentDriverGPTOM.getDetail has transactionID=" + this.transactionId);
                        this.smartConnectService.TransactionInquire(this.transactionId, this.inquireCallback);
                        return;
                    }
                    return;
                } catch (Exception e5) {
                    AppLogger.wtfException("PaymentDriverGPTOM.getDetail caught exception", e5);
                    unbindService();
                    triggerResultListener(-1, DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_result_aborted) + String.valueOf(e5.getClass()) + " " + e5.getMessage(), null);
                    return;
                }
            case 6:
                // The recovery step asks for the state of the transaction ID adopted by execute,
                // exactly as step 3 does.
                AppLogger.warn("PaymentDriverGPTOM.recoverPayment");
                getState();
                return;
            default:
                // Any other translated value, 5 included, ends the run by unbinding.
                unbindService();
                return;
        }
    }

    /**
     * Writes recovery data into the receipt's payment transaction data, but only for runs other
     * than end-of-day and only while that field is empty, so existing data, including a record
     * being recovered, is not overwritten here. paymentDriver holds the upper-case enum name that
     * execute later compares against, and recoveryCount starts at 0. PendingTask.runAllPending is
     * called after the receipt is updated; failures such as a null receipt are only logged.
     */
    public final void saveRecoveryInformation() {
        try {
            if (this.transactionType != 4 && this.receipt.getPaymentTransactionData().isEmpty()) {
                JSONObject jSONObject = new JSONObject();
                AppUtils.putBoolean(jSONObject, "recoveryAvailable", true);
                AppUtils.putString(jSONObject, "paymentMethod", this.paymentMethod);
                AppUtils.putString(jSONObject, "paymentDriver", PaymentProvider.GPTOM.name());
                AppUtils.putString(jSONObject, "transactionID", this.transactionId);
                AppUtils.putLong(jSONObject, "userID", User.currentUser().userId);
                jSONObject.put("recoveryCount", 0);
                AppUtils.putString(jSONObject, "transactionType", this.transactionType != 2 ? "payment" : "cancel");
                this.receipt.setPaymentTransactionData(jSONObject.toString());
                PendingTask.runAllPending();
            }
        } catch (Exception e) {
            AppLogger.warnException("PaymentDriverGPTOM.saveRecoveryInformation failed with ", e);
        }
    }

    /**
     * Posts a ResultTriggerTask with the code, message and data to the main Looper, so delivery
     * happens on the UI thread whichever thread the service callback used. This class uses 1 for
     * success and -1 for failure. The catch below delivers the result directly when posting
     * throws.
     */
    public final void triggerResultListener(int i, String str, JSONObject jSONObject) {
        AppLogger.warn("PaymentDriverGPTOM.triggerResultListener");
        try {
            new Handler(Looper.getMainLooper()).post(new ResultTriggerTask(this, i, str, jSONObject));
        } catch (Exception e) {
            AppLogger.wtfException("PaymentDriverGPTOM.triggerResultListener caught error: ", e);
            this.executing = false;
            // End-of-day runs report to endOfDayListener: code 1 sends resultJson with an info
            // message, and any other code sends a warning with an error payload built from the
            // message.
            if (this.transactionType == 4) {
                if (i == 1) {
                    ((TerminalEndOfDayCallback) this.endOfDayListener).handleResult(Message2.newInfo(), this.resultJson);
                    return;
                } else {
                    ((TerminalEndOfDayCallback) this.endOfDayListener).handleResult(Message2.newWarning(), getEndOfDayErrorJson(str));
                    return;
                }
            }
            // Payment runs wrap the values in an ExecutionResult for the registered listener; a
            // missing listener is only logged.
            ExecutionResult executionResult = new ExecutionResult();
            executionResult.resultCode = i;
            executionResult.resultMessage = str;
            executionResult.resultData = jSONObject;
            if (((ResultCallback) this.listener) != null) {
                AppLogger.warn("PaymentDriverGPTOM.execute: call onExecutionFinished listener...");
                ((ResultCallback) this.listener).deliverResult(executionResult);
            } else {
                AppLogger.error("PaymentDriverGPTOM.execute: no onExecutionFinished listener registered!!");
            }
        }
    }

    /**
     * Releases the held connection, if any, and then clears the field, so repeated calls are
     * harmless. If Context.unbindService throws, the exception is logged and the field keeps its
     * value.
     */
    public final void unbindService() {
        AppLogger.warn("PaymentDriverGPTOM.unbindService");
        try {
            if (this.serviceConnection != null) {
                AppLogger.warn("PaymentDriverGPTOM.unbindService: unbinding service from context");
                this.context.unbindService(this.serviceConnection);
            }
            AppLogger.warn("PaymentDriverGPTOM.unbindService: clearing connection.");
            this.serviceConnection = null;
        } catch (Exception e) {
            AppLogger.wtfException("PaymentDriverGPTOM.unbindService failed with:", e);
        }
    }

    /**
     * Starts a payment or cancel for the receipt: it resets the per-run fields, checks
     * prerequisites, looks for recoverable data from an earlier broken-off run, then enters
     * executeState with state 1. The context argument is used only to find the activity for the
     * prerequisite dialog; binding uses DbUtility.appContext.
     */
    @Override
    public final void execute(Context context, String str, Receipt receipt, String str2) {
        AppLogger.warn("PaymentDriverGPTOM.execute: start execution.");
        this.executing = true;
        this.recovering = false;
        this.context = DbUtility.appContext;
        this.receipt = receipt;
        this.paymentMethod = str2;
        this.startTime = 0L;
        this.transactionType = 1;
        this.stateError = "";
        // A failed prerequisite ends the run before any service call and reports -1 with the
        // warning text.
        Message2 checkPrerequisites = checkPrerequisites(BaseActivity.findActivity(context));
        if (checkPrerequisites.isWarning()) {
            triggerResultListener(-1, checkPrerequisites.text, null);
            AppLogger.warn("PaymentDriverGPTOM.execute: Missing prerequisites for the GP tom execution > abort transaction.");
            return;
        }
        try {
            // Stored payment data decides whether this run resumes an earlier transaction; null or
            // empty data means a fresh run.
            if (receipt.getPaymentTransactionData() != null) {
                if (!receipt.getPaymentTransactionData().isEmpty()) {
                    JSONObject jSONObject = new JSONObject(receipt.getPaymentTransactionData());
                    String stringOrDefault = AppUtils.getStringOrDefault(jSONObject, "paymentDriver", "");
                    String stringOrDefault2 = AppUtils.getStringOrDefault(jSONObject, "transactionID", "");
                    boolean optBoolean = jSONObject.optBoolean("recoveryAvailable", false);
                    int optInt = jSONObject.optInt("recoveryCount", 0);
                    // After three recorded recovery attempts the data is marked unrecoverable and
                    // written back. A protocol entry names the receipt, transaction ID and payment
                    // method, and the run fails with the recovery-unsuccessful text. Example:
                    // recoveryCount 3 stops here, while 2 still allows a recovery.
                    if (optInt >= 3) {
                        AppLogger.warn("PaymentDriverGPTOM.execute: max recovery attempts reached");
                        ProtocolEntry.log(receipt.receiptId, DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_receipt) + " " + receipt.getReceiptNumber(), DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_transactionRecoveryLostProtocolText).replace("$1", stringOrDefault2).replace("$2", str2), EntityType.RECEIPT);
                        AppUtils.putBoolean(jSONObject, "recoveryAvailable", false);
                        receipt.setPaymentTransactionData(jSONObject.toString());
                        triggerResultListener(-1, context.getString(R.string.txt_transactionRecoveryUnsuccessfull).replace("$1", receipt.getReceiptNumber()), null);
                        return;
                    }
                    // A run is a recovery only when the stored record is flagged as recoverable,
                    // names this driver in upper case (PaymentProvider.GPTOM.name()), and holds a
                    // transaction ID.
                    if (optBoolean && stringOrDefault.equals(PaymentProvider.GPTOM.name()) && !stringOrDefault2.isEmpty()) {
                        this.transactionId = stringOrDefault2;
                        this.recovering = true;
                        jSONObject.put("recoveryCount", optInt + 1);
                    }
                }
            }
        } catch (Exception e) {
            // Stored data that cannot be read is logged, and the run continues as a fresh payment.
            AppLogger.warnException("PaymentDriverGPTOM.execute: check recovery case failed with:", e);
        }
        // Fresh and recovered runs both enter executeState with state 1.
        this.state = 1;
        executeState();
    }

    /**
     * Runs a terminal end-of-day settlement (type 4) with no receipt; the NFC check shows no
     * dialog for this type. Unlike execute, it does not reset executing, recovering, stateError or
     * receipt. A failed prerequisite goes straight to endOfDayListener as a warning with the error
     * payload rather than through triggerResultListener.
     */
    @Override
    public final void executeEndOfDay(Context context, PaymentMethod paymentMethod) {
        this.context = DbUtility.appContext;
        this.transactionType = 4;
        Message2 checkPrerequisites = checkPrerequisites(BaseActivity.findActivity(context));
        if (checkPrerequisites.isWarning()) {
            ((TerminalEndOfDayCallback) this.endOfDayListener).handleResult(Message2.newWarning(), getEndOfDayErrorJson(checkPrerequisites.text));
            AppLogger.warn("PaymentDriverGPTOM.executeEndOfDay: Missing prerequisites for the GP tom execution > abort transaction.");
            return;
        }
        this.state = 1;
        executeState();
    }

    /**
     * Behaves exactly like execute, with every argument passed through unchanged.
     */
    @Override
    public final void executeWithReceipt(Context context, String str, Receipt receipt, String str2) {
        execute(context, str, receipt, str2);
    }

    /**
     * Renders an end-of-day payload as markup. A version of "1" or a missing eodVersion prints
     * nothing, and a missing isError flag counts as an error. The error layout shows the title
     * with the payment method description, defaulting to the provider's description, and the error
     * message. Any exception gives an empty string.
     */
    @Override
    public final String getPrintableEodText(JSONObject jSONObject) {
        try {
            if (AppUtils.getStringOrDefault(jSONObject, "eodVersion", "1").equals("1")) {
                return "";
            }
            if (jSONObject.optBoolean("isError", true)) {
                return "<center><bold>" + DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_payment_terminalEndOfDay) + " \"" + AppUtils.getStringOrDefault(jSONObject, "paymentMethodDescription", PaymentProvider.GPTOM.getDescription()) + "\"</bold><br>" + "<br>" + AppUtils.getStringOrDefault(jSONObject, "errorMessage", DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_internalError)) + "<br>" + "</center>";
            }
            // The success layout has three justified rows for sales, cancellations and totals:
            // count and "x", the label, then the amount with two decimals and
            // SettingKey.CURRENCY.getKey(). Example: batchSaleNum 3 and batchSaleAmount 123.45
            // print "3x", the sales label and 123.45.
            return (((("<center><bold>" + DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_payment_terminalEndOfDay) + " \"" + AppUtils.getStringOrDefault(jSONObject, "paymentMethodDescription", PaymentProvider.GPTOM.getDescription()) + "\"</bold><br>") + "\n") + "\n") + "<justify>" + AppUtils.getLongOrDefault(jSONObject, "batchSaleNum", 0L) + "x " + DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_closingSales) + "<|>" + Utility.formatRounded(jSONObject.optDouble("batchSaleAmount", 0.0d), 2, Utility.twoDecimalFormat) + " " + SettingKey.CURRENCY.getKey() + "</justify>\n") + "<justify>" + AppUtils.getLongOrDefault(jSONObject, "batchVoidNum", 0L) + "x " + DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_closingCancelations) + "<|>" + Utility.formatRounded(jSONObject.optDouble("batchVoidAmount", 0.0d), 2, Utility.twoDecimalFormat) + " " + SettingKey.CURRENCY.getKey() + "</justify>\n" + "<justify>" + AppUtils.getLongOrDefault(jSONObject, "batchTotalNum", 0L) + "x " + DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_payment_transaction) + "<|>" + Utility.formatRounded(jSONObject.optDouble("batchTotalAmount", 0.0d), 2, Utility.twoDecimalFormat) + " " + SettingKey.CURRENCY.getKey() + "</justify>\n" + "<br>" + "</center>";
        } catch (Exception e) {
            AppLogger.errorException("PaymentDriverGPTOM.getPrintableEODStringForDaldaFen failed with:", e);
            return "";
        }
    }

    /**
     * Turns stored transaction JSON into printable markup ending in a horizontal rule; an empty
     * string prints nothing, and length is called on the input directly. Input that is not JSON,
     * or that lacks "status", prints "ERROR " plus exception text. Status "success" lists date,
     * batch, receipt number, terminal, AID, currency, amount, PIN and type, and status "error"
     * prints a short block with the terminal ID.
     */
    @Override
    public final String getPrintableText(String str) {
        String str2 = "";
        if (str.length() == 0) {
            return "";
        }
        JSONObject jSONObject;
        String obj;
        try {
            jSONObject = new JSONObject(str);
            // status is read with get, so a missing key throws and is handled like invalid JSON.
            obj = jSONObject.get("status").toString();
        } catch (Exception e3) {
            AppLogger.info("PaymentDriverGPTOM.getPrintableText: error JSON does not contain any information on the transaction status or " + e3.getClass().toString() + " " + e3.getMessage());
            StringBuilder builder = new StringBuilder("ERROR ");
            return builder.append(Conversions.describeException(e3, builder) != null ? ExceptionLogger.exceptionText(e3, new StringBuilder(" ")) : str2).toString();
        }
        if (obj.equals("success")) {
            String str3 = "<hr>";
            try {
                str3 = "<hr><center><bold>" + DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_result_success) + "</bold><br></center>";
                str3 = str3 + "<center>" + DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_transactionFooter_success) + "<br></center>";
                str3 = str3 + "<br>";
                // The ISO timestamp written by buildReceiptJson is parsed again and shown in the
                // dot date-time format with seconds.
                str3 = str3 + "<justify>" + DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_date) + "<|>" + Utility.formatDateTimeOrNull(Utility.parseDateTime(AppUtils.getStringOrDefault(jSONObject, "timestamp", ""), Utility.isoDateTime, false), Utility.dotDateTimeSeconds, false) + "</justify><br>";
                str3 = str3 + "<justify>" + DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_paymentMethodDriver_batch) + "<|>" + AppUtils.getStringOrDefault(jSONObject, "batch", "") + "</justify><br>";
                str3 = str3 + "<justify>" + DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_receipt) + "<|>" + AppUtils.getStringOrDefault(jSONObject, "gptomReceiptNumber", "") + "</justify><br>";
                str3 = str3 + "<justify>" + DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_payment_terminalID) + "<|>" + AppUtils.getStringOrDefault(jSONObject, "terminalID", "") + "</justify><br>";
                str3 = str3 + "<justify>" + DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_paymentMethodDriver_emvAid) + "<|>" + AppUtils.getStringOrDefault(jSONObject, "emvAid", "") + "</justify><br>";
                // App label, entry mode, PAN, approval code and sequence number are printed only
                // when their stored value is not empty.
                if (!AppUtils.getStringOrDefault(jSONObject, "emvAppLabel", "").isEmpty()) {
                    str3 = str3 + "<justify>" + DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_paymentMethodDriver_emvAppLabel) + "<|>" + AppUtils.getStringOrDefault(jSONObject, "emvAppLabel", "") + "</justify><br>";
                }
                if (!AppUtils.getStringOrDefault(jSONObject, "cardDataEntry", "").isEmpty()) {
                    str3 = str3 + "<justify>" + DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_payment_entryMode) + "<|>" + AppUtils.getStringOrDefault(jSONObject, "cardDataEntry", "") + "</justify><br>";
                }
                if (!AppUtils.getStringOrDefault(jSONObject, "PAN", "").isEmpty()) {
                    str3 = str3 + "<justify>" + DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_payment_personalAccountNumber) + "<|>" + AppUtils.getStringOrDefault(jSONObject, "PAN", "") + "</justify><br>";
                }
                str3 = str3 + "<justify>" + DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_currency) + "<|>" + AppUtils.getStringOrDefault(jSONObject, "currencyCode", "") + "</justify><br>";
                str3 = str3 + "<justify>" + DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_amount) + "<|>" + AppUtils.getStringOrDefault(jSONObject, "amount", "") + "</justify><br>";
                str3 = str3 + "<justify>" + DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_paymentMethodDriver_PIN) + "<|>" + AppUtils.getStringOrDefault(jSONObject, "pinOk", "") + "</justify><br>";
                if (!AppUtils.getStringOrDefault(jSONObject, "approvedCode", "").isEmpty()) {
                    str3 = str3 + "<justify>" + DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_paymentMethodDriver_authorizationCode) + "<|>" + AppUtils.getStringOrDefault(jSONObject, "approvedCode", "") + "</justify><br>";
                }
                if (!AppUtils.getStringOrDefault(jSONObject, "sequenceNumber", "").isEmpty()) {
                    str3 = str3 + "<justify>" + DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_paymentMethodDriver_sequenceNumber) + "<|>" + AppUtils.getStringOrDefault(jSONObject, "sequenceNumber", "") + "</justify><br>";
                }
                str2 = str3 + "<justify>" + DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_payment_transactionType) + "<|>" + AppUtils.getStringOrDefault(jSONObject, "transactionType", "") + "</justify><br>";
            } catch (Exception e) {
                // On a failure part-way, builder starts with the lines built before the failure,
                // and the exception text is added after them.
                AppLogger.info("PaymentDriverGPTOM.getPrintableText: error while generating the printable text" + e.getClass().toString() + " " + e.getMessage());
                StringBuilder builder = new StringBuilder();
                builder.append(str3);
                if (Conversions.describeException(e, builder) != null) {
                    str2 = ExceptionLogger.exceptionText(e, new StringBuilder(" "));
                }
                str2 = eu.elnerex.mapi.opi.ch.a_2.i(builder, str2, "<br>");
            }
        } else if (obj.equals("error")) {
            String str3 = "<hr>";
            try {
                str3 = "<hr><center><bold>" + DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_result_success) + "</bold><br></center>";
                str3 = str3 + "<center>" + DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_transactionFooter_error_generic) + "<br></center>";
                str3 = str3 + "<br>";
                str2 = str3 + "<justify>" + DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_payment_terminalID) + "<|>" + AppUtils.getStringOrDefault(jSONObject, "terminalID", "") + "</justify><br>";
            } catch (Exception e2) {
                AppLogger.info("PaymentDriverGPTOM.getPrintabeText: error could not generate the error transaction receipt." + e2.getClass().toString() + " " + e2.getMessage());
                StringBuilder builder = new StringBuilder();
                builder.append(str3);
                if (Conversions.describeException(e2, builder) != null) {
                    str2 = ExceptionLogger.exceptionText(e2, new StringBuilder(" "));
                }
                str2 = eu.elnerex.mapi.opi.ch.a_2.i(builder, str2, "<br>");
            }
        }
        return aavax.xml.stream.a_2.h(str2, "<hr>");
    }

    /**
     * Extracts terminal ID, ISO timestamp and masked PAN from stored transaction JSON into a
     * TerminalInfo, passing -1L and "-1" as the two remaining arguments. JSON that cannot be
     * parsed returns null, so callers must handle null.
     */
    @Override
    public final TerminalInfo getTransactionData(final String transactionDataJson) {
        try {
            final JSONObject jsonObject = new JSONObject(transactionDataJson);
            final String terminalId = AppUtils.getStringOrDefault(jsonObject, "terminalID", "");
            final DateTime dateTimeIso = Utility.parseDateTimeIso(AppUtils.getStringOrDefault(jsonObject, "timestamp", ""));
            final String pan = AppUtils.getStringOrDefault(jsonObject, "PAN", "");
            return new TerminalInfo(terminalId, dateTimeIso, -1L, pan, "-1");
        }
        catch (Exception ex) {
            AppLogger.wtfException("PaymentDriverGPTOM.getTransactionData: Could not parse transactionDataJSON.", ex);
            return null;
        }
    }

    @Override
    public final boolean isAvailable() {
        return LicenseManager.hasLicensedFeature(6);
    }

    /**
     * Reads the flag raised at the start of execute; executeEndOfDay does not raise it.
     */
    @Override
    public final boolean isExecuting() {
        return this.executing;
    }
}
