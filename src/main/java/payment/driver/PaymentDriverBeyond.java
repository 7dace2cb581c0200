/*
 * Drives card payments, refunds and voids through an external terminal app by sending explicit
 * intents and turning each returned result into a JSON record for the receipt. execute is the
 * entry point. It picks the installed app package, checks NFC and the terminal status through a
 * content provider, and classifies the receipt amount as payment, cancel or refund. It then starts
 * the matching activity with one of three result callbacks. Each callback turns the returned
 * intent into writeJsonReceipt output or a handleErrorResult message, and then calls
 * triggerResultListener, which hands an ExecutionResult to the registered listener. The static
 * beyondPackage and the instance fields activity, transactionType and the two refund flags carry
 * state from execute into the callbacks, and getPrintableText and getTransactionData later read
 * back the JSON that writeJsonReceipt produced.
 */
package payment.driver;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.nfc.NfcManager;

import com.pepperm.cashbox.demo.R;

import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

import analytics.Sounds;
import app.accounting.PaymentDriverBase;
import app.async.ActionRunnable;
import app.async.SystemClock2;
import time.DateTime;
import time.DateTimeValue;
import logging.ExceptionLogger;
import app.files2.Message2;
import app.files2.Utility;
import app.helper.DbUtility;
import app.log.AppLogger;
import app.model.tse.AlertDialog;
import app.model.tse.BaseActivity;
import app.notification.ThemedActivity;
import app.receipt.Receipt;
import app.settings3.Conversions;
import app.settings3.LicenseManager;
import app.settings3.PaymentMethod;
import app.settings3.SettingKey;
import app.startup2.AppStartup;
import app.ui.helpers.AppUtils;

/**
 * Payment driver that hands card payments, refunds and voids to the Beyond terminal app.
 */
public final class PaymentDriverBeyond extends PaymentDriverBase
{
    // ********************************************************************************
    // Class-Variables
    // ********************************************************************************

