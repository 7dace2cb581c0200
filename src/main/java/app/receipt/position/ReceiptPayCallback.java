/*
 * Bundles three callbacks used in receipt payment and position cancellation, and casts its four
 * Object fields differently for each. onConfirm reads them as activity, user, position and
 * dispatcher, and on a yes opens the cancel dialog with a new variant 2 instance. deliverResult
 * reads them as payment method id, PaymentState, PaymentMethod and BookingCallback. It turns a
 * payment driver result into either a paid, printed and logged receipt or a restored, aborted
 * payment. onUserConfirmation cancels a position with the typed reason or refreshes the receipt
 * display.
 */
package app.receipt.position;

import android.content.Context;

import com.brideto.cashbox.model.devices.customerdisplay.CustomerDisplayManagerHolder;
import com.brideto.cashbox.model.devices.printer.PrintManager2;
import com.brideto.cashbox.view.general.ReceiptDisplay;
import com.brideto.cashbox.view.main.MainActivity;

import com.pepperm.cashbox.demo.R;

import text.util.StringUtils;

import app.model.tse.BaseActivity;

import app.async.ReceiptStatus;

import app.files2.Message2;
import app.files2.Utility;

import app.pelsavio.CallbackDispatcher;

import app.cashbox.data.Printer2;
import app.cashbox.data.ProtocolEntry;

import app.database.DBManager;

import app.cashbox.dialog.ReceiptCommand;

import eu.elnerex.mapi.opi.ch.OpiChHelpers;

import app.group.User;

import app.helper.DbUtility;

import app.log.AppLogger;

import app.notification.ThemedActivity;

import payment.driver.ExecutionResult;
import payment.driver.ResultCallback;
import payment.driver.PaymentProvider;

import app.pos.proxy.LegacyClipData;

import app.receipt.Receipt;
import app.receipt.ReceiptPosition;

import app.receipts.DigitalReceiptDriverManager;
import app.receipts.DigitalReceiptService;

import app.settings3.EntityType;
import app.settings3.PaymentMethod;
import app.settings3.PendingTask;
import app.settings3.SettingKey;

import logging.ExceptionLogger;

import app.ui.helpers.AppUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;

import org.json.JSONObject;

public final class ReceiptPayCallback implements ConfirmCallback, ConfirmationListener, ResultCallback {
    /**
     * Holds a BaseActivity for the cancel callbacks, or the payment method id string for
     * deliverResult.
     */
    public final Object first;
    // selects the body of onUserConfirmation
    public final int variant;
    /**
     * Holds the ReceiptPosition for the cancel callbacks, or the PaymentMethod for deliverResult.
     */
    public final PendingTask entity;
    /**
     * Holds the CallbackDispatcher for the cancel callbacks, or the BookingCallback for
     * deliverResult.
     */
    public final Object listener;
    /**
     * Holds the User for the cancel callbacks, or the PaymentState for deliverResult.
     */
    public final Object second;

    public ReceiptPayCallback(Object first, Object second, PendingTask entity, Object listener, int variant) {
        this.variant = variant;
        this.first = first;
        this.second = second;
        this.entity = entity;
        this.listener = listener;
    }

    @Override
    public void onConfirm(boolean confirmed) {
        BaseActivity activity = (BaseActivity) this.first;
        User user = (User) this.second;
        ReceiptPosition receiptPosition = (ReceiptPosition) this.entity;
        CallbackDispatcher callback = (CallbackDispatcher) this.listener;
        // A negative answer does nothing.
        if (confirmed) {
            // Variant 2 falls to the default branch of onUserConfirmation, so the reason entered
            // in that dialog cancels the position.
            ReceiptPositionProcedures.showCancelDialog(activity, new ReceiptPayCallback(activity, user, receiptPosition, callback, 2));
        }
    }

