/*
 * Implements one payment driver whose behaviour depends on the integer kind given at construction.
 * Kind 0 drives a card terminal through ZvtEngine: payments run on a background task, and shutdown
 * and end-of-day settlement poll the engine's state. Kind 1 reports success at once, kind 2 hands
 * the payment to a separate add-on app through an explicit intent, and kind 3 (the default branch
 * in execute) opens a signature activity. The static settings field and the per-instance state
 * object are shared between the methods, and the type of state depends on the kind. Later calls
 * turn the stored transaction JSON and the end-of-day JSON into printer markup.
 */
package payment.driver;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.AsyncTask;

import app.accounting.PaymentDriverBase;
import app.cashbox.ui.ActivityResultHandler;
import app.daldafen.TerminalEndOfDayCallback;
import app.files2.Message2;
import app.files2.Utility;
import app.group.User;
import app.helper.DbUtility;
import app.log.AppLogger;
import app.model.tse.BaseActivity;
import app.model.tse.SimpleAlertDialog;
import app.notification.ThemedActivity;
import app.receipt.Receipt;
import app.settings3.AndroidVersion;
import app.settings3.BrandConfig;
import app.settings3.Conversions;
import app.settings3.LicenseManager;
import app.settings3.PaymentMethod;
import app.settings3.SettingKey;
import app.startup2.AppStartup;
import app.ui.helpers.AppUtils;
import app.ui.payment.ActivityResultListener;
import analytics.Sounds;
import com.brideto.cashbox.model.devices.customerdisplay.BackgroundTask;
import com.brideto.cashbox.model.payment.PaymentDriverSignatureActivity;
import com.pepperm.cashbox.demo.R;
import time.DateTime;
import logging.ExceptionLogger;

import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each overridden method switches on kind. Kinds without a case of their own fall through to the
 * PaymentDriverBase implementation.
 */
public class PaymentDriverZvt extends PaymentDriverBase {

    /**
     * Static, so every instance shares it. execute (kind 0), shutDown and executeEndOfDay each
     * overwrite it with the payment method they are working with.
     */
    public static PaymentMethod settings;
    public static final byte[] ZERO_BYTES = {0, 0, 0};
    /**
     * Static flag shared by all instances. A kind 0 execute sets it back to false before starting.
     */
    public static boolean pending = false;
    /**
     * Selects the branch taken in every switch below: 0 uses the terminal through ZvtEngine, 1
     * gives immediate success, 2 uses the add-on app and 3 uses the signature activity. Values
     * with no case of their own take the default branches.
     */
    public final int kind;
    /**
     * Holds a kind-specific object, and each branch casts it to the type it expects. It is an
     * ActivityResultHandler for kind 3, the progress dialog or null during a kind 0 payment, an
     * ExecutionResult read by kind 1, and an ActivityResultListener registered by kind 2.
     */
    public Object state;

    /**
     * Only kind 3 gets an object up front: an ActivityResultHandler built around this driver, so
     * that signature results can come back to it. Every other kind starts with state set to null.
     */
    public PaymentDriverZvt(int kind) {
        super(0);
        this.kind = kind;
        switch (kind) {
            case 3: {
                state = new ActivityResultHandler(1, this);
                break;
            }
            default: {
                state = null;
                break;
            }
        }
    }

    /**
     * Leaves state at its default of null whatever the kind. The boolean argument is not read.
     */
    public PaymentDriverZvt(int kind, boolean flag) {
        super(0);
        this.kind = kind;
    }


    /**
     * Kind 0 depends on licensed feature 6 and kinds 1 and 2 are always available. Every other
     * kind needs a licensed count of exactly 2 and a license version of at least 3.5.
     */
    @Override
    public boolean isAvailable() {
        switch (kind) {
            case 0:
                return LicenseManager.hasLicensedFeature(6);
            case 1:
            case 2: {
                return true;
            }
            default: {
                return LicenseManager.getLicensedCount() == 2 && LicenseManager.getLicenseVersion().isAtLeast(AndroidVersion.VERSION_3_5);
            }
        }
    }

    /**
     * Only kind 0 acts here: it opens a fresh connection to the configured terminal and closes it
     * again. Other kinds return at once. Any exception is logged and never propagates.
     */
    @Override
    public void shutDown(PaymentMethod method) {
        switch (kind) {
            case 0:
                try {
                    AppLogger.debug("PaymentDriverZVT.shutDown: start");
                    // A new engine is built for each shutdown, and the static settings field is
                    // updated to this method before the address is read.
                    ZvtEngine engine = new ZvtEngine();
                    this.settings = method;

                    // The terminal address comes from getDescription3. A null value, or one
                    // shorter than seven characters, leaves the switch without connecting.
                    String connection = method.getDescription3();
                    if (connection == null || connection.length() < 7) {
                        break;
                    }
                    // A value without ':' gets port 9100 appended, so "host" becomes "host:9100".
                    // A value that already has a colon is used unchanged.
                    if (!connection.contains(":")) {
                        connection += ":9100";
                    }

                    engine.connect(connection);

                    // state 5: connection failed
                    if (engine.state == 5) {
                        AppLogger.debug("PaymentDriverZVT.shutDown: Stopped due to network connection failure.");
                    } else {
                        // close(true) is reached only when connect did not leave the engine in
                        // state 5, the connection-failure state noted above. After a failure
                        // nothing is closed and only a log line is written.
                        engine.close(true);
                        AppLogger.debug("PaymentDriverZVT.shutDown: finish");
                    }
                } catch (Exception e) {
                    AppLogger.errorException("PaymentDriverZVT.shutDown: failed:", e);
                }
        }
    }

    /**
     * Kind 2 writes the callback straight into the inherited listener field without calling the
     * base implementation. Every other kind goes through super.setListener.
     */
    @Override
    public void setListener(ResultCallback resultCallback) {
        switch (kind) {
            case 2:
                listener = resultCallback;
                break;
            default:
                super.setListener(resultCallback);
        }
    }


