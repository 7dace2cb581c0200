/*
 * Drives SposPaymentDriver's transaction state machine from activity results by calling back into
 * the driver: payment recovery, ticket reprint, a refund retry, or switchDisconnectAndFinish. Kind
 * 0 handles transaction results. It shares mutable driver state (resultCode as a retry counter,
 * awaitingResult, mode, stage, lastIntentData, transactionId, transaction) with the driver's own
 * flows. Any other kind handles the switch-connect result that comes before end of day. On success
 * it points the activity's result listener at driver.resultListener and starts reconciliation, so
 * that result comes back through another listener.
 */
package payment.driver;

import android.app.Activity;
import android.content.Intent;

import app.helper.DbUtility;
import app.log.AppLogger;
import app.model.tse.ActivityResultListener;
import app.notification.ThemedActivity;
import app.daldafen.TerminalEndOfDayCallback;
import app.files2.Message2;
import com.pepperm.cashbox.demo.R;

import org.json.JSONObject;

/**
 * Activity result listener of the PaymentDriverSPOS.
 * Kind 0 handles transaction results, any other kind the switch connect before the end of day.
 */
public final class SposResultListener implements ActivityResultListener {

    /**
     * Fixed at construction: 0 selects transaction handling, and any other value selects the
     * switch-connect step.
     */
    public final int kind;
    public final SposPaymentDriver driver;