    /**
     * Handles three outcomes: a null result, resultCode 1, which is treated as a completed
     * transaction, and any other code, which is treated as a failed one. Each normal return calls
     * onBookingFinished exactly once.
     */
    @Override
    public void deliverResult(ExecutionResult executionResult) {
        String paymentMethodId = (String) this.first;
        PaymentState state = (PaymentState) this.second;
        PaymentMethod method = (PaymentMethod) this.entity;
        BookingCallback callback = (BookingCallback) this.listener;
        if (executionResult == null) {
            AppLogger.wtfTagged("Speedy", "Procedure_ReceiptPay.doBooking (" + paymentMethodId + "): could not complete transaction. Payment result is NULL!");
            // Amounts are restored only while the receipt is not yet paid, so a receipt already in
            // PAYED_READONLY keeps its booked values.
            if (state.receipt.status != ReceiptStatus.PAYED_READONLY) {
                ReceiptPositionProcedures.restorePaymentAmounts(state);
            }
            long receiptId = state.receipt.receiptId;
            StringBuilder title = new StringBuilder();
            ExceptionLogger.appendResource(DbUtility.resources, R.string.lbl_receipt, title, " ");
            // The title is the receipt label plus the receipt number. $1 becomes id and type
            // joined by a slash; for example, method id 7 of type CARD gives 7/CARD.
            ProtocolEntry.log(receiptId, title.append(state.receipt.getReceiptNumber()).toString(), DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_receiptPaymentAborted).replace("$1", StringUtils.builderOf(paymentMethodId, "/").append(method.getType().name()).toString()).replace("$2", "Payment result is NULL!"), EntityType.RECEIPT);
            // The user sees the generic internal error text followed by the reason.
            AppUtils.showToastShort(DbUtility.requireContext(), DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_internalError) + "\nPayment result is NULL!");
            callback.onBookingFinished(false);
            return;
        }
        // The driver's JSON is logged here and later stored on the receipt as text, or as an empty
        // string when the driver sent none.
        if (executionResult.resultCode == 1) {
            StringBuilder logLine = OpiChHelpers.concatThreeStrings("Procedure_ReceiptPay.doBooking (", paymentMethodId, "): transaction completed. Result: ").append(executionResult.resultCode).append(", ").append(executionResult.getResultMessage()).append(". Data: ");
            JSONObject jSONObject = executionResult.resultData;
            AppLogger.infoTagged("Speedy", logLine.append(jSONObject == null ? "" : jSONObject.toString()).toString());
            long receiptId = state.receipt.receiptId;
            StringBuilder title = new StringBuilder();
            ExceptionLogger.appendResource(DbUtility.resources, R.string.lbl_receipt, title, " ");
            ProtocolEntry.log(receiptId, title.append(state.receipt.getReceiptNumber()).toString(), DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_receiptPaymentSucceeded).replace("$1", StringUtils.builderOf(paymentMethodId, "/").append(method.getType().name()).toString()).replace("$2", executionResult.resultCode + ", " + executionResult.getResultMessage()), EntityType.RECEIPT);
            String transactionData = executionResult.resultData != null ? executionResult.resultData.toString() : "";
            AppLogger.infoTagged("Speedy", "Procedure_ReceiptPay.doBookingFinalize: finalize booking...");
            // succeeded stays false unless the change to PAYED_READONLY works. copied records that
            // a paid copy replaced the receipt, and copyFailed skips every booking step.
            boolean succeeded = false;
            boolean copied = false;
            boolean copyFailed = false;
            // A receipt whose number is outside the range is paid through copyAndPay, and the copy
            // replaces state.receipt for every later step. On failure, the original is put back.
            if (!state.receipt.isNumberInRange()) {
                Receipt original = state.receipt;
                try {
                    state.receipt = original.copyAndPay("req_ui");
                    copied = true;
                } catch (Exception e) {
                    state.receipt = original;
                    // Only the exception text is shown. No protocol entry is written, and
                    // onBookingFinished later gets false.
                    AppUtils.showToastShort(DbUtility.requireContext(), e.getMessage());
                    copyFailed = true;
                }
            }
            if (!copyFailed) {
                // With the setting on, each position goes to movePositionAmount with its full
                // quantity. A position is cancelled when that call returns non-null.
                if (SettingKey.ENABLE_RECEIPT_OPTIMIZATION_AFTER_PAYMENT.isEnabled()) {
                    AppLogger.warn("Procedure_ReceiptPay.doBookingFinalize: perform receipt optimization.");
                    Receipt receipt = state.receipt;
                    Context context = DbUtility.requireContext();
                    for (ReceiptPosition position : (ArrayList<ReceiptPosition>) receipt.getPositions()) {
                        if (ReceiptPositionProcedures.movePositionAmount(context, User.currentUser(), position, receipt, position.quantity, false, false) != null) {
                            position.cancel();
                        }
                    }
                }
                // Method and transaction data are set before setStatus, so they are in place when
                // the receipt is marked PAYED_READONLY.
                state.receipt.setPaymentMethod(paymentMethodId);
                state.receipt.setPaymentTransactionData(transactionData);
                Message2 statusResult = state.receipt.setStatus(ReceiptStatus.PAYED_READONLY);
                if (!statusResult.isError()) {
                    // A warning does not stop the booking; its text is shown and the receipt still
                    // counts as paid.
                    if (statusResult.isWarning()) {
                        AppUtils.showToastShort(DbUtility.requireContext(), statusResult.text);
                    }
                    String storedTransactionData = state.receipt.getPaymentTransactionData();
                    boolean autoClose = true;
                    try {
                        // The provider parsed from the stored transaction data chooses the toast.
                        // Ordinals 10 to 12 get a short toast, and every other provider gets the
                        // toast with duration 900. If parsing throws, the exception is logged and
                        // the 900 toast is kept.
                        switch (PaymentProvider.fromTransactionData(storedTransactionData).ordinal()) {
                            case 10:
                            case 11:
                            case 12:
                                autoClose = false;
                                break;
                            default:
                                break;
                        }
                    } catch (Exception e) {
                        AppLogger.wtfException("Procedure_ReceiptPay.autoCloseSuccessToast: Failed with:", e);
                    }
                    if (!autoClose) {
                        AppUtils.showToastShort(DbUtility.requireContext(), DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_receiptPayed).replace("$1", state.receipt.getReceiptNumber()) + " (" + state.receipt.getPaymentMethod(true) + ")");
                    } else {
                        AppUtils.showToast(DbUtility.requireContext(), DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_receiptPayed).replace("$1", state.receipt.getReceiptNumber()) + " (" + state.receipt.getPaymentMethod(true) + ")", 900);
                    }
                    // The paid entry is logged for state.receipt, which is the new receipt when a
                    // copy was made.
                    long payedReceiptId = state.receipt.receiptId;
                    StringBuilder payedTitle = new StringBuilder();
                    ExceptionLogger.appendResource(DbUtility.resources, R.string.lbl_receipt, payedTitle, " ");
                    String payedTitleText = payedTitle.append(state.receipt.getReceiptNumber()).toString();
                    String payedInfo = DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_receiptPayedInfo).replace("$1", state.receipt.getPaymentMethod(true));
                    double amountSumGross = state.receipt.getAmountSumGross();
                    DecimalFormat format = Utility.twoDecimalFormat;
                    // $2 to $4 take the gross sum, the amount given and the change, each rounded
                    // to two decimals with twoDecimalFormat.
                    ProtocolEntry.log(payedReceiptId, payedTitleText, payedInfo.replace("$2", Utility.formatRounded(amountSumGross, 2, format)).replace("$3", Utility.formatRounded(state.receipt.getAmountGiven(), 2, format)).replace("$4", Utility.formatRounded(state.receipt.amountChange, 2, format)), EntityType.RECEIPT);
                    // Caches are cleared here and again at the end, after printing and the digital
                    // push.
                    DBManager.cleanupCaches();
                    CustomerDisplayManagerHolder.manager.showReceiptTotal(state.receipt);
                    // All print steps share one try block. A failure in the drawer, voucher,
                    // invoice or voucher command skips the steps after it and shows a print error
                    // toast, while the booking still counts as done.
                    try {
                        Printer2 printer = PrintManager2.findDefaultPrinter(state.receipt.getPaymentMethod(false));
                        // When the payment method has no default printer, the printer status is
                        // reported as fine.
                        if (printer != null) {
                            printer.getPrinterDriver().kickoutDrawer(printer);
                            // The drawer is kicked out first, then the driver's device status
                            // decides what onPrinterStatus receives.
                            callback.onPrinterStatus(!printer.getPrinterDriver().getDeviceStatus().isError());
                        } else {
                            callback.onPrinterStatus(true);
                        }
                        if (SettingKey.ENABLE_VOUCHER_PRINT.isEnabled()) {
                            PrintManager2.printVouchers("req_ui", state.receipt, true);
                            if (PrintManager2.lastStatus.isError()) {
                                AppUtils.showToastShort(DbUtility.requireContext(), PrintManager2.lastStatus.text);
                            }
                        }
                        // Commands 18 and 25 run only when getAvailability returns 0, and each
                        // gets sendDigitally as its argument.
                        if (state.printInvoice) {
                            ReceiptCommand invoiceCommand = new ReceiptCommand(18);
                            invoiceCommand.attach((ThemedActivity) BaseActivity.findActivity(DbUtility.requireContext()), null);
                            invoiceCommand.setReceipt(state.receipt);
                            if (invoiceCommand.getAvailability() == 0) {
                                invoiceCommand.executeWithArg(state.sendDigitally);
                            }
                        }
                        if (state.printVoucher) {
                            ReceiptCommand voucherCommand = new ReceiptCommand(25);
                            voucherCommand.attach((ThemedActivity) BaseActivity.findActivity(DbUtility.requireContext()), null);
                            voucherCommand.setReceipt(state.receipt);
                            if (voucherCommand.getAvailability() == 0) {
                                voucherCommand.executeWithArg(state.sendDigitally);
                            }
                        }
                    } catch (Exception e) {
                        AppLogger.warnException("Procedure_ReceiptPay.doBookingFinalize: receipt or invoice print caught error ", e);
                        AppUtils.showToastShort(DbUtility.requireContext(), DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_receiptPrintFailed) + "\n " + String.valueOf(e.getClass()) + " " + e.getMessage());
                    }
                    // finish is called only on a receipt created by copyAndPay.
                    if (copied) {
                        state.receipt.finish();
                    }
                    // The push outcome is logged by DigitalReceiptPushCallback and is not checked
                    // here.
                    if (DigitalReceiptDriverManager.isDriverAvailable()) {
                        Receipt pushed = state.receipt;
                        long pushedId = pushed.receiptId;
                        DigitalReceiptService.instance.pushReceipt(pushed, state.sendDigitally, new DigitalReceiptPushCallback(pushed, pushedId));
                    }
                    DBManager.cleanupCaches();
                    succeeded = true;
                } else {
                    // A status change error leaves succeeded false, so onBookingFinished reports
                    // failure.
                    AppUtils.showToastShort(DbUtility.requireContext(), statusResult.text);
                    long failedReceiptId = state.receipt.receiptId;
                    StringBuilder failedTitle = new StringBuilder();
                    ExceptionLogger.appendResource(DbUtility.resources, R.string.lbl_receipt, failedTitle, " ");
                    ProtocolEntry.log(failedReceiptId, failedTitle.append(state.receipt.getReceiptNumber()).toString(), "Failed to set status. " + statusResult.text, EntityType.RECEIPT);
                }
            }
            // Runs after success and failure alike. A user id from the payment state is written
            // onto the receipt only when the receipt has none (-1).
            if (state.userId != -1L && state.receipt.changedUserId == -1L) {
                AppLogger.warn("Procedure_ReceiptPay.doBooking no user logged in > read user from payment state. UserID from state is: " + state.userId);
                state.receipt.setChangedUserId(state.userId);
            }
            callback.onBookingFinished(succeeded);
            return;
        }
        // Any code other than 1 lands here. Unless the receipt is already paid, amounts are
        // restored and the driver's data is stored. Then the abort is logged and the driver's
        // message is shown.
        AppLogger.errorTagged("Speedy", OpiChHelpers.concatThreeStrings("Procedure_ReceiptPay.doBooking (", paymentMethodId, "): could not complete transaction. Result: ").append(executionResult.resultCode).append(", ").append(executionResult.getResultMessage()).toString());
        if (state.receipt.status != ReceiptStatus.PAYED_READONLY) {
            ReceiptPositionProcedures.restorePaymentAmounts(state);
            Receipt receipt = state.receipt;
            String transactionData;
            if (executionResult.resultData != null) {
                // Data from the failed attempt replaces the receipt's stored transaction data, and
                // is empty when the driver sent none.
                transactionData = executionResult.resultData.toString();
            } else {
                transactionData = "";
            }
            receipt.setPaymentTransactionData(transactionData);
        }
        long receiptId = state.receipt.receiptId;
        StringBuilder title = new StringBuilder();
        ExceptionLogger.appendResource(DbUtility.resources, R.string.lbl_receipt, title, " ");
        ProtocolEntry.log(receiptId, title.append(state.receipt.getReceiptNumber()).toString(), DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_receiptPaymentAborted).replace("$1", StringUtils.builderOf(paymentMethodId, "/").append(method.getType().name()).toString()).replace("$2", executionResult.resultCode + ", " + executionResult.getResultMessage()), EntityType.RECEIPT);
        AppUtils.showToastShort(DbUtility.requireContext(), executionResult.getResultMessage());
        callback.onBookingFinished(false);
    }

    /**
     * Both branches act the same. A yes cancels the position with the typed reason and shows the
     * resulting receipt. A no refreshes the receipt display from the dispatcher's target and shows
     * the info message when it has text.
     */
    @Override
    public void onUserConfirmation(String input, boolean confirmed) {
        switch (this.variant) {
            case 1: {
                BaseActivity activity = (BaseActivity) this.first;
                User user = (User) this.second;
                ReceiptPosition position = (ReceiptPosition) this.entity;
                CallbackDispatcher callback = (CallbackDispatcher) this.listener;
                if (confirmed) {
                    callback.showReceipt(ReceiptPositionProcedures.cancelPositionWithReason(activity, user, position, input));
                } else {
                    long positionId = position.receiptId;
                    Message2 message = Message2.newInfo();
                    // callback.target must be a LegacyClipData whose receiptDisplay is a
                    // ReceiptDisplay and whose mainActivity is a MainActivity.
                    LegacyClipData clipData = (LegacyClipData) callback.target;
                    ((ReceiptDisplay) clipData.receiptDisplay).refresh();
                    // The toast appears only for non-empty text, with duration 900 for an info
                    // message and 2500 otherwise.
                    if (!message.text.isEmpty()) {
                        int duration;
                        if (message.isInfo()) {
                            duration = 900;
                        } else {
                            duration = 2500;
                        }
                        AppUtils.showMessageToast((MainActivity) clipData.mainActivity, message, duration);
                    }
                }
                return;
            }
            default: {
                BaseActivity activity = (BaseActivity) this.first;
                User user = (User) this.second;
                ReceiptPosition position = (ReceiptPosition) this.entity;
                CallbackDispatcher callback = (CallbackDispatcher) this.listener;
                if (confirmed) {
                    callback.showReceipt(ReceiptPositionProcedures.cancelPositionWithReason(activity, user, position, input));
                } else {
                    long positionId = position.receiptId;
                    Message2 message = Message2.newInfo();
                    LegacyClipData clipData = (LegacyClipData) callback.target;
                    ((ReceiptDisplay) clipData.receiptDisplay).refresh();
                    if (!message.text.isEmpty()) {
                        int duration;
                        if (message.isInfo()) {
                            duration = 900;
                        } else {
                            duration = 2500;
                        }
                        AppUtils.showMessageToast((MainActivity) clipData.mainActivity, message, duration);
                    }
                }
                return;
            }
        }
    }
}