    // package of the installed Beyond app (productive or test app)
    public static String                      beyondPackage = "com.rs2.terminal";
    // transaction type label for a normal payment
    public static final String                  cardPaymentLabel           = DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_payment_cardPayment);
    // transaction type label for a refund
    public static final String                  cardRefundLabel           = DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_payment_cardRefund);
    // transaction type label for a cancel
    public static final String                  cardCancelLabel          = DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_payment_cardCancel);

    /**
     * Captures the digit run after the literal label in a customer receipt text, for example
     * "Trace-Nr: 004711" gives group 1 "004711". The group is optional, so a label with no digits
     * still matches, with group 1 null.
     */
    public static final Pattern traceNrPattern             = Pattern.compile("Trace-Nr: (\\d+)?");

    // ********************************************************************************
    // Instance-Variables
    // ********************************************************************************

    public Activity activity                               = null;
    /**
     * Set by execute to one of the three label constants and read by writeJsonReceipt when the
     * result arrives, so it has to be set before the intent is started. It keeps its value between
     * calls and is overwritten only when execute reaches a payment, cancel or refund branch.
     */
    public String   transactionType                        = "";
    /**
     * Both refund flags are cleared at the start of execute and set by startRefundTransaction.
     * handleErrorResult reads them to pick the message for a declined refund, and at most one of
     * them is true after a refund has been started.
     */
    public boolean  hasReferencedRefund                    = false;
    public boolean  hasUnreferencedRefund                  = false;
    /**
     * Result handler for payment intents. Only an intent whose type is the current package plus
     * ".PAYRESULT" counts as a result to store. The ".ERROR" type goes to handleErrorResult, and
     * any other type, including a null type, delivers nothing to the listener.
     */
    public final ActionRunnable paymentCallback = new ActionRunnable() {
        @Override
        public void run(Intent data)
        {

            // A missing result intent is reported as failure code -1 with the generic
            // processing-problem text and no result data.
            if(data == null) {
                AppLogger.error("PaymentDriverBeyond.paymentCallback: activity returned no data.");
                triggerResultListener(-1, DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_problem_transaction_processing), null);
                return;
            }
            // The expected type string is built from beyondPackage at call time, so it only
            // matches if the package chosen by selectAppToUse is still the same when the result
            // comes back.
            if(data.getType()!=null && data.getType().equals(beyondPackage + ".PAYRESULT")) {
                // A PAYRESULT is delivered with code 1 even when the JSON it yields has status
                // "error". The terminal's own success flag is carried only in the status field
                // inside resultData.
                JSONObject resultData = writeJsonReceipt(data);
                triggerResultListener(1, "", resultData);
            } else if(data.getType()!=null && data.getType().equals(beyondPackage + ".ERROR")) {
                handleErrorResult(data);
            }
        }
    };
    /**
     * Same flow as paymentCallback, except that success is recognised by the ".REFUNDRESULT" type.
     */
    public final ActionRunnable refundCallback = new ActionRunnable() {
        @Override
        public void run(Intent data) {

            if(data == null) {
                AppLogger.error("PaymentDriverBeyond.refundCallback: activity returned no data.");
                triggerResultListener(-1, DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_problem_transaction_processing), null);
                return;
            }
            if (data.getType()!=null && data.getType().equals(beyondPackage + ".REFUNDRESULT")) {
                JSONObject resultData = writeJsonReceipt(data);
                triggerResultListener(1, "", resultData);
            }else if(data.getType()!=null && data.getType().equals(beyondPackage + ".ERROR")) {
                handleErrorResult(data);
            }
        }
    };
    /**
     * Same flow as paymentCallback for voids, with ".VOIDRESULT" as the success type.
     */
    public final ActionRunnable voidCallback = new ActionRunnable() {
        @Override
        public void run(Intent data) {

            if(data == null) {
                AppLogger.error("PaymentDriverBeyond.voidCallback: activity returned no data.");
                triggerResultListener(-1, DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_problem_transaction_processing), null);
                return;
            }
            if(data.getType()!=null && data.getType().equals(beyondPackage + ".VOIDRESULT")) {
                JSONObject resultData = writeJsonReceipt(data);
                triggerResultListener(1, "", resultData);
            }else if(data.getType()!=null && data.getType().equals(beyondPackage + ".ERROR")) {
                handleErrorResult(data);
            }
        }
    };

    public PaymentDriverBeyond()
    {
        super(0);
    }

    // ********************************************************************************
    // Class-Methods
    // ********************************************************************************


    /* ************************************************************************************* */
    /* ************ check prerequisites to start the beyond transaction ******************* */
    /* ************************************************************************************* */

    /**
     *
     * @return info message if everything is fine, otherwise a warning with the text describing the problem
     */
    public static
    Message2 checkPrerequisites(Activity activity)
    {
        // catch unexpected exceptions
        try
        {
            // Static, so it works only with the activity passed in. execute calls it after
            // selectAppToUse and aborts on any warning. Every path returns a Message2, and
            // exceptions become an internal-error warning in the catch below.
            AppLogger.warn("PaymentDriverBeyond.checkPrerequisites");

           // check if nfc is available and turned on on the device
            NfcAdapter nfcAdapter = ((NfcManager) activity.getSystemService(Context.NFC_SERVICE)).getDefaultAdapter();

            // getDefaultAdapter returns null on hardware without NFC. The warning is returned
            // without showing any dialog.
            if (nfcAdapter == null)
            {
                //mobile device does not support nfc
                AppLogger.warn("PaymentDriverBeyond.checkPrerequisites: device does not support nfc");
                Message2 message = Message2.newWarning();
                message.setText(DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_nfcNotAvailable));
                return message;
            }
            // When NFC exists but is switched off, a dialog is shown and a warning is returned at
            // once, without waiting for the user. The current execute call therefore aborts
            // whatever the user chooses, and the transaction has to be started again.
            if (!nfcAdapter.isEnabled())
            {
                //mobile device supports nfc but nfc is not activated
                AlertDialog alertDialog = new AlertDialog(activity);
                alertDialog.setIndeterminateVisible(false);
                alertDialog.setMessageResource(R.string.txt_paymentMethodDriver_beyond_activate_nfc);
                alertDialog.busy = true;
                alertDialog.setPositiveButtonResource(R.string.lbl_OK);
                alertDialog.setNegativeButtonResource(R.string.lbl_cancel);
                alertDialog.show();
                // The dismiss listener is attached after show() and receives both the dialog and
                // the activity.
                alertDialog.setOnDismissListener(new NfcSettingsDismissListener(alertDialog, activity));

                AppLogger.warn("PaymentDriverBeyond.execute: nfc is disabled");
                Message2 message = Message2.newWarning();
                message.setText(DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_nfcDisabled));
                return message;
            }

           // everything is fine -> info
            return Message2.newInfo();
        }
        catch(Exception exc)
        {
            // Any exception, for example from the system service lookup or the cast to NfcManager,
            // ends up as an internal-error warning, which makes execute report -1.
            AppLogger.wtfException("PaymentDriverBeyond.checkPrerequisites: failed with:", exc);
            Message2 message = Message2.newWarning();
            message.setText(DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_internalError));
            return message;
        }
    }

    /**
     *
     * @return info message if an app was found, otherwise a warning describing the problem
     */
    public static
    Message2 selectAppToUse()
    {
        // catch unexpected exceptions
        try
        {
            // Probes the package manager for the test package first and the productive package
            // second, so when both are installed the test package wins. The choice is written to
            // the static beyondPackage. Every intent action, result type and status URI is built
            // from that field, and it stays set for all instances until the next call.
            AppLogger.warn("PaymentDriverBeyond.selectAppToUse");

           // check if test app is installed
            String testApp = "com.rs2.terminal.qa";
            try
            {
                // getPackageInfo throws NameNotFoundException when the package is absent. That
                // exception is the not-installed signal here, so it moves on to the next package
                // instead of failing.
                DbUtility.requireContext().getPackageManager().getPackageInfo(testApp, 0);
                beyondPackage = "com.rs2.terminal.qa";
                return Message2.newInfo();
            }
            catch (PackageManager.NameNotFoundException ignore)
            {
                // continue with check to see if productive app is installed
            }

           // check if productive app is installed
            String productiveApp = "com.rs2.terminal";
            try
            {
                DbUtility.requireContext().getPackageManager().getPackageInfo(productiveApp, 0);
                beyondPackage = "com.rs2.terminal";
            }
            catch (PackageManager.NameNotFoundException e)
            {
                // neither app is installed
                AppLogger.warn("PaymentDriverBeyond.selectAppToUse failed because neither Beyond Test-App or Productive-App could not be found.");
                // On this path beyondPackage keeps its earlier value, but execute aborts on the
                // warning and starts no intent with it.
                Message2 message = Message2.newWarning();
                message.setText(DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_paymentMethodDriver_beyond_appNotInstalled));
                return message;
            }

           // everything is fine
            return Message2.newInfo();
        }
        catch(Exception exc)
        {
            AppLogger.wtfException("PaymentDriverBeyond.selectAppToUse: failed with:", exc);
            Message2 message = Message2.newWarning();
            message.setText(DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_internalError));
            return message;
        }
    }

    /**
     *
     * @return info message if the terminal is operational, otherwise a warning describing the problem
     */
    public final Message2 checkTerminalStatus()
    {
        // The URI depends on beyondPackage, so selectAppToUse must run first. The query uses the
        // activity field, which execute assigns before any check.
        Uri contentProviderURI = Uri.parse("content://" + beyondPackage + "/status/api");
        int statusCode = 0;
        String statusName = "";

       // catch unexpected exceptions
        try
        {
           // query content provider to get the terminals status
            try
            (
                Cursor cursor = activity.getContentResolver().query(contentProviderURI, null, null, null, null);
            )
            {
                // A null cursor comes back when the resolver finds no matching provider or the
                // query cannot run.
                if(cursor == null)
                {
                    AppLogger.wtf("PaymentDriverBeyond.checkTerminalStatus: could not query Beyond content provider.");
                    Message2 message = Message2.newWarning();
                    message.setResource(R.string.txt_internalError);
                    return message;
                }
                else
                {
                    // Only the first row is read: column 0 holds the numeric status code and
                    // column 1 its description.
                    cursor.moveToFirst();
                    statusCode = cursor.getInt  (0);
                    statusName = cursor.getString(1); // description of status code
                }
            }
        }

        // catch unexpected exceptions
        catch(Exception exc)
        {
            AppLogger.wtfException("PaymentDriverBeyond.checkTerminalStatus: failed with:", exc);
            Message2 message = Message2.newWarning();
            message.setText(DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_internalError));
            return message;
        }


       // check status code
        Message2 message;
        // Code 0 is the only value that yields an info message. Every other code gives a warning
        // that execute passes to the listener as a failure text. Codes 1, 2, 3 and 100 use a fixed
        // explanation. Code 101 and unknown codes show the provider's own status name instead, so
        // code 7 named "X" gives "Terminal Status Code 7 X", then a line break, then the
        // internal-error and ask-your-provider texts.
        switch (statusCode)
        {
            // all fine
            case 0:
                message = Message2.newInfo();
                break;

            // terminal not personalized
            case 1:
                message = Message2.newWarning();
                message.setText("Terminal Status Code " + statusCode + "\n " + DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_paymentMethodDriver_terminalNotPersonalized) + " " + DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_paymentMethodDriver_ask_your_payment_provider));
                break;

            // terminal not operational
            case  2:
                message = Message2.newWarning();
                message.setText("Terminal Status Code " + statusCode + "\n " + DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_paymentMethodDriver_terminalNotOperational) + " " + DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_paymentMethodDriver_ask_your_payment_provider));
                break;

            // personalisation in progress
            case 3:
                message = Message2.newWarning();
                message.setText("Terminal Status Code " + statusCode + "\n " + DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_paymentMethodDriver_personalisation_inProgress) + " " + DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_paymentMethodDriver_ask_your_payment_provider));
                break;

            // personalisation failed
            case 100:
                message = Message2.newWarning();
                message.setText("Terminal Status Code " + statusCode + "\n " + DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_paymentMethodDriver_personalisation_failure) + " " + DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_paymentMethodDriver_ask_your_payment_provider));
                break;

            // Code 101 prints the provider's status name together with the ask-your-provider text,
            // and no fixed description is added.
            case 101:
                message = Message2.newWarning();
                message.setText("Terminal Status Code " + statusCode + " " + statusName + "\n " + DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_paymentMethodDriver_ask_your_payment_provider));
                break;

            // unknown status code
            default:
                message = Message2.newWarning();
                message.setText("Terminal Status Code " + statusCode + " " + statusName + "\n " + DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_internalError) + " " + DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_paymentMethodDriver_ask_your_payment_provider));
                break;
        }
        // Logged for every code, including 0, so the log always shows the last status reported.
        AppLogger.warn("PaymentDriverBeyond.checkTerminalStatus: status code: " + statusCode + ", status name: " + statusName);

        return message;
    }

    /* ************************************************************************************* */
    /* ************ send beyond intents ******************************************************* */
    /* ************************************************************************************* */

    public final void startPaymentTransaction(Receipt receipt)
    {
        // The action is the package name plus ".PAY", and setPackage makes the intent explicit, so
        // only the selected app can receive it.
        Intent intent = new Intent(beyondPackage + ".PAY");
        intent.setPackage(beyondPackage);
        // A fresh random id is sent with each attempt. writeJsonReceipt stores the transactionId
        // found in the result, and refunds and voids later read it back from the stored data of
        // the original receipt.
        UUID transactionId = UUID.randomUUID();
        intent.putExtra("transactionId", transactionId.toString());
        // Amounts travel as integer minor units. 12.345 becomes Math.round(1234.5) = 1235, and
        // 19.99 becomes 1999. Rounding before the int cast keeps 19.99 * 100 = 1998.9999999999998
        // from being cut to 1998.
        intent.putExtra("amount", ((int)Math.round(receipt.getAmountGiven() * 100)));
        intent.putExtra("currency", AppStartup.normalizeCurrencyCode(SettingKey.CURRENCY.getValue(), true));
        // The result callback is registered on the activity before startActivityForResult runs.
        // All three transaction kinds use request code 0, so the callback registered last decides
        // how the returned intent is read.
        AppLogger.warn("PaymentDriverBeyond.startPaymentTransaction with:" + intent.getExtras());
        ((ThemedActivity)activity).setActivityResultCallback(paymentCallback);
        ((ThemedActivity)activity).startActivityForResult(intent, 0);
    }

    /**
     * Sends a refund for a negative receipt. The reference receipt decides between a referenced
     * refund, which names the original transaction and its STAN, and an unreferenced one. Which
     * kind was sent is recorded in the two refund flags for handleErrorResult.
     */
    public final void startRefundTransaction(Receipt receipt)
    {
        Intent intent = new Intent(beyondPackage + ".REFUND");
        intent.setPackage(beyondPackage);
        Receipt referenceReceipt = Receipt.getById(receipt.referenceReceiptId);
        String referenceReceiptData = referenceReceipt.getPaymentTransactionData();
        JSONObject receiptData = AppUtils.parseJsonObjectOptional(referenceReceiptData, true);

        // Missing keys default to an empty string, so reference data without these fields leads to
        // an unreferenced refund.
        String referencedTransactionId = AppUtils.getStringOrDefault(receiptData, "transactionId", "");
        String paymentStan = AppUtils.getStringOrDefault(receiptData, "paymentSTAN", "");
        UUID transactionId = UUID.randomUUID();
        intent.putExtra("transactionId", transactionId.toString());

        // referenced refund only if the original transaction and its stan are known
        if(!referencedTransactionId.equals("") && !paymentStan.equals(""))
        {
            // Both values are required. A stored record that has a transactionId but no
            // paymentSTAN gets an unreferenced refund.
            intent.putExtra("referencedTransactionId", referencedTransactionId);
            intent.putExtra("stan", paymentStan);
            hasReferencedRefund = true;
        }
        else
        {
            hasUnreferencedRefund = true;
        }

        // The receipt amount is negative here, so multiplying by -100 sends a positive value: -5.5
        // becomes Math.round(550.0) = 550.
        intent.putExtra("amount", ((int)Math.round(receipt.getAmountGiven() * -100)));
        intent.putExtra("currency", AppStartup.normalizeCurrencyCode(SettingKey.CURRENCY.getValue(), true));
        AppLogger.warn("PaymentDriverBeyond.startRefundTransaction with:" + intent.getExtras());
        ((ThemedActivity)activity).setActivityResultCallback(refundCallback);
        ((ThemedActivity)activity).startActivityForResult(intent, 0);
    }

    /**
     * Sends a void for the original transaction. The STAN comes from execute, which has already
     * checked that it is non-empty and that the reference receipt's provider and amount match. The
     * original transactionId is read again from the reference receipt and defaults to an empty
     * string.
     */
    public final void startVoidTransaction(String paymentStan, Receipt receipt)
    {
        Intent intent = new Intent(beyondPackage +".VOID");
        intent.setPackage(beyondPackage);
        Receipt rReceipt = Receipt.getById(receipt.referenceReceiptId);
        String jsonData = rReceipt.getPaymentTransactionData();
        JSONObject jobj = AppUtils.parseJsonObjectOptional(jsonData, true);
        intent.putExtra("referencedTransactionId", AppUtils.getStringOrDefault(jobj, "transactionId", ""));
        UUID transactionId = UUID.randomUUID();
        // Unlike payment and refund, no amount or currency is sent. The void is identified only by
        // the referenced id, the new id and the STAN.
        intent.putExtra("transactionId", transactionId.toString());
        intent.putExtra("stan", paymentStan);
        AppLogger.warn("PaymentDriverBeyond.startVoidTransaction with:" + intent.getExtras());
        ((ThemedActivity)activity).setActivityResultCallback(voidCallback);
        ((ThemedActivity)activity).startActivityForResult(intent, 0);
    }

    /**
     * Every outcome of this driver passes through here. Code 1 means success and -1 failure
     * throughout this class. resultData is non-null only for results that came back from the app
     * as PAYRESULT, REFUNDRESULT or VOIDRESULT.
     */
    public final void triggerResultListener(int resultCode, String resultMessage, JSONObject resultData)
    {
        // resultMessage is the user-facing text. Success paths pass an empty string, except the
        // zero-amount shortcut, which passes the localised success text.
        ExecutionResult result = new ExecutionResult();
        result.resultCode    = resultCode;
        result.resultMessage = resultMessage;
        result.resultData    = resultData;


        // The listener field comes from PaymentDriverBase. When none is registered the result is
        // only logged and goes nowhere.
        if(listener!=null) // if a callback has been set, deliver result via listener
        {
            AppLogger.warn("PaymentDriverBeyond.triggerResultListener: call onExecutionFinished listener...");
            ((ResultCallback) listener).deliverResult(result);
        }
        else
            AppLogger.error("PaymentDriverBeyond.triggerResultListener: no onExecutionFinished listener registered!!");

    }


    /**
     * Converts the app's result intent into the flat JSON stored as payment transaction data.
     * getPrintableText, getTransactionData, execute and startRefundTransaction read its keys, so
     * the key names here must match those readers. It never throws: any failure replaces the whole
     * object with just provider and status "error".
     */
    public final JSONObject writeJsonReceipt(Intent data) {
        AppLogger.debug("PaymentDriverBeyond.writeJSONReceipt");
        // Filled step by step. If any step throws, the object is replaced in the catch below.
        JSONObject resultData = new JSONObject();
        try {
            // get JSON object with response data
            JSONObject jsonblob = AppUtils.parseJsonObjectOptional(data.getStringExtra("result"), true);

            // create an object for the purpose of using it to generate the epoch time
            long epoch_time = 0;
            // try to parse the response LastChange field into a Long
            try
            {
                // lastChange is read as a string and parsed to a long. A missing key gives "0",
                // and non-numeric text is caught; both leave epoch_time at 0.
                epoch_time = Long.parseLong(AppUtils.getStringOrDefault(jsonblob, "lastChange", "0"));
            }
            catch(Exception exc1)
            {
                AppLogger.warn("PaymentDriverBeyond.writeJsonReceipt: Failed to get field lastChange for timestamp, now generating a new one.");
            }
            // create an epoch time for the receipt time
            DateTimeValue    time   = SystemClock2.getCurrentTime();
            // Only a positive value replaces the current clock time, so 0 or a negative number
            // keeps SystemClock2.getCurrentTime.
            if(epoch_time > 0)
                time = new DateTime(epoch_time);

            // create a receipt entry
            String timestamp = time.format(Utility.isoDateTime);

            // The provider tag is the lower-cased enum name. execute compares stored receipts
            // against the same expression to decide whether a cancel belongs to this driver.
            resultData.put("provider", ProviderType.BEYOND.name().toLowerCase());
            // set the status property to success if beyond SDK call returned successfully, to error otherwise
            if(jsonblob.getString("isSuccessful").equals("true"))
            {
                // getString throws when isSuccessful is absent, which sends the whole conversion
                // to the error fallback. Only the exact string "true" sets status "success".
                resultData.put("status", "success");
            }
            else {
                resultData.put("status", "error");
            }

            //divide by 100 because Beyond SDK uses integer format to represent currency
            // therefore for the app, we represent currency values divided by 100, to obtain a decimal value
            double normalizedAmount = Double.parseDouble(AppUtils.getStringOrDefault(jsonblob, "amount", null)) / 100;
            // The amount arrives in minor units and is divided by 100, so "1250" gives 12.5 before
            // twoDecimalFormat is applied. A missing amount passes null to Double.parseDouble,
            // which throws and triggers the error fallback.
            resultData.put("amount", Utility.twoDecimalFormat.format(normalizedAmount));
            resultData.put("currency", AppUtils.getStringOrDefault(jsonblob, "currency", null));

            // These fields are copied under the same keys. For a missing field, null is put, and
            // org.json's put removes the key for a null value, so the key is simply absent in the
            // stored data.
            resultData.put("returnCode", AppUtils.getStringOrDefault(jsonblob, "returnCode", null));
            resultData.put("authorisationType", AppUtils.getStringOrDefault(jsonblob, "authorisationType", null));
            resultData.put("cardCircuit", AppUtils.getStringOrDefault(jsonblob, "cardCircuit", null));
            resultData.put("cardDataEntryMode", AppUtils.getStringOrDefault(jsonblob, "cardDataEntryMode", null));
            resultData.put("cardHolderAuthentication", AppUtils.getStringOrDefault(jsonblob, "cardHolderAuthentication", null));
            resultData.put("emvAid", AppUtils.getStringOrDefault(jsonblob, "emvAid", null));
            resultData.put("emvDol", AppUtils.getStringOrDefault(jsonblob, "emvDol", null));
            resultData.put("isSuccessful", AppUtils.getStringOrDefault(jsonblob, "isSuccessful", null));
            resultData.put("transactionId", AppUtils.getStringOrDefault(jsonblob, "transactionId", null));
            // The app's receiptNumber is stored as beyondReceiptNumber, the key that
            // getPrintableText prints.
            resultData.put("beyondReceiptNumber", AppUtils.getStringOrDefault(jsonblob, "receiptNumber", null));


            // A missing pan makes the replace call throw, which triggers the error fallback for
            // the whole record.
            String pan = AppUtils.getStringOrDefault(jsonblob, "pan", null);
            pan = pan.replace("#", "*");
            String pan_last4Nr = pan;

            try {
                // Keeps only the last four characters behind "***", so "1234########5678" becomes
                // "1234********5678" and then "***5678". A value shorter than four characters
                // makes substring throw, and the catch stores the full masked value instead.
                pan_last4Nr = "***" + pan_last4Nr.substring(pan_last4Nr.length() - 4);
            }
            catch (Exception e){
                 // The number string is too short to get the last 4 digets
                AppLogger.errorException("PaymentDriverBeyond.writeJsonReceipt: The reading of PAN failed with", e);
                pan_last4Nr = AppUtils.getStringOrDefault(jsonblob, "pan", null);
                pan_last4Nr = pan_last4Nr.replace("#", "*");
            }


            // Keys are renamed here: PAN and terminalID, written in upper case, are the names
            // getPrintableText and getTransactionData read.
            resultData.put("PAN", pan_last4Nr);
            resultData.put("terminalID", AppUtils.getStringOrDefault(jsonblob, "terminalId", null));
            // This is the label execute chose before starting the intent, not a value taken from
            // the app's result.
            resultData.put("transactionType", transactionType);
            resultData.put("isSuccessful", AppUtils.getStringOrDefault(jsonblob, "isSuccessful", null));
            // paymentSTAN and transactionId are what execute and startRefundTransaction later read
            // from this receipt to build a void or a referenced refund.
            resultData.put("paymentSTAN", AppUtils.getStringOrDefault(jsonblob, "paymentSTAN", null));
            resultData.put("calderexTransactionId", AppUtils.getStringOrDefault(jsonblob, "calderexTransactionId", null));

            //Trace-Nr auslesen aus customerReceipt
                String custReceipt = AppUtils.getStringOrDefault(jsonblob, "customerReceipt", null);
                // traceNumber stays "-1" unless a non-empty digit run follows the label in
                // customerReceipt. getTransactionData parses this string back into a long, so it
                // has to stay numeric.
                String traceNrValue = "-1";
                if(custReceipt != null && !custReceipt.isEmpty()) {
                    try {
                        Matcher matcher = traceNrPattern.matcher(custReceipt);
                        if (matcher.find()) {
                            String traceNumberMatch = matcher.group(1) == null ? matcher.group(2) : matcher.group(1);
                            if (traceNumberMatch != null && !traceNumberMatch.isEmpty()) {
                                traceNrValue = traceNumberMatch.trim();
                            }
                        }
                    } catch (Exception e) {
                        AppLogger.wtfException("PaymentDriverBeyond.filterTraceNrFromBeyondCustomerReceipt", e);
                    }
                }
            // Stored as a string even though it holds digits; getTransactionData converts it back.
            resultData.put("traceNumber", traceNrValue);
            resultData.put("timestamp", timestamp);

        } catch(Exception e1)
        {
            // The partly filled object is dropped and replaced by one holding only provider and
            // status "error". getPrintableText then prints the short error layout for it.
            AppLogger.wtfException("PaymentDriverBeyond.writeJsonReceipt: error while generating the json object: ", e1);
            try {
                resultData = new JSONObject();
                resultData.put("provider", ProviderType.BEYOND.name().toLowerCase());
                resultData.put("status", "error");
            } catch(Exception e2)
            {
                AppLogger.wtfException("PaymentDriverBeyond.writeJsonReceipt: error while generating replacement receipt text: ", e2);
            }
        }

        return resultData;
    }

    // ********************************************************************************
    // abstract-methods
    // ********************************************************************************

    @Override
    public final
    boolean isAvailable()
    {
        // Availability depends only on the license feature check. NFC, app installation and
        // terminal status are checked for each transaction in execute.
        return LicenseManager.hasLicensedFeature(6);
    }

    /**
     * Entry point for one transaction. The checks run in a fixed order: app selection, then NFC,
     * then terminal status, because later steps depend on beyondPackage and the activity field.
     * Each failing check delivers -1 with its warning text and stops. The receipt amount then
     * decides the rest: zero succeeds locally, a positive amount starts a payment, and a negative
     * amount goes through the cancel-or-refund decision below.
     */
    @Override
    public final
    void execute(Context context, String extraNotes, final Receipt receipt, final String paymentMethodKey) {
        try {
            // The activity has to be set first, because checkTerminalStatus and the start methods
            // use this field rather than the context argument.
            activity = BaseActivity.findActivity(context);
            // Clearing both flags keeps handleErrorResult from seeing the refund kind of an
            // earlier transaction.
            hasReferencedRefund = false;
            hasUnreferencedRefund = false;

           // select the Beyond app to use
            Message2 message = selectAppToUse();
            if (message.isWarning())
            {
                triggerResultListener(-1, message.text, null);
                AppLogger.warn("PaymentDriverBeyond.execute: Missing prerequisites for the beyond execution > abort transaction.");
                return;
            }
            
           // check the prerequisites
            message = checkPrerequisites(activity);
            if(message.isWarning())
            {
                triggerResultListener(-1, message.text, null);
                AppLogger.warn("PaymentDriverBeyond.execute: Missing prerequisites for the beyond execution > abort transaction.");
                return;
            }
            
           // check terminal status
            message = checkTerminalStatus();
            if(message.isWarning())
            {
                triggerResultListener(-1, message.text, null);
                AppLogger.warn("PaymentDriverBeyond.execute: Status API call informed us that the terminal is not operational > abort transaction.");
                return;
            }

           // Don't execute 0 payments in Beyond
            if (receipt.getAmountGiven() == 0)
            {
                // A zero amount never reaches the terminal app: a sound plays and success is
                // reported with null result data. transactionType is not updated on this path.
                AppLogger.warn("PaymentDriverBeyond.execute: detected 0 receipt, finish transaction without call to payment app.");
	            Sounds.soundPlayer.play();
                triggerResultListener(1, DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_result_success), null);
                return;
            }

           // transactionType is needed later in writeJsonReceipt
            String paymentStan = "";

           // check if this is a refund or cancel attempt
            if(receipt.getAmountGiven() > 0.0)
            {
               // positive transaction
                AppLogger.debug("PaymentDriverBeyond.execute: Selected normal payment transaction");
                // The label chosen here later selects which start method runs and is written into
                // the result JSON.
                transactionType = cardPaymentLabel;
            }
            else
            {
               // negative transaction -> try refund or cancel
                AppLogger.debug("PaymentDriverBeyond.execute: receipt amount given : " + receipt.getAmountGiven() + " is < 0. Check for refund or cancel.");

               // initialize flags
                boolean isCancelPossible = true;
                // Collects the reason shown when a cancel is impossible. Later checks overwrite
                // earlier ones, so when several fail, the text from the amount check wins.
                String cancelImpossibleDescription = "";
                // hasReceipt decides whether a cancel is examined at all. isDefault must be true
                // for either a cancel or a refund to start.
                PaymentMethod  paymentMethod = PaymentMethod.findByName(paymentMethodKey, true);

               // check if cancel is allowed in the settings
                if(!paymentMethod.hasReceipt)
                {
                    AppLogger.warn("PaymentDriverBeyond.execute: Cancel isn't possible because it's deactivated");
                    isCancelPossible           = false;
                    cancelImpossibleDescription = "";
                }
                else
               // check if the receipt has a reference to the original receipt
                {
                    long refReceiptID     = receipt.referenceReceiptId;
                    Receipt refReceipt    = Receipt.getById(refReceiptID);

                   // a receipt id of -1 means no receipt for the reference was found
                    if(refReceipt.receiptId == -1)
                    {
                        AppLogger.warn("PaymentDriverBeyond.execute: ReferenceID not found, cancel not possible! ReferenceID was: " + refReceiptID);
                        isCancelPossible = false;
                        cancelImpossibleDescription = DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_cancelImpossibleReceiptHasNoReceiptReference);
                    }
                    else
                   // check stan. If its not there cancel will not be executed.
                    {
                        String t = refReceipt.getPaymentTransactionData();
                        if(t.equals(""))
                        {
                            AppLogger.warn("PaymentDriverBeyond.execute: Receipt has a referenceReceiptID but the paymentTransactionData is empty = no cancel possible.");
                            isCancelPossible = false;
                            cancelImpossibleDescription = DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_cancelImpossibleReceiptHasNoTransactionReference);
                        }
                        else
                        {
                            // Only a record whose provider equals this driver's lower-cased enum
                            // name, as written by writeJsonReceipt, counts as cancellable. A
                            // receipt from another provider falls back to a refund if isDefault
                            // allows it.
                            JSONObject jobj = AppUtils.parseJsonObjectOptional(t, true);

                           // check if the provider matches
                            String provider = AppUtils.getStringOrDefault(jobj, "provider", "");
                            if(!provider.equals(ProviderType.BEYOND.name().toLowerCase()))
                            {
                                cancelImpossibleDescription = DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_cancelImpossibleWrongProvider);
                                isCancelPossible = false;
                                AppLogger.warn("PaymentDriverBeyond.execute: Cancel not possible because provider doesn't  match original receipt provider");
                            }
                            else
                            {
                                // The STAN found here stays in the local paymentStan and is passed
                                // to startVoidTransaction. It is null or empty only on paths where
                                // isCancelPossible is false.
                                paymentStan = AppUtils.getStringOrDefault(jobj, "paymentSTAN", null);
                                if (paymentStan==null||paymentStan.isEmpty()){
                                    isCancelPossible = false;
                                    cancelImpossibleDescription = DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_cancelImpossibleReceiptHasNoTransactionReference);
                                    AppLogger.warn("PaymentDriverBeyond.execute: Cancel stopped! paymentSTAN for cancel is: " + paymentStan);
                                }
                            }
                        }
                        // The amount check runs whenever a reference receipt exists, even after an
                        // earlier check has failed. Amounts are compared as exact doubles: an
                        // original of 10.0 and a receipt of -10.0 are equal, while a partial
                        // return of -4.0 fails and can only be refunded.
                        double orgAmount = refReceipt.getAmountGiven();
                        double cancelAmount = receipt.getAmountGiven() * -1;
                       // Check if amount of this transaction match the original receipt
                        if (orgAmount != cancelAmount)
                        {
                            AppLogger.debug("PaymentDriverBeyond.execute: No cancel possible since the amount does not match the original receipt amount.");
                            cancelImpossibleDescription = DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_cancelImpossibleWrongAmount);
                            isCancelPossible = false;
                        }
                    }
                }
                // A possible cancel still needs isDefault. Without it, the method stops with the
                // cancel-impossible text and does not fall through to the refund branch.
                if( isCancelPossible )
                {
                    //cancel if enabled
                    if (paymentMethod.isDefault)
                    {
                        AppLogger.debug("PaymentDriverBeyond.execute: Try cancel.");
                            transactionType = cardCancelLabel;
                    }
                    else
                    {
                       // should not be reached
                        AppLogger.warn("PaymentDriverBeyond.execute: This should never be reached. iscancelPossible is: " + isCancelPossible + " " + cancelImpossibleDescription + " isRefundSupported: " + paymentMethod.isDefault);
                        triggerResultListener(-1, DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_cancelImpossible) + " " + cancelImpossibleDescription, null);
                        return;
                    }
                }

               // refund if enabled
                else if ( paymentMethod.isDefault )
                {
                    // Reached when a cancel is ruled out and isDefault is true. This covers
                    // hasReceipt being false, no reference receipt, empty transaction data,
                    // another provider, no STAN or a different amount, and all of these end in a
                    // refund.
                    AppLogger.debug("PaymentDriverBeyond.execute: Selected first case for refund.");
                        transactionType = cardRefundLabel;
                }
               // no cancel no refund
                else
                {
                    // With isDefault false, this tells apart a setup where both paths are off from
                    // one where a cancel was examined and failed. Only the second shows the
                    // collected reason.
                    if (!paymentMethod.hasReceipt && !paymentMethod.isDefault)
                    {
                        AppLogger.warn("PaymentDriverBeyond.execute: Tried a negative payment but neither cancel nor refund are allowed in the settings");
                        triggerResultListener(-1, DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_cancelAndOrRefundDisabled), null);
                    }
                    else
                    {
                        AppLogger.warn("PaymentDriverBeyond.execute: Tried a cancel but it's not possible.");
                        triggerResultListener(-1, DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_cancelImpossible) + " " + cancelImpossibleDescription, null);
                    }
                    // Both failure branches stop here, so no intent is started and transactionType
                    // keeps its previous value.
                    return;
                }
            }
           
           // start the communication with beyond
            if(transactionType.equals(cardRefundLabel))
            {
               // start intent for beyond refund
                startRefundTransaction(receipt);
            }
            else if(transactionType.equals(cardCancelLabel))
            {
               // start intent for beyond void
                startVoidTransaction(paymentStan, receipt);
            }
            else
            {
               // start payment transaction with amount larger than 0
                startPaymentTransaction(receipt);
            }
        }
        catch(Exception exc) {
            // An exception from any step, including the start methods, is only logged here.
            // triggerResultListener is not called from this catch.
            AppLogger.warn("PaymentDriverBeyond.execute caught error " + exc.getClass() + exc.getMessage());
        }
    }

    /**
     * Turns stored transaction data into receipt markup. It uses the <hr>, <center>, <bold> and
     * <justify> tags, with <|> between label and value and <br> for line breaks. Only the statuses
     * "success" and "error" add content; any other status leaves the text empty before the final
     * call.
     */
    @Override
    public final
    String getPrintableText(String paymentTransactionData) {
        String formattedText = "";
        // nothing to print without transaction data
        if(paymentTransactionData.length() == 0) {
            return "";
        }

            JSONObject jsonblob;
            String status;
            try {
                // Data that is not JSON, or that has no status, ends in the catch and yields text
                // starting with "ERROR " instead of throwing.
                jsonblob = new JSONObject(paymentTransactionData);
                status = jsonblob.get("status").toString();
            } catch( Exception e) {
                AppLogger.wtf("PaymentDriverBeyond.getPrintableText: error JSON does not contain any information on the transaction status or " + e.getClass().toString() + " " + e.getMessage());
                StringBuilder errorDescription = new StringBuilder("ERROR ");
                return errorDescription.append(Conversions.appendExceptionInfo(e, errorDescription) != null ? ExceptionLogger.appendMessage(e, new StringBuilder(" ")) : formattedText).toString();
            }

                if(status.equals("success")) {
                    try {
                        formattedText +="<hr>";
                        formattedText += "<center><bold>" + DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_result_success) + "</bold><br></center>";
                        formattedText += "<center>" + DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_transactionFooter_success) + "<br></center>";
                        formattedText += "<br>";
                        // The stored timestamp is parsed with Utility.isoDateTime, the same
                        // pattern writeJsonReceipt used, and printed with the dotDateTimeSeconds
                        // pattern.
                        formattedText += "<justify>" + DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_date) + "<|>" + Utility.formatDateTimeOrNull(Utility.parseDateTime(AppUtils.getStringOrDefault(jsonblob, "timestamp", ""), Utility.isoDateTime, false), Utility.dotDateTimeSeconds, false) + "</justify><br>";
                        formattedText += "<justify>" + DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_receipt) + "<|>" + AppUtils.getStringOrDefault(jsonblob,"beyondReceiptNumber", "") + "</justify><br>";
                        formattedText += "<justify>" + DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_payment_terminalID) + "<|>" + AppUtils.getStringOrDefault(jsonblob, "terminalID", "") + "</justify><br>";
                        formattedText += "<justify>" + DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_paymentMethodDriver_emvAid) + "<|>" + AppUtils.getStringOrDefault(jsonblob, "emvAid", "")  + "</justify><br>";
                        formattedText += "<justify>" + DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_payment_entryMode) + "<|>" + AppUtils.getStringOrDefault(jsonblob, "cardDataEntryMode", "")  + "</justify><br>";
                        // Prints the PAN as writeJsonReceipt stored it, already masked and
                        // normally cut to the last four characters.
                        formattedText += "<justify>" + DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_payment_personalAccountNumber) + "<|>" + AppUtils.getStringOrDefault(jsonblob, "PAN", "")  + "</justify><br>";
                        formattedText += "<justify>" + DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_payment_authorization) + "<|>" + AppUtils.getStringOrDefault(jsonblob, "cardHolderAuthentication", "")  + "</justify><br>";
                        formattedText += "<justify>" + DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_payment_authorizationType) + "<|>" + AppUtils.getStringOrDefault(jsonblob, "authorisationType", "")  + "</justify><br>";
                        formattedText += "<justify>" + DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_payment_cardType) + "<|>" + AppUtils.getStringOrDefault(jsonblob, "cardCircuit", "")  + "</justify><br>";
                        formattedText += "<justify>" + DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_currency) + "<|>" + AppUtils.getStringOrDefault(jsonblob, "currency", "")  + "</justify><br>";
                        // Prints the amount string formatted by writeJsonReceipt; it is not
                        // recomputed from minor units.
                        formattedText += "<justify>" + DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_amount) + "<|>" + AppUtils.getStringOrDefault(jsonblob, "amount", "")  + "</justify><br>";
                        formattedText += "<justify>" + DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_paymentMethodDriver_authorizationCode) + "<|>" + AppUtils.getStringOrDefault(jsonblob, "returnCode", "") + "</justify><br>";
                        formattedText += "<justify>" + DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_payment_transactionType) + "<|>" + AppUtils.getStringOrDefault(jsonblob, "transactionType", "") + "</justify><br>";
                    } catch(Exception e)
                    {
                        AppLogger.wtf("PaymentDriverBeyond.getPrintableText: error while generating the printable text " + e.getClass() + " " + e.getMessage());
                        StringBuilder errorText = new StringBuilder();
                        errorText.append(formattedText);
                        String errorMessage = "";
                        if (Conversions.appendExceptionInfo(e, errorText) != null)
                        {
                            errorMessage = ExceptionLogger.appendMessage(e, new StringBuilder(" "));
                        }
                        formattedText = eu.elnerex.mapi.opi.ch.a_2.i(errorText, errorMessage, "<br>");
                    }

                } else if(status.equals("error")) {
                    try {
                        // An error record prints only the header and the generic error footer, and
                        // no transaction fields are listed.
                        formattedText +="<hr>";
                        formattedText += "<center><bold>" + DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_result_success) + "</bold><br></center>";
                        formattedText += "<center>" + DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_transactionFooter_error_generic) + "<br></center>";
                        formattedText += "<br>";

                    } catch (Exception e)
                    {
                        AppLogger.wtf("PaymentDriverBeyond.getPrintabeText: error could not generate the error transaction receipt." + e.getClass() + " " + e.getMessage());
                        StringBuilder errorText = new StringBuilder();
                        errorText.append(formattedText);
                        String errorMessage = "";
                        if (Conversions.appendExceptionInfo(e, errorText) != null)
                        {
                            errorMessage = ExceptionLogger.appendMessage(e, new StringBuilder(" "));
                        }
                        formattedText = eu.elnerex.mapi.opi.ch.a_2.i(errorText, errorMessage, "<br>");
                    }
                }

            return aavax.xml.stream.a_2.h(formattedText, "<hr>");
    }

    /**
     * Maps stored JSON to TerminalInfo. The receipt id is always empty for this driver, and a
     * missing traceNumber becomes -1. Invalid JSON or a non-numeric trace number is logged, and
     * the method then returns null.
     */
    @Override
    public final
    TerminalInfo getTransactionData(String paymentTransactionData)
    {
        try {
            JSONObject jobj = new JSONObject(paymentTransactionData);
            String terminalId = AppUtils.getStringOrDefault(jobj, "terminalID", "");
            String rSystemReceiptId = "";
            // Reads the ISO timestamp that writeJsonReceipt wrote.
            DateTime executionDate = Utility.parseDateTimeIso(AppUtils.getStringOrDefault(jobj, "timestamp", ""));
            String primaryAccountNumber = AppUtils.getStringOrDefault(jobj, "PAN", "");
            long traceNumber = Long.parseLong(AppUtils.getStringOrDefault(jobj, "traceNumber", "-1"));
            return new TerminalInfo(terminalId, executionDate, traceNumber, primaryAccountNumber, rSystemReceiptId);
        } catch (Exception e) {
            AppLogger.wtfException("PaymentDriverBeyond.getTransactionData: Could not parse transactionDataJSON.", e);
        }
        return null;
    }

    /**
     * Maps the app's error result to a failure message made of actionCode, errorCode and a
     * localised text. For example, errorCode "wrongPin" with actionCode "55" gives "55 wrongPin: "
     * followed by the invalid-PIN text. Every path reports code -1 with null data.
     */
    public final
    void handleErrorResult(Intent data) {
        try {
            // get JSON object with response data
            JSONObject jsonblob = AppUtils.parseJsonObjectOptional(data.getStringExtra("result"), true);
            // get error code
            String errorCode = AppUtils.getStringOrDefault(jsonblob, "errorCode", "");
            // Missing keys become empty strings, so a result that cannot be parsed still reaches
            // the default branch, with empty code parts in front of the internal-error text.
            String actionCode = AppUtils.getStringOrDefault(jsonblob, "actionCode", "");
            // generate corresponding error message
            switch(errorCode)
            {
                case "wrongPin":
                    triggerResultListener(-1, actionCode + " " +errorCode + ": "+ DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_invalidPin),null );
                    return;

                // Both spellings are accepted and share the aborted text.
                case "canceled":
                case "cancelled":
                    triggerResultListener(-1, actionCode +" "+ errorCode +": "+ DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_result_aborted), null);
                    return;
                case "authError":
                    triggerResultListener(-1, actionCode +" "+ errorCode +": "+ DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_authorization_declined),  null);
                    return;
                // Card timeouts and general timeouts share the same timeout text.
                case "cardTimeout":
                case "timeout":
                    triggerResultListener(-1, actionCode +" "+ errorCode +": "+ DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_timeout), null );
                    return;

                case "serverError":
                    triggerResultListener(-1, actionCode +" "+ errorCode +": "+ DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_result_rejected), null);
                    return;

                // handle any other error, action code 538 means the transaction was declined
                case "unknown":
                default:
                    // The refund flags set by startRefundTransaction refine a 538 decline: a
                    // referenced refund, an unreferenced refund and any other transaction each get
                    // their own text.
                    if (actionCode.equals("538"))
                    {
                        if (hasReferencedRefund)
                            triggerResultListener(-1, actionCode +" "+ errorCode +": "+ DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_paymentMethodDriver_beyond_referenced_refund_impossible), null );
                        else if (hasUnreferencedRefund)
                            triggerResultListener(-1, actionCode +" "+ errorCode +": "+ DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_paymentMethodDriver_beyond_unreferenced_refund_impossible), null );
                        else
                            triggerResultListener(-1, actionCode +" "+ errorCode +": "+ DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_transaction_impossible), null );
                        return;
                    }
                    // Codes without their own case use a space instead of a colon before the
                    // internal-error text.
                    triggerResultListener(-1, actionCode +" "+errorCode+" "+ DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_internalError), null );
                    return;
            }
        } catch(Exception ex) {
            // Exception class and message are appended directly to the internal-error text, with
            // no separator before the class name.
            triggerResultListener(-1, DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_internalError) + ex.getClass() + " " + ex.getMessage(),null);
            return;
        }
    }

}