    public SposResultListener(SposPaymentDriver driver, int protocolKind) {
        this.kind = protocolKind;
        this.driver = driver;
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch(this.kind){
            case(0):{
                try {
                    // The counter rises on every callback, before any branching and even if
                    // handling later throws. Recovery and reprint loops therefore count toward the
                    // limit of 15 checked below.
                    driver.resultCode++;
                    // 0 is Activity.RESULT_CANCELED. The intent may be null in this case, so the
                    // ERROR extra is read only from a non-null intent.
                    if (resultCode == 0) {
                        String error;
                        if (intent != null) {
                            error = intent.getStringExtra("ERROR");
                        } else {
                            error = null;
                        }
                        // A switch that is not connected takes priority over both the mode check
                        // and recovery.
                        if (error != null && error.equals("S_SWITCH_NOT_CONNECTED")) {
                            AppLogger.warn("PaymentDriverSPOS.activityTransactionResultListener: switch not connected, resultCode=: "
                                    + resultCode);
                            driver.switchDisconnectAndFinish(-1, DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_pinonglas_switch_not_connected), null);
                        } else if (driver.mode == 4) {
                            driver.switchDisconnectAndFinish(-1, DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_internalError), null);
                        } else {
                            AppLogger.warn("PaymentDriverSPOS.activityTransactionResultListener: No intentData. Start Payment Recovery.");
                            driver.paymentRecovery(driver.activity);
                        }
                    } else if (resultCode == -1) {
                        String transactionResult = intent.getStringExtra("de.spayment.akzeptanz.TransactionResult");
                        if (transactionResult == null) {
                            AppLogger.wtf("PaymentDriverSPOS.activityResultListener: generally failed with unknown reason, result is null.");
                            driver.switchDisconnectAndFinish(-1, DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_internalError), null);
                        } else if (!transactionResult.equals("ACCEPTED") && (!driver.awaitingResult || driver.resultCode <= 15)) {
                            String errorMessage = intent.getStringExtra("de.spayment.akzeptanz.ErrorMessage");
                            String resultState = intent.getStringExtra("de.spayment.akzeptanz.ResultState");
                            // This can only be true while awaitingResult is false, because the
                            // condition above lets such results through only then.
                            if (driver.resultCode > 15) {
                                AppLogger.warn("PaymentDriverSPOS.activityTransactionResultListener: transaction state unknown, max retries have been used > stop execution to prevent a loop.");
                                driver.switchDisconnectAndFinish(-1, DbUtility.resolveResourceString(DbUtility.resources,
                                        R.string.txt_paymentMethodDriver_spos_transaction_state_unknown)
                                        .replace("$1", driver.transactionId), null);
                            } else {
                                // While a flow is already running, stage 5 resumes recovery and
                                // stage 6 reprints the ticket. Other stages fall through to the
                                // checks below.
                                if (errorMessage != null && errorMessage.equals("FLOW_ALREADY_HAPPENING")) {
                                    int requestedType = driver.stage;
                                    if (requestedType == 5 || requestedType == 6) {
                                        if (requestedType == 5) {
                                            driver.paymentRecovery(driver.activity);
                                            return;
                                        }
                                        // putExtras merges this intent's extras into
                                        // lastIntentData, so the reprint step sees the latest
                                        // values alongside earlier ones.
                                        driver.lastIntentData.putExtras(intent);
                                        driver.ticketReprint(driver.activity);
                                        return;
                                    }
                                }
                                if (errorMessage != null && (errorMessage.equals("TERMINAL_CONNECTION_LOST")
                                        || errorMessage.equals("RESPONSE_TIMEOUT")
                                        || errorMessage.equals("REPEAT_LAST_PAYMENT_FAILED"))) {
                                    // Each of these three messages starts recovery. The loop is
                                    // bounded only by the counter check above.
                                    AppLogger.warn("PaymentDriverSPOS.activityTransactionResultListener: transaction failed with message "
                                            + errorMessage + " > start recovery. Current retry nr. " + driver.resultCode);
                                    driver.paymentRecovery(driver.activity);
                                } else if (resultState != null && (resultState.equals("PrintLastTicket")
                                        || resultState.equals("PRINT_LAST_TICKET"))) {
                                    AppLogger.warn("PaymentDriverSPOS.activityTransactionResultListener: transaction failed with message "
                                            + errorMessage + " > start recovery. Current retry nr. " + driver.resultCode);
                                    // Extras are kept before the reprint for the same reason as in
                                    // the stage-6 case.
                                    driver.lastIntentData.putExtras(intent);
                                    driver.ticketReprint(driver.activity);
                                } else if (resultState != null && resultState.equals("TimedOut")) {
                                    // A timed-out state ends with the connection-error text and no
                                    // further retry.
                                    driver.switchDisconnectAndFinish(-1, DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_connection_error), null);
                                } else if (driver.cancelWithReversalFallback && driver.mode == 3) {
                                    // A failed reversal is retried once as a refund. Setting mode
                                    // to 2 keeps a second failure from coming back into this
                                    // branch.
                                    AppLogger.warn("PaymentDriverSPOS.activityTransactionResultListener: reversal transaction failed, try refund transaction instead.");
                                    driver.mode = 2;
                                    driver.stage = 2;
                                    driver.startTransaction(driver.activity, driver.transaction, 2);
                                } else {
                                    AppLogger.warn("PaymentDriverSPOS.activityTransactionResultListener: unspecified transaction error with error message: "
                                            + SposPaymentDriver.getStatusMessage(errorMessage) + " and state: " + resultState + " "
                                            + SposPaymentDriver.getErrorCodeFromReceipt(intent.getStringExtra("de.spayment.akzeptanz.MerchantReceipt")));
                                    // The error code is taken from the merchant receipt. Code
                                    // "505" gives the plain aborted text, and any other code adds
                                    // the status message, state and error number.
                                    if (SposPaymentDriver.getErrorCodeFromReceipt(intent.getStringExtra("de.spayment.akzeptanz.MerchantReceipt"))
                                            .equals("505")) {
                                        driver.switchDisconnectAndFinish(-1, DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_result_aborted), null);
                                    } else {
                                        driver.switchDisconnectAndFinish(-1, DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_result_aborted) + "\n "
                                                + SposPaymentDriver.getStatusMessage(errorMessage) + "\n " + resultState + "\n"
                                                + DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_error) + " "
                                                + DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_number) + " "
                                                + SposPaymentDriver.getErrorCodeFromReceipt(intent.getStringExtra("de.spayment.akzeptanz.MerchantReceipt")),
                                                null);
                                    }
                                }
                            }
                        } else {
                            AppLogger.warn("PaymentDriverSPOS.activityTransactionResultListener: transaction accepted!");
                            // From now on, non-ACCEPTED results past 15 retries are routed to this
                            // branch too.
                            driver.awaitingResult = true;
                            int transactionType = driver.mode;
                            // Used as the fallback when the terminal ID is missing.
                            String empty = "";
                            // End-of-day (mode 4) finishes with end-of-day JSON no matter whether
                            // a receipt is present.
                            if (transactionType == 4) {
                                driver.switchDisconnectAndFinish(1, "", driver.getEndOfDaySuccessJSON(intent));
                            } else if (intent.getStringExtra("de.spayment.akzeptanz.CustomerReceipt") != null
                                    && !intent.getStringExtra("de.spayment.akzeptanz.CustomerReceipt").equals("")
                                    || driver.resultCode > 15) {
                                // In mode 5 the recovered transaction counts as a different one
                                // when both TransactionData extras are null, or when either one
                                // that is present does not contain transactionId. For example,
                                // with transactionId "abc" and new data "…xyz…", recovery is
                                // reported as lost.
                                if (driver.mode == 5 && (driver.lastIntentData.getStringExtra("de.spayment.akzeptanz.TransactionData") == null
                                        && intent.getStringExtra("de.spayment.akzeptanz.TransactionData") == null
                                        || driver.lastIntentData.getStringExtra("de.spayment.akzeptanz.TransactionData") != null
                                        && !driver.lastIntentData.getStringExtra("de.spayment.akzeptanz.TransactionData")
                                        .contains(driver.transactionId)
                                        || intent.getStringExtra("de.spayment.akzeptanz.TransactionData") != null
                                        && !intent.getStringExtra("de.spayment.akzeptanz.TransactionData")
                                        .contains(driver.transactionId))) {
                                    AppLogger.warn("PaymentDriverSPOS.activityTransactionResultListener: Recovery was successfull but the recovered transaction is another transaction > recovery no longer possible.");
                                    try {
                                        // Stored transaction data that is not valid JSON throws
                                        // here, and the catch then reports "<unknown>" for both
                                        // IDs.
                                        JSONObject object = new JSONObject(driver.transaction.getPaymentTransactionData());
                                        // The transaction is marked as no longer recoverable
                                        // before the loss is reported.
                                        object.put("isRecoveryPossible", false);
                                        driver.transaction.setPaymentTransactionData(object.toString());
                                        String terminalId;
                                        if (driver.lastIntentData.getStringExtra("de.spayment.akzeptanz.TerminalID") == null) {
                                            terminalId = "";
                                        } else {
                                            terminalId = driver.lastIntentData.getStringExtra("de.spayment.akzeptanz.TerminalID");
                                        }
                                        // In the message, $1 becomes the transaction ID and $2 the
                                        // terminal ID, or "" when none was given.
                                        driver.switchDisconnectAndFinish(-1, DbUtility.resolveResourceString(DbUtility.resources,
                                                R.string.txt_paymentMethodDriver_spos_transaction_state_lost)
                                                .replace("$1", driver.transactionId).replace("$2", terminalId != null ? terminalId : empty), null);
                                    } catch (Exception e) {
                                        AppLogger.logException("PaymentDriverSPOS.activityTransactionResultListener: Caught an error during payment recovery, can't show TID and TerminalID to user!",
                                                e);
                                        driver.switchDisconnectAndFinish(-1, DbUtility.resolveResourceString(DbUtility.resources,
                                                R.string.txt_paymentMethodDriver_spos_transaction_state_lost)
                                                .replace("$1", "<unknown>").replace("$2", "<unknown>"), null);
                                    }
                                } else {
                                    // Success needs either a non-empty customer receipt or a
                                    // counter past 15, so the result may be reported without a
                                    // receipt.
                                    driver.switchDisconnectAndFinish(1, DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_payment_result_success), driver.writeJsonReceipt(intent));
                                }
                            } else {
                                // With no receipt yet, the extras are kept and a reprint is
                                // requested. Its result comes back here with the counter one
                                // higher.
                                driver.lastIntentData.putExtras(intent);
                                driver.ticketReprint(driver.activity);
                            }
                        }
                    }
                } catch (Exception e) {
                    // The result is finished before the exception is logged, so the driver is
                    // always released even if the branch fails partway.
                    driver.switchDisconnectAndFinish(-1, DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_internalError), null);
                    AppLogger.logException("PaymentDriverSPOS.activityResultListener: generally failed with: ", e);
                }
                return;
            }
            default:{
                // The intent is logged whole, and null is printed as "null", because this branch
                // never dereferences it before the RESULT_OK check.
                AppLogger.warn("PaymentDriverSPOS.executeEndOfDay SwitchConnect:" + resultCode + ":::" + intent);
                if (resultCode == -1) {
                    Activity activity = driver.activity;
                    try {
                        // The reconciliation request starts the terminal end-of-day once the
                        // switch is connected.
                        Intent reconciliation = new Intent("de.spayment.akzeptanz.RECONCILIATION");
                        // The listener is swapped to resultListener before the activity
                        // starts, so the reconciliation result is not handled by this listener.
                        reconciliation.putExtra("APP_ID", "SPOS_APP_ID_PLACEHOLDER");
                        ((ThemedActivity) activity).setActivityResultListener(driver.resultListener);
                        ((ThemedActivity) activity).startActivityForResult(reconciliation, 0);
                    } catch (Exception e) {
                        // If the launch fails, endOfDayListener receives a default message and an
                        // error result carrying the exception text.
                        AppLogger.logException("PaymentDriverSPOS.startEndOfDay caught error", e);
                        ((TerminalEndOfDayCallback) driver.endOfDayListener)
                                .handleResult(Message2.createDefault(),
                                driver.getEndOfDayErrorJSON(DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_internalError) + " "
                                + e.getClass() + " " + e.getMessage()));
                    }
                } else {
                    // Any non-OK connect result is handed to the driver with the raw ERROR extra,
                    // which may be null.
                    driver.finishWithErrorCode(intent.getStringExtra("ERROR"));
                }
                return;
            }
        }
    }

}