    /**
     * Results reach the listener either directly in this call or later, from the background task
     * or from an activity result. The listener is always cast to ResultCallback when it is used.
     */
    @Override
    public void execute(Context context, String referenceId, Receipt receipt, String paymentMethodName) {
        switch (kind) {
            case 0:
                // The payment method is looked up by name and stored in the static settings field,
                // and pending is cleared, before the amount is examined.
                settings = PaymentMethod.findByName(paymentMethodName, true);
                PaymentDriverZvt.pending = false;

                // An amount that rounds to zero at two decimals never reaches the terminal. For
                // example, 0.001 rounds to 0, so a sound plays and a result with code 1 and the
                // success text is delivered, provided a listener is set.
                if (Utility.roundTo(receipt.getAmountGiven(), 2) == 0) {
                    Sounds.instance.play();
                    ExecutionResult result = new ExecutionResult();
                    result.resultCode = 1;
                    result.resultMessage = DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_result_success);
                    if (listener != null) {
                        ((ResultCallback) listener).deliverResult(result);
                    }
                } else {
                    // The reference ID is lowercased before the check, so "LOCALHOST" also
                    // matches. A terminal reached on this device gets no dialog, and state is
                    // cleared to null.
                    if (referenceId.toLowerCase().contains("localhost") || referenceId.toLowerCase().contains("127.0.0.1")) {
                        // no dialog for a terminal on this device
                        state = null;
                    } else {
                        // progress dialog while the terminal processes the payment
                        SimpleAlertDialog zvtDialog = new SimpleAlertDialog(context);
                        // The dialog is kept in state so it stays reachable through this driver
                        // while the terminal works. Its close button is hidden, so the user has no
                        // button to dismiss it.
                        state = zvtDialog;
                        zvtDialog.setTitleText(paymentMethodName);
                        zvtDialog.setIndeterminateVisible(true);
                        zvtDialog.setCloseButtonVisible(false);
                        zvtDialog.busy = false;
                        zvtDialog.show();
                    }

                    // The reference ID and the receipt travel to the background task inside a
                    // TransactionHolder. THREAD_POOL_EXECUTOR runs the task in parallel rather
                    // than queuing it behind other AsyncTasks on the default serial executor.
                    BackgroundTask backgroundTask = new BackgroundTask(8, this);
                    TransactionHolder transactionHolder = new TransactionHolder();
                    transactionHolder.referenceId = referenceId;
                    transactionHolder.receipt = receipt;
                    backgroundTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, transactionHolder);
                }
                break;
            case 1: {
                // Kind 1 reuses the ExecutionResult already held in state, overwrites it with code
                // 1, an empty message and no data, and delivers it immediately. State must hold an
                // ExecutionResult, and a listener must be set, before this branch runs.
                ExecutionResult result = (ExecutionResult) state;
                result.resultCode = 1;
                result.resultMessage = "";
                result.resultData = null;

                ((ResultCallback) listener).deliverResult(result);
                break;
            }
            case 2: {
                // Kind 2 does not finish here on success: it starts the add-on activity, and the
                // result arrives later through the listener registered on the hosting activity.
                AppLogger.info("Speedy", "PaymentDriverOptipay.execute called...");
                // Zero and negative amounts are rejected with code -1 and the negative-amount text
                // before any configuration is read. If no listener is set, the rejection is only
                // logged.
                if (receipt.getAmountGiven() <= 0) {
                    AppLogger.error("Speedy", "PaymentDriverOptipay.execute: refunds are not supported by optipay. Receipt amount is " + receipt.getAmountGiven());
                    ExecutionResult result = new ExecutionResult();
                    result.resultCode = -1;
                    result.resultMessage = DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_negativeAmountsNotSupported);
                    if (listener != null) {
                        AppLogger.info("Speedy", "PaymentDriverOptipay.execute: call onExecutionFinished listener...");
                        ((ResultCallback) listener).deliverResult(result);
                    } else {
                        AppLogger.warn("Speedy", "PaymentDriverOptipay.execute: no onExecutionFinished listener registered!!");
                    }
                } else {
                    try {
                        int iconLarge = BrandConfig.APP_ICON_LARGE;
                        String addon = BrandConfig.ADDON_PACKAGE + "";

                        // merchant ID and secret key are separated by '/'
                        String[] parts = referenceId.split("/");
                        // Both parts are trimmed. "abc / xyz" yields merchant "abc" and secret
                        // "xyz", anything after a second '/' is ignored, and "abc/" leaves the
                        // secret null because split drops trailing empty strings.
                        String merchantId = null;
                        String merchantSecret = null;
                        if (parts != null && parts.length > 0) {
                            merchantId = parts[0].trim();
                        }
                        if (parts != null && parts.length > 1) {
                            merchantSecret = parts[1].trim();
                        }

                        // A missing or empty merchant ID or secret ends the payment with code -1
                        // and the configuration-error text, in which "$1" is replaced by the
                        // payment method name.
                        if (merchantId == null || merchantId.length() == 0 || merchantSecret == null || merchantSecret.length() == 0) {
                            String error = DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_wrong_configuration).replace("$1", paymentMethodName);
                            notifyExecutionFinished(-1, error, null);
                        } else {
                            // The add-on counts as usable only if the package manager finds the
                            // package and reports it enabled. An unknown package makes
                            // getApplicationInfo throw; that is caught here and leaves the flag
                            // false, giving the same configuration error as a bad reference ID.
                            boolean addonInstallationOK = false;
                            try {
                                if (addon != null && addon.length() != 0) {
                                    ApplicationInfo info = context.getPackageManager().getApplicationInfo(addon, 0);
                                    addonInstallationOK = info.enabled;
                                }
                            } catch (Exception ex) {
                                addonInstallationOK = false;
                            }

                            if (!addonInstallationOK) {
                                String error = DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_wrong_configuration).replace("$1", paymentMethodName);
                                notifyExecutionFinished(-1, error, null);
                            } else {
                                // An explicit intent that names a fixed activity class inside the
                                // add-on package. The extras below carry the mode, the reader
                                // type, the credentials, the amount, the currency and a subject
                                // line.
                                Intent intent = new Intent();
                                intent.setClassName(addon, "com.brideto.cashbox.addon.optipay.PaymentActivity");

                                // providerMode and cardReaderType are the same fixed strings on
                                // every request; only the credentials and the receipt-derived
                                // extras vary.
                                intent.putExtra("providerMode", "LIVE");
                                intent.putExtra("cardReaderType", "MIURA_BT");
                                intent.putExtra("merchantID", merchantId);
                                intent.putExtra("merchantSecretKey", merchantSecret);

                                // The amount is passed as the receipt's double value without
                                // rounding. The currency is the configured currency setting,
                                // normalized by AppStartup.
                                intent.putExtra("amount", receipt.getAmountGiven());
                                intent.putExtra("currency", AppStartup.normalizeCurrencyCode(SettingKey.CURRENCY.getValue(), true));
                                // The subject joins the cashbox name, the receipt label and
                                // number, and the "dated" label with the receipt time formatted to
                                // minutes, for example "<cashbox>, <receipt label> 42 <dated
                                // label> <time>". The current user's name is appended after a
                                // comma only when that user's ID is not -1.
                                intent.putExtra("subjectText", SettingKey.CASHBOX_NAME.getValue() + ", "
                                        + DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_receipt) + " " + receipt.getReceiptNumber() + " "
                                        + DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_dated) + " " + Utility.formatDateTimeOrNull(receipt.receiptDateTime, Utility.dotDateTimeMinutes, false)
                                        + ((User.currentUser().userId != -1) ? ", " + User.currentUser().getName() : ""));
                                // referenceText is always sent as an empty string.
                                intent.putExtra("referenceText", "");

                                AppLogger.info("Speedy", "PaymentDriverOptipay.execute: call addon activity...");
                                // findActivity must return a ThemedActivity, or the cast throws
                                // and the catch below reports it. The listener held in state is
                                // registered before startActivityForResult, so that the result for
                                // request code 555503 finds it.
                                ThemedActivity activity = (ThemedActivity) BaseActivity.findActivity(context);
                                activity.registerResultListener((ActivityResultListener) state);
                                activity.startActivityForResult(intent, 555503);
                            }
                        }
                    } catch (Exception e) {
                        // Any failure during setup, including a failed cast or resource lookup, is
                        // logged and reported as code -1 with the internal-error text followed by
                        // the exception class and message.
                        AppLogger.error("Speedy", "PaymentDriverOptipay.execute: catched " + e.getClass().toString() + " " + e.getMessage());
                        e.printStackTrace();
                        String error = DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_internalError) + e.getClass().toString() + " " + e.getMessage();
                        notifyExecutionFinished(-1, error, null);
                    }
                }
                break;
            }
            default: {
                // Kinds other than 0, 1 and 2 open the signature activity with the receipt ID and
                // the payment method name as extras.
                AppLogger.info("Speedy", "PaymentDriverSignature.execute called...");

                Intent intent = new Intent(context, PaymentDriverSignatureActivity.class);
                intent.putExtra("receiptID", receipt.receiptId);
                intent.putExtra("paymentMethod", paymentMethodName);

                // Only a BaseActivity context can register the ActivityResultHandler from state
                // and start the activity with request code 101. For any other context nothing
                // starts and no result is delivered from here.
                if (context instanceof BaseActivity) {
                    BaseActivity activity = (BaseActivity) context;
                    activity.registerResultListener((ActivityResultHandler) state);
                    activity.startActivityForResult(intent, 101);
                }
                break;
            }
        }
    }

    /**
     * Kinds 1 and 3 report that they need an executor; every other kind defers to the base class.
     */
    @Override
    public boolean requiresExecutor() {
        switch (kind) {
            case 1:
            case 3: {
                return true;
            }
            default:
                return super.requiresExecutor();
        }
    }

    /**
     * Turns stored transaction JSON into a TerminalInfo. A parse failure in kinds 0 and 2 is
     * logged as severe and returns null instead of throwing.
     */
    @Override
    public TerminalInfo getTransactionData(String transactionDataJSON) {
        switch (kind) {
            // Kind 2 reads only the "timestamp" field. The ID, trace number, PAN and card sequence
            // arguments are the fixed values "-1", -1, "-1" and "-1".
            case 2: {
                TerminalInfo ti = null;

                try {
                    JSONObject jsonObject = new JSONObject(transactionDataJSON);

                    String date = AppUtils.getStringOrDefault(jsonObject, "timestamp", "");
                    DateTime timestamp = Utility.parseDateTime(date, Utility.isoDateTime, false);
                    ti = new TerminalInfo("-1", timestamp, -1, "-1", "-1");
                } catch (Exception e) {
                    AppLogger.severe("PaymentDriverZVT.getTransactionData: Could not parse transactionDataJSON.", e);
                }

                return ti;
            }
            case 0: {
                TerminalInfo ti = null;

                try {
                    JSONObject jsonObject = new JSONObject(transactionDataJSON);

                    String id = AppUtils.getStringOrDefault(jsonObject, "terminalID", "");
                    // The date and time strings are joined with a space and parsed together with
                    // the ISO pattern. A missing key becomes an empty string, so an absent time
                    // still leaves "date " to parse.
                    DateTime date = Utility.parseDateTime(AppUtils.getStringOrDefault(jsonObject, "date", "") + " " + AppUtils.getStringOrDefault(jsonObject, "time", ""), Utility.isoDateTime, false);
                    // A missing or non-numeric traceNr becomes -1 through parseLongOrDefault
                    // rather than throwing.
                    long traceNr = Utility.parseLongOrDefault(-1, AppUtils.getStringOrDefault(jsonObject, "traceNr", ""));
                    String pan = AppUtils.getStringOrDefault(jsonObject, "pan", "");
                    // The key is spelled "cardSequNr", the same spelling that getPrintableText
                    // reads.
                    String cardSeqNr = AppUtils.getStringOrDefault(jsonObject, "cardSequNr", "");
                    ti = new TerminalInfo(id, date, traceNr, pan, cardSeqNr);
                } catch (Exception e) {
                    AppLogger.severe("PaymentDriverZVT.getTransactionData: Could not parse transactionDataJSON.", e);
                }

                return ti;
            }
            default: {
                return super.getTransactionData(transactionDataJSON);
            }
        }
    }

    /**
     * Builds printer markup from the stored transaction JSON of each kind, using tags such as
     * <center>, <bold> and <justify>, with <|> placed between a label and its value.
     */
    @Override
    public String getPrintableText(String transactionDataJSON) {
        switch (kind) {
            case 2: {
                return getOptipayPrintableText(transactionDataJSON);
            }
            case 3: {
                // For kind 3, empty data prints nothing. JSON without a "signatureArray" returns
                // the exception class and message as the printable text instead of throwing.
                if (transactionDataJSON.isEmpty()) {
                    return "";
                }

                JSONObject jsonObject;
                JSONArray jsonArray;

                try {
                    jsonObject = new JSONObject(transactionDataJSON);
                    jsonArray = jsonObject.getJSONArray("signatureArray");
                } catch (Exception e) {
                    AppLogger.error("Speedy", "PaymentDriverSignature.getPrintableText: JSON does not contain any information on the transaction status. " + e.getClass() + " " + e.getMessage());
                    return e.getClass() + " " + e.getMessage();
                }

                StringBuilder printableText = new StringBuilder();

                // Each array entry whose status is "success" adds its signature string, centered,
                // inside <imagedata-jpg> tags. Other statuses add nothing. A malformed entry
                // appends its exception text and the loop moves on to the next entry.
                for (int i = 0; i < jsonArray.length(); i++) {
                    try {
                        JSONObject jsonImage = jsonArray.getJSONObject(i);

                        String status = jsonImage.getString("status");

                        if ("success".equals(status)) {
                            String image = jsonImage.getString("signature");
                            printableText.append("<center>");
                            printableText.append("<imagedata-jpg>");
                            printableText.append(image);
                            printableText.append("</imagedata-jpg>");
                            printableText.append("</center>");
                        }
                    } catch (Exception e) {
                        AppLogger.error("Speedy", "PaymentDriverSignature.getPrintableText: " + e.getClass() + " " + e.getMessage());
                        printableText.append(e.getClass());
                        printableText.append(" ");
                        printableText.append(e.getMessage());
                    }
                }
                return printableText.toString();
            }
            case 0: {
                // For kind 0, empty transaction data prints nothing and needs no resources.
                if (transactionDataJSON.isEmpty()) {
                    return "";
                }

                DbUtility.requireContext();

                String prefix = "<hr>";
                // output starts as the <hr> prefix, so if the try below fails before the heading
                // is built, the error text still follows the separator.
                String output = prefix;
                JSONObject jsonObject;

                try {
                    jsonObject = new JSONObject(transactionDataJSON);
                } catch (Exception e) {
                    // Unparseable JSON returns text starting with "ERROR ". Formatted exception
                    // detail is added only when describeException returns non-null, and the raw
                    // JSON goes to the log.
                    AppLogger.error("Speedy", "PaymentDriverZVT.getPrintableText: cannot parse transaction data JSON " + e.getClass().toString() + " " + e.getMessage() + ". JSON data: " + transactionDataJSON);
                    StringBuilder errorText = new StringBuilder("ERROR ");
                    String detail = "";
                    if (Conversions.describeException(e, errorText) != null) {
                        detail = ExceptionLogger.formatException(e, new StringBuilder(" "));
                    }
                    return errorText.append(detail).toString();
                }

                try {
                    // The heading comes from "type": "refund" and "cancel" get their own labels,
                    // and any other value, or a missing key (read as "payment"), gets the
                    // card-payment label.
                    String paymentType = AppUtils.getStringOrDefault(jsonObject, "type", "payment");
                    if (paymentType.equals("refund")) {
                        output = prefix + "<center><bold>" + DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_payment_cardRefund) + "</bold><br></center>";
                    } else if (AppUtils.getStringOrDefault(jsonObject, "type", "payment").equals("cancel")) {
                        output = prefix + "<center><bold>" + DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_payment_cardCancel) + "</bold><br></center>";
                    } else {
                        output = prefix + "<center><bold>" + DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_payment_cardPayment) + "</bold><br></center>";
                    }
                    // The card type name line is always added and is empty when the key is
                    // missing.
                    output += "<center><bold>" + AppUtils.getStringOrDefault(jsonObject, "cardTypeName", "") + "</bold><br></center>";
                    // The date and time fields are joined, parsed as ISO and reprinted to seconds.
                    // The receipt and trace numbers are padded with '0' to six characters by
                    // padString.
                    output += "<justify>" + DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_date) + "<|>" + Utility.formatDateTimeOrNull(Utility.parseDateTime(AppUtils.getStringOrDefault(jsonObject, "date", "") + " " + AppUtils.getStringOrDefault(jsonObject, "time", ""), Utility.isoDateTime, false), Utility.dotDateTimeSeconds, false) + "</justify><br>";
                    output += "<justify>" + DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_receipt) + "<|>" + Utility.padString(AppUtils.getStringOrDefault(jsonObject, "receiptNr", ""), '0', 6, false, true) + "</justify><br>";
                    output += "<justify>" + DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_payment_traceNumber) + "<|>" + Utility.padString(AppUtils.getStringOrDefault(jsonObject, "traceNr", ""), '0', 6, false, true) + "</justify><br>";


                    // optString returns "" for a missing key, so the PAN line appears only for
                    // PANs longer than four characters. A 16-digit PAN ending in 3456 prints
                    // "***3456 " followed by cardSequNr padded with '0' to four characters.
                    String pan = jsonObject.optString("pan");
                    if (pan != null && pan.length() > 4) {
                        pan = "***" + pan.substring(pan.length() - 4) + " " + Utility.padString(jsonObject.optString("cardSequNr"), '0', 4, false, true);
                        output += "<justify>" + DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_payment_personalAccountNumber) + "<|>" + pan + "</justify><br>";
                    }

                    // Each optional line from here on is printed only when its key holds a
                    // non-empty string.
                    String expiryDate = jsonObject.optString("expiryDate");
                    if (expiryDate != null && !expiryDate.isEmpty()) {
                        output += "<justify>" + DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_validity) + "<|>" + expiryDate + "</justify><br>";
                    }

                    String vuNumber = jsonObject.optString("vuNr");
                    if (vuNumber != null && !vuNumber.isEmpty()) {
                        // This label is a fixed literal rather than a resource string, so it is
                        // not translated.
                        output += "<justify>VU-Nr.<|>" + vuNumber + "</justify><br>";
                    }
                    // "aidParam" is printed under the reference label, and "aid" under the
                    // authorization-number label.
                    String reference = jsonObject.optString("aidParam");
                    if (reference != null && !reference.isEmpty()) {
                        output += "<justify>" + DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_payment_reference) + "<|>" + reference + "</justify><br>";
                    }
                    String aid = jsonObject.optString("aid");
                    if (aid != null && !aid.isEmpty()) {
                        output += "<justify>" + DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_payment_authorizationNumber) + "<|>" + aid + "</justify><br>";
                    }
                    String id = jsonObject.optString("terminalID");
                    if (id != null && !id.isEmpty()) {
                        output += "<justify>" + DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_payment_terminalID) + "<|>" + id + "</justify><br>";
                    }

                    // The currency name is looked up from the numeric "currency" code, which is -1
                    // when the key is missing. The amount is formatted to two decimals and is 0
                    // when missing.
                    output += "<bold><justify>" + DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_amount) + " " + AppStartup.currencyNameForCode((int) jsonObject.optLong("currency", -1)) +
                            "<|>" + Utility.formatRounded(jsonObject.optDouble("amount", 0), 2, Utility.twoDecimalFormat) + "</justify></bold><br>";

                    // Status line priority: a non-empty addText always wins. Otherwise status
                    // "success" gives the cancel or payment success text depending on "type", and
                    // status "aborted" gives the aborted text. Any other status prints no status
                    // line.
                    String error = jsonObject.optString("addText");

                    if ((error == null || error.isEmpty()) && AppUtils.getStringOrDefault(jsonObject, "status", "").equals("success")) {
                        if (AppUtils.getStringOrDefault(jsonObject, "type", "payment").equals("cancel")) {
                            error = DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_cancel_result_success);
                        } else {
                            error = DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_result_success);
                        }
                    } else if ((error == null || error.isEmpty()) && AppUtils.getStringOrDefault(jsonObject, "status", "").equals("aborted")) {
                        error = DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_result_aborted);
                    }
                    if (error != null && !error.isEmpty()) {
                        output += "<center><bold>" + error + "</bold><br></center>";
                    }

                    // The footer is printed for every parsed transaction, whatever its status.
                    output += "<center>" + DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_transactionFooter_success) + "<br></center>";

                    // Any paymentType other than 60 or 70, including a missing key read as -1,
                    // adds two breaks, an <hr3> rule and the signature note.
                    int paymentTypeInt = jsonObject.optInt("paymentType", -1);
                    if (paymentTypeInt != 60 && paymentTypeInt != 70) {
                        output += "<br>";
                        output += "<br>";
                        output += "<hr3>";
                        output += "<center>" + DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_paymentMethodDriver_signature_info) + "<br></center>";
                    }

                    // The error variable is reused for the "error" key, which is printed last,
                    // centered and bold, after a break.
                    error = jsonObject.optString("error");
                    if (error != null && !error.isEmpty()) {
                        output += "<br><center><bold>" + error + "</bold><br></center>";
                    }

                } catch (Exception e) {
                    // The exception detail goes into the log line only when describeException
                    // returns non-null; otherwise only the fixed message is logged.
                    StringBuilder logText = new StringBuilder("PaymentDriverZVT.getPrintableText: error while generating the printable text");
                    AppLogger.error("Speedy", logText.append(Conversions.describeException(e, logText) != null ? ExceptionLogger.formatException(e, new StringBuilder(" ")) : "").toString());
                    // keep the text generated so far and append the error
                    StringBuilder errorText = new StringBuilder();
                    // errorText begins with everything already in output and then the opening
                    // tags. The call below builds the value that replaces output, so the partial
                    // receipt is not lost.
                    errorText.append(output);
                    errorText.append("<br><center><bold>");
                    String detail = "";
                    if (Conversions.describeException(e, errorText) != null) {
                        detail = ExceptionLogger.formatException(e, new StringBuilder(" "));
                    }
                    output = eu.elnerex.mapi.opi.ch.a_2.i(errorText, detail, "</bold><br></center>");
                }

                return output;
            }
            default: {
                return super.getPrintableText(transactionDataJSON);
            }
        }

    }

    /**
     * Decodes end-of-day data: engine.transactionData is a hex string that is turned into bytes
     * and scanned for tag bytes. Each tag is followed by a fixed number of BCD bytes, consumed
     * with ++i. The result is JSON that getPrintableEodText can print.
     */
    public static JSONObject getEndOfDaySuccessJSON(ZvtEngine engine) {
        JSONObject resultJSON = new JSONObject();

        // Null or empty transaction data yields an error object with the raw value, provider
        // "zvt", isError true and eodVersion "2", and nothing is parsed.
        if (engine.transactionData == null || ((String) engine.transactionData).isEmpty()) {
            AppLogger.wtf("PaymentDriverZVT.getEndOfDaySuccessJSON failed because there is no transaction data");

            try {
                resultJSON.put("errorMessage", "No transaction data found.");
                resultJSON.put("transactionDataRaw", (String) engine.transactionData);
                resultJSON.put("provider", "ZVT".toLowerCase());
                resultJSON.put("isError", true);
                resultJSON.put("eodVersion", "2");
            } catch (Exception e) {
                AppLogger.wtf("PaymentDriverZVT.getEndOfDaySuccessJSON failed again with " + e.getClass() + " " + e.getMessage());
                e.printStackTrace();
            }

            return resultJSON;

        }

        try {
            byte[] data = Utility.hexStringToBytes((String) engine.transactionData);

            // Bytes that match no tag are skipped one at a time. Each case moves i past its own
            // payload with ++i, so the for loop resumes at the byte after that payload.
            for (int i = 0; i < data.length; i++) {
                switch (data[i]) {
                    case 0x04:
                        // Six bytes are decoded as BCD and divided by 100, so a decoded value of
                        // 12345 is stored as 123.45.
                        resultJSON.put("amount", Utility.bcdToLong(new byte[]{data[++i], data[++i], data[++i], data[++i], data[++i], data[++i]}) / 100.0);
                        break;

                    case 0x0B:
                        // Three bytes are decoded as BCD and stored as a whole number with no
                        // scaling.
                        resultJSON.put("traceNr", Utility.bcdToLong(new byte[]{data[++i], data[++i], data[++i]}));
                        break;

                    case 0x0C:
                        // Three single bytes, each rendered by bcdByteToString, are joined with
                        // ':' into a time string that getPrintableEodText later appends to the
                        // date.
                        resultJSON.put("time", Utility.bcdByteToString(data[++i])
                                + ":" + Utility.bcdByteToString(data[++i])
                                + ":" + Utility.bcdByteToString(data[++i]));
                        break;

                    case 0x0D:
                        // The data holds only two bytes here, so the year comes from the current
                        // clock and the string has the form "year-b1-b2", with each byte rendered
                        // by bcdByteToString.
                        resultJSON.put("date", new DateTime().getYear() + "-" + Utility.bcdByteToString(data[++i]) + "-" + Utility.bcdByteToString(data[++i]));
                        break;

                    case 0x49:
                        // The two-byte BCD currency code is stored as a number, not as a name.
                        resultJSON.put("currency", Utility.bcdToLong(new byte[]{data[++i], data[++i]}));
                        break;

                    case 0x60:
                        // The 0x60 block has a fixed layout: three bytes for LLLVARbits, two
                        // 2-byte receipt numbers, then seven pairs of a 1-byte count and a 6-byte
                        // total divided by 100. That makes 3 + 2 + 2 + 7 × 7 = 56 bytes after the
                        // tag byte.
                        resultJSON.put("LLLVARbits", Utility.bcdToLong(new byte[]{data[++i], data[++i], data[++i]}));
                        resultJSON.put("startReceipt", Utility.bcdToLong(new byte[]{data[++i], data[++i]}));
                        resultJSON.put("endReceipt", Utility.bcdToLong(new byte[]{data[++i], data[++i]}));
                        // Counts use bcdToLongSafe, while the six-byte totals use bcdToLong, as in
                        // the amount tag.
                        resultJSON.put("numberTurnoverGirocard", Utility.bcdToLongSafe(new byte[]{data[++i]}));
                        resultJSON.put("turnoverGirocard", Utility.bcdToLong(new byte[]{data[++i], data[++i], data[++i], data[++i], data[++i], data[++i]}) / 100.0);
                        resultJSON.put("numberTurnoverJCB", Utility.bcdToLongSafe(new byte[]{data[++i]}));
                        resultJSON.put("turnoverJCB", Utility.bcdToLong(new byte[]{data[++i], data[++i], data[++i], data[++i], data[++i], data[++i]}) / 100.0);
                        resultJSON.put("numberTurnoverMastercard", Utility.bcdToLongSafe(new byte[]{data[++i]}));
                        resultJSON.put("turnoverMastercard", Utility.bcdToLong(new byte[]{data[++i], data[++i], data[++i], data[++i], data[++i], data[++i]}) / 100.0);
                        resultJSON.put("numberTurnoverAmex", Utility.bcdToLongSafe(new byte[]{data[++i]}));
                        resultJSON.put("turnoverAmex", Utility.bcdToLong(new byte[]{data[++i], data[++i], data[++i], data[++i], data[++i], data[++i]}) / 100.0);
                        resultJSON.put("numberTurnoverVisa", Utility.bcdToLongSafe(new byte[]{data[++i]}));
                        resultJSON.put("turnoverVisa", Utility.bcdToLong(new byte[]{data[++i], data[++i], data[++i], data[++i], data[++i], data[++i]}) / 100.0);
                        resultJSON.put("numberTurnoverDiners", Utility.bcdToLongSafe(new byte[]{data[++i]}));
                        resultJSON.put("turnoverDiners", Utility.bcdToLong(new byte[]{data[++i], data[++i], data[++i], data[++i], data[++i], data[++i]}) / 100.0);
                        resultJSON.put("numberTurnoverRemainingCards", Utility.bcdToLongSafe(new byte[]{data[++i]}));
                        resultJSON.put("turnoverRemainingCards", Utility.bcdToLong(new byte[]{data[++i], data[++i], data[++i], data[++i], data[++i], data[++i]}) / 100.0);
                        break;
                }
            }

            // provider, isError false and eodVersion "2" are added only after the whole buffer has
            // been scanned. getPrintableEodText prints nothing unless eodVersion is something
            // other than "1".
            resultJSON.put("provider", "ZVT".toLowerCase());
            resultJSON.put("isError", false);
            resultJSON.put("eodVersion", "2");
        } catch (Exception e) {
            // A buffer that ends inside a field makes data[++i] throw. Any fields already put stay
            // in the object and are joined by the error fields and the raw hex string.
            AppLogger.error("Speedy", "PaymentDriverZVT.getEndOfDaySuccessJSON failed with " + e.getClass().toString() + " " + e.getMessage());
            e.printStackTrace();
            try {
                // fields parsed so far remain in the result
                resultJSON.put("errorMessage", e.getClass().getName() + " " + e.getMessage());
                resultJSON.put("transactionDataRaw", (String) engine.transactionData);
                resultJSON.put("provider", "ZVT".toLowerCase());
                resultJSON.put("isError", true);
                resultJSON.put("eodVersion", "2");
            } catch (Exception ex) {
                AppLogger.error("Speedy", "PaymentDriverZVT.getEndOfDaySuccessJSON failed again with " + ex.getClass().toString() + " " + ex.getMessage());
                ex.printStackTrace();
            }
            return resultJSON;
        }

        return resultJSON;
    }

    /**
     * Builds an error-only result with the same provider and eodVersion "2" markers as the success
     * object, so getPrintableEodText prints its error layout for it.
     */
    public static JSONObject getEndOfDayErrorJSON(String errorMessage) {
        JSONObject resultJSON = new JSONObject();
        try {
            resultJSON.put("errorMessage", errorMessage);
            resultJSON.put("provider", "ZVT".toLowerCase());
            resultJSON.put("isError", true);
            resultJSON.put("eodVersion", "2");
        } catch (Exception ex) {
            AppLogger.warnException("PaymentDriverZVT.getEndOfDayErrorJSON: Failed with: ", ex);
        }

        return resultJSON;
    }

    //region PaymentDriver methods
    @Override
    public void executeEndOfDay(Context context, PaymentMethod paymentMethod) {
        // Only kind 0 runs an end of day. It blocks the calling thread with sleeps and polls, and
        // each exit path reports to endOfDayListener (cast to TerminalEndOfDayCallback) with an
        // info or warning message and a result object.
        switch (kind) {
            case 0:


                try {
                    AppLogger.debug("PaymentDriverZVT.executeEndOfDay");
                    // The engine comes from newConnection, which a subclass can override, and is
                    // put into state 1 before login.
                    ZvtEngine engine = this.newConnection();
                    engine.state = 1;

                    PaymentDriverZvt.settings = paymentMethod;

                    // login receives the raw getDescription3 value; the ":9100" completion done in
                    // shutDown does not happen here.
                    engine.login(paymentMethod.getDescription3());


                    // Check if login was successful; state 5: error, 3: aborted, 4: confirmed by the terminal
                    if (engine.state != 5) {
                        // State 5 directly after login skips to the login-error branch at the end.
                        // Otherwise a bounded wait for state 4 begins.
                        int counter = 0;
                        // State is reset to 1 so that only a 4 set by a later poll can end the
                        // loop.
                        engine.state = 1;
                        while (engine.state != 4) {
                            counter++;
                            // Each pass sleeps 100 ms and then polls. The sixth pass gives up, so
                            // the wait is about half a second plus the time spent polling, and the
                            // engine is closed with a login-failure warning.
                            if (counter > 5) {
                                AppLogger.alert("PaymentDriverZVT.executeEndOfDay: login timeout. Did not receive status information after 3 secs");
                                engine.close(false);

                                ((TerminalEndOfDayCallback) endOfDayListener).handleResult(Message2.newWarning(),
                                        getEndOfDayErrorJSON(DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_login_failure)));

                                return;
                            } else {
                                Utility.sleepMillis(100);
                            }

                            engine.poll();

                            // State 5 (error) or 3 (aborted) after a poll ends the login wait and
                            // reports the engine's status text.
                            if (engine.state == 5 || engine.state == 3) {
                                AppLogger.alert("PaymentDriverZVT.executeEndOfDay: login aborted");
                                engine.close(false);

                                ((TerminalEndOfDayCallback) endOfDayListener).handleResult(Message2.newWarning(), getEndOfDayErrorJSON(engine.getStatusText()));

                                return;
                            }
                        }

                        AppLogger.debug("PaymentDriverZVT.executeEndOfDay: received successful login confirmation");


                        // State is reset again before logOff, so the loop below waits for a new 4.
                        // A 5 straight after logOff ends with the status text.
                        engine.state = 1;
                        Utility.sleepMillis(100);
                        engine.logOff();
                        if (engine.state == 5) {
                            engine.close(false);
                            ((TerminalEndOfDayCallback) endOfDayListener).handleResult(Message2.newWarning(), getEndOfDayErrorJSON(engine.getStatusText()));
                            return;
                        }

                        AppLogger.debug("PaymentDriverZVT.executeEndOfDay: authorization: wait for intermediate status information ...");

                        // Counts consecutive polls that returned no response. Any response resets
                        // it to 0, so the timeout fires only after 101 silent polls in a row,
                        // which is at least about ten seconds of 100 ms sleeps.
                        int transactionTimeoutCounter = 0;

                        while (true) {
                            Utility.sleepMillis(100);
                            boolean didReceiveResponse = engine.poll();

                            if (engine.state == 4) {
                                // OK, processing finished
                                break;
                            }

                            if (didReceiveResponse) {
                                // reset counter since we received a response from the POS terminal
                                AppLogger.debug("PaymentDriverZVT.executeEndOfDay: authorization: Received respone > reset timeout counter");
                                transactionTimeoutCounter = 0;
                            } else {
                                transactionTimeoutCounter++;
                                AppLogger.debug("PaymentDriverZVT.executeEndOfDay: authorization: No response received > increase timout counter to " + transactionTimeoutCounter);
                            }

                            if (transactionTimeoutCounter > 100) {
                                // no response from the POS terminal for more than 100 polling cycles
                                AppLogger.debug("PaymentDriverZVT.executeEndOfDay: authorization: Transaction timeout on our side because we didn't receive any respone from the terminal for " + transactionTimeoutCounter + " cycles.");

                                // On timeout the engine is put into state 6, then aborted and
                                // closed, and a warning with the lost-transaction-state timeout
                                // text is sent.
                                engine.state = 6;
                                engine.abort();

                                engine.close(false);

                                ((TerminalEndOfDayCallback) endOfDayListener).handleResult(Message2.newWarning(), getEndOfDayErrorJSON(DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_paymentMethodDriver_zvt_timeout_eod_transaction_state_lost)));
                                break;
                            }

                            // Error or abort during processing closes the connection without abort
                            // and reports the engine's status text.
                            if (engine.state == 5 || engine.state == 3) {
                                // transaction failed or was aborted; stop processing and exit
                                AppLogger.alert("PaymentDriverZVT.executeEndOfDay: error or aborted payment process. Stop processing and exit thread...");

                                engine.close(false);

                                ((TerminalEndOfDayCallback) endOfDayListener).handleResult(Message2.newWarning(), getEndOfDayErrorJSON(engine.getStatusText()));

                                return;
                            }
                        }

                        // After state 4, non-empty transaction data is closed out and decoded by
                        // getEndOfDaySuccessJSON, which receives the engine itself, and the result
                        // is sent as info.
                        if (engine.transactionData != null && !((String) engine.transactionData).isEmpty()) {
                            AppLogger.debug("PaymentDriverZVT.executeEndOfDay: confirm successful payment");
                            Utility.sleepMillis(200);
                            AppLogger.debug("PaymentDriverZVT.executeEndOfDay: perform log off ...");
                            Utility.sleepMillis(200);
                            engine.close(false);
                            AppLogger.debug("PaymentDriverZVT.executeEndOfDay: end of ZVT process reached");

                            ((TerminalEndOfDayCallback) endOfDayListener).handleResult(Message2.newInfo(), getEndOfDaySuccessJSON(engine));
                        } else {
                            // State 4 without transaction data is treated as a failure: the engine
                            // is aborted and closed, and a warning with the aborted text is sent.
                            AppLogger.alert("PaymentDriverZVT.executeEndOfDay: error! Transaction data missing. To be on the safe side, stop processing and exit thread...");

                            engine.abort();
                            engine.close(false);

                            ((TerminalEndOfDayCallback) endOfDayListener).handleResult(Message2.newWarning(), getEndOfDayErrorJSON(DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_result_aborted)));
                        }
                    } else {
                        // Login ended in state 5: the connection is closed and the terminal's
                        // status text is reported as a warning.
                        engine.close(false);
                        AppLogger.alert("PaymentDriverZVT.executeEndOfDay: login error!");
                        ((TerminalEndOfDayCallback) endOfDayListener).handleResult(Message2.newWarning(), getEndOfDayErrorJSON(engine.getStatusText()));
                    }

                } catch (Exception e) {
                    // Any exception in the sequence is logged and reported as a warning with the
                    // internal-error text, the exception class and the message.
                    AppLogger.wtfException("PaymentDriverZVT.executeEndOfDay caught error", e);
                    ((TerminalEndOfDayCallback) endOfDayListener).handleResult(Message2.newWarning(), getEndOfDayErrorJSON(DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_internalError) + " " + e.getClass() + " " + e.getMessage()));
                }

        }

    }

    /**
     * Only kind 0 builds text here. A missing eodVersion defaults to "1" and yields the empty
     * string, and isError defaults to true, so an object without that flag prints the error
     * layout.
     */
    @Override
    public String getPrintableEodText(JSONObject resultJSON) {
        switch (kind) {
            case 0:
                JSONObject result = resultJSON;
                String transactionDataText = "";

                try {
                    if (!AppUtils.getStringOrDefault(result, "eodVersion", "1").equals("1")) {
                        boolean isError = resultJSON.optBoolean("isError", true);

                        if (isError) {
                            transactionDataText = "<center>";
                            // The title quotes paymentMethodDescription and falls back to the
                            // PaymentProvider.ZVT description. The error message falls back to the
                            // internal-error text.
                            transactionDataText += "<bold>" + DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_payment_terminalEndOfDay) + " \"" + AppUtils.getStringOrDefault(resultJSON, "paymentMethodDescription", PaymentProvider.ZVT.getDescription()) + "\"" + "</bold><br>";
                            transactionDataText += "<br>";
                            transactionDataText += AppUtils.getStringOrDefault(result, "errorMessage", DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_internalError));
                            transactionDataText += "<br>";
                            transactionDataText += "</center>";
                        } else {
                            transactionDataText = "<center>";
                            transactionDataText += "<bold>" + DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_payment_terminalEndOfDay) + " \"" + AppUtils.getStringOrDefault(result, "paymentMethodDescription", PaymentProvider.ZVT.getDescription()) + "\"" + "</bold><br>";
                            // Plain newlines, not <br>, separate the title from the detail lines,
                            // and also end each turnover line below.
                            transactionDataText += "\n";
                            transactionDataText += "\n";

                            // The date line appears only when "date" is non-empty; the time is
                            // joined to it and the pair is reprinted to seconds.
                            if (!Objects.equals(AppUtils.getStringOrDefault(result, "date", ""), "")) {
                                transactionDataText += "<justify>" + DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_date) + "<|>" + Utility.formatDateTimeOrNull(Utility.parseDateTime(AppUtils.getStringOrDefault(result, "date", "") + " " + AppUtils.getStringOrDefault(result, "time", ""), Utility.isoDateTime, false), Utility.dotDateTimeSeconds, false) + "</justify><br>";
                            }

                            // The receipt range lines appear only when their keys are set, each
                            // padded with '0' to six characters like the trace number.
                            if (!Objects.equals(AppUtils.getStringOrDefault(result, "startReceipt", ""), "")) {
                                transactionDataText += "<justify>" + DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_dateFrom) + " " + DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_receipt) + "<|>" + Utility.padString(AppUtils.getStringOrDefault(result, "startReceipt", ""), '0', 6, false, true) + "</justify><br>";
                            }

                            if (!Objects.equals(AppUtils.getStringOrDefault(result, "endReceipt", ""), "")) {
                                transactionDataText += "<justify>" + DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_dateTo) + " " + DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_receipt) + "<|>" + Utility.padString(AppUtils.getStringOrDefault(result, "endReceipt", ""), '0', 6, false, true) + "</justify><br>";
                            }


                            if (!Objects.equals(AppUtils.getStringOrDefault(result, "traceNr", ""), "")) {
                                transactionDataText += "<justify>" + DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_payment_traceNumber) + "<|>" + Utility.padString(AppUtils.getStringOrDefault(result, "traceNr", ""), '0', 6, false, true) + "</justify><br>";
                            }

                            // The total line always prints, even when "amount" is missing (shown
                            // as 0). It ends with the configured currency setting, not the numeric
                            // currency from the terminal data.
                            transactionDataText += "<justify>" + DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_turnoverSum) + " " + "<|>" + Utility.formatRounded(resultJSON.optDouble("amount", 0), 2, Utility.twoDecimalFormat) + " " + SettingKey.CURRENCY.getValue() + "</justify>" + "\n";
                            // All seven card lines depend on numberTurnoverGirocard, which
                            // getEndOfDaySuccessJSON writes together with the other six in its
                            // 0x60 block, so they print all together or not at all. "Nx " appears
                            // only for a non-zero count: a count of 3 gives "3x " before the
                            // label.
                            if (!Objects.equals(AppUtils.getStringOrDefault(result, "numberTurnoverGirocard", ""), "")) {
                                transactionDataText += "<justify>" + (resultJSON.optLong("numberTurnoverGirocard", 0) != 0 ? resultJSON.optLong("numberTurnoverGirocard", 0) + "x " : "") + DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_paymentMethodDriver_zvt_girocard) + "<|>" + Utility.formatRounded(resultJSON.optDouble("turnoverGirocard", 0), 2, Utility.twoDecimalFormat) + " " + SettingKey.CURRENCY.getValue() + "</justify>" + "\n";
                                transactionDataText += "<justify>" + (resultJSON.optLong("numberTurnoverJCB", 0) != 0 ? resultJSON.optLong("numberTurnoverJCB", 0) + "x " : "") + DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_paymentMethodDriver_zvt_jcb) + "<|>" + Utility.formatRounded(resultJSON.optDouble("turnoverJCB", 0), 2, Utility.twoDecimalFormat) + " " + SettingKey.CURRENCY.getValue() + "</justify>" + "\n";
                                transactionDataText += "<justify>" + (resultJSON.optLong("numberTurnoverMastercard", 0) != 0 ? resultJSON.optLong("numberTurnoverMastercard", 0) + "x " : "") + DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_paymentMethodDriver_zvt_mastercard) + "<|>" + Utility.formatRounded(resultJSON.optDouble("turnoverMastercard", 0), 2, Utility.twoDecimalFormat) + " " + SettingKey.CURRENCY.getValue() + "</justify>" + "\n";
                                transactionDataText += "<justify>" + (resultJSON.optLong("numberTurnoverAmex", 0) != 0 ? resultJSON.optLong("numberTurnoverAmex", 0) + "x " : "") + DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_paymentMethodDriver_zvt_amex) + "<|>" + Utility.formatRounded(resultJSON.optDouble("turnoverAmex", 0), 2, Utility.twoDecimalFormat) + " " + SettingKey.CURRENCY.getValue() + "</justify>" + "\n";
                                transactionDataText += "<justify>" + (resultJSON.optLong("numberTurnoverVisa", 0) != 0 ? resultJSON.optLong("numberTurnoverVisa", 0) + "x " : "") + DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_paymentMethodDriver_zvt_visa) + "<|>" + Utility.formatRounded(resultJSON.optDouble("turnoverVisa", 0), 2, Utility.twoDecimalFormat) + " " + SettingKey.CURRENCY.getValue() + "</justify>" + "\n";
                                transactionDataText += "<justify>" + (resultJSON.optLong("numberTurnoverDiners", 0) != 0 ? resultJSON.optLong("numberTurnoverDiners", 0) + "x " : "") + DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_paymentMethodDriver_zvt_diners) + "<|>" + Utility.formatRounded(resultJSON.optDouble("turnoverDiners", 0), 2, Utility.twoDecimalFormat) + " " + SettingKey.CURRENCY.getValue() + "</justify>" + "\n";
                                transactionDataText += "<justify>" + (resultJSON.optLong("numberTurnoverRemainingCards", 0) != 0 ? resultJSON.optLong("numberTurnoverRemainingCards", 0) + "x " : "") + DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_paymentMethodDriver_remaining_cards) + "<|>" + Utility.formatRounded(resultJSON.optDouble("turnoverRemainingCards", 0), 2, Utility.twoDecimalFormat) + " " + SettingKey.CURRENCY.getValue() + "</justify>" + "\n";
                            }
                            transactionDataText += "<br>";
                            transactionDataText += "</center>";
                        }
                    }
                } catch (Exception e) {

                    // A failure is logged, and whatever text was built before it is still
                    // returned.
                    AppLogger.errorException("PaymentDriverZVT.getPrintableEODStringForDaldaFen failed with:", e);
                }
                return transactionDataText;
            default:
                return super.getPrintableEodText(resultJSON);
        }
    }
    //endregion

    private String getOptipayPrintableText(String transactionDataJSON) {

        // Kind 2 receipt: empty data prints nothing. Only the status values "success" and "error"
        // produce a body; any other status leaves result empty before the final call.
        if (transactionDataJSON.isEmpty()) {
            return "";
        }

        DbUtility.requireContext();

        String prefix = "<hr>";
        String result = "";
        JSONObject jsonObject;

        String status;
        try {
            // Data without a "status" key returns text starting with "ERROR ", with detail only
            // when describeException returns non-null, the same as in the kind 0 parser.
            jsonObject = new JSONObject(transactionDataJSON);
            status = jsonObject.get("status").toString();

        } catch (Exception e) {
            AppLogger.error("Speedy", "PaymentDriverOptipay.getPrintableText: error JSON does not contain any information on the transaction status or " + e.getClass().toString() + " " + e.getMessage());
            StringBuilder errorText = new StringBuilder("ERROR ");
            return errorText.append(Conversions.describeException(e, errorText) != null ? ExceptionLogger.formatException(e, new StringBuilder(" ")) : "").toString();
        }

        // Success layout: heading, receipt and transaction type, transaction ID, timestamp
        // reprinted to seconds, then every label/value pair from paymentDetails and
        // clearingDetails, the amount string as given, the status text and an optional signature
        // block.
        if (status.equals("success")) {
            result = prefix;
            try {
                result = prefix + "<center><bold>" + DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_result_success) + "</bold><br></center>";
                result += "<center>" + AppUtils.getStringOrDefault(jsonObject, "receiptType", "") + " " + AppUtils.getStringOrDefault(jsonObject, "transactionType", "") + "<br></center>";
                result += "<br>";

                result += "<justify>" + DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_payment_transactionID) + "<|>" + AppUtils.getStringOrDefault(jsonObject, "transactionID", "") + "</justify><br>";
                result += "<justify>" + DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_date) + "<|>" + Utility.parseDateTime(AppUtils.getStringOrDefault(jsonObject, "timestamp", ""), Utility.isoDateTime, false).format(Utility.dotDateTimeSeconds) + "</justify><br>";
                // getJSONArray throws when paymentDetails or clearingDetails is missing. The catch
                // below then keeps the lines already built and appends the error detail.
                JSONArray paymentDetails = jsonObject.getJSONArray("paymentDetails");
                for (int i = 0; i < paymentDetails.length(); i++) {
                    JSONObject o = paymentDetails.getJSONObject(i);
                    result += "<justify>" + AppUtils.getStringOrDefault(o, "label", "") + "<|>" + AppUtils.getStringOrDefault(o, "value", "") + "</justify><br>";
                }
                result += "<br>";

                JSONArray clearingDetails = jsonObject.getJSONArray("clearingDetails");
                for (int i = 0; i < clearingDetails.length(); i++) {
                    JSONObject o = clearingDetails.getJSONObject(i);
                    result += "<justify>" + AppUtils.getStringOrDefault(o, "label", "") + "<|>" + AppUtils.getStringOrDefault(o, "value", "") + "</justify><br>";
                }

                // The amount is printed exactly as the string stored in the JSON, with no rounding
                // or currency formatting.
                result += "<justify>" + DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_amount) + "<|>" + AppUtils.getStringOrDefault(jsonObject, "amount", "") + "</justify><br>";
                result += "<center>" + AppUtils.getStringOrDefault(jsonObject, "paymentStatusText", "") + "<br></center>";
                // getBoolean also throws for a missing key, so success data must always carry
                // isSignatureLineRequired, or an error is appended to the receipt.
                if (jsonObject.getBoolean("isSignatureLineRequired")) {
                    result += "<br>";
                    result += "<br>";
                    result += "<hr><br>";
                    result += "<center>" + DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_paymentMethodDriver_signature_info) + "<br></center>";
                }
            } catch (Exception e) {
                AppLogger.error("Speedy", "PaymentDriverOptipay.getPrintableText: error while generating the printable text" + e.getClass().toString() + " " + e.getMessage());
                StringBuilder errorText = new StringBuilder();
                errorText.append(result);
                String detail = "";
                if (Conversions.describeException(e, errorText) != null) {
                    detail = ExceptionLogger.formatException(e, new StringBuilder(" "));
                }
                result = eu.elnerex.mapi.opi.ch.a_2.i(errorText, detail, "<br>");
            }
        } else if (status.equals("error")) {
            // For status "error" only the heading, the error footer and the transaction ID are
            // printed.
            result = prefix;
            try {
                result = prefix + "<center><bold>" + DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_result_success) + "</bold><br></center>";
                result += "<center>" + DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_transactionFooter_error) + "<br></center>";
                result += "<br>";

                result += "<justify>" + DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_payment_transactionID) + "<|>" + AppUtils.getStringOrDefault(jsonObject, "transactionID", "") + "</justify><br>";
            } catch (Exception e) {
                AppLogger.error("Speedy", "PaymentDriverOptipay.getPrintabeText: error could not generate the error transaction receipt." + e.getClass().toString() + " " + e.getMessage());
                StringBuilder errorText = new StringBuilder();
                errorText.append(result);
                String detail = "";
                if (Conversions.describeException(e, errorText) != null) {
                    detail = ExceptionLogger.formatException(e, new StringBuilder(" "));
                }
                result = eu.elnerex.mapi.opi.ch.a_2.i(errorText, detail, "<br>");
            }
        }

        return aavax.xml.stream.a_2.h(result, "<hr>");
    }

    /**
     * Wraps the code, the message and the optional JSON in a new ExecutionResult and delivers it
     * to the listener. Without a listener the result is only logged and then dropped.
     */
    public void notifyExecutionFinished(int resultCode, String result, JSONObject jsonObject) {
        ExecutionResult er = new ExecutionResult();
        er.resultCode = resultCode;
        er.resultMessage = result;
        er.resultData = jsonObject;

        if (listener != null) {
            AppLogger.info("Speedy", "PaymentDriverOptipay.execute: call onExecutionFinished listener...");
            ((ResultCallback) listener).deliverResult(er);
        } else {
            AppLogger.warn("Speedy", "PaymentDriverOptipay.execute: no onExecutionFinished listener registered!!");
        }
    }

    /**
     * Factory for the engine used by executeEndOfDay; shutDown builds its own engine directly
     * instead.
     */
    public ZvtEngine newConnection() {
        return new ZvtEngine();
    }

}
