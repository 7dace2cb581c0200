/*
 * Routes an activity result to one of several owner objects, picked by the requestKind fixed at
 * construction. Kinds 0 and 1 update a date-interval picker or split a receipt, and only on
 * RESULT_OK. Kinds 2 and 3 check a payment activity's result and report success (1) or failure
 * (-1), each through a different payment-driver path. Any other kind closes a product-creation
 * dialog. The owner is stored as Object and cast inside each branch, so the kind and the owner
 * type must be paired correctly by whoever builds this listener.
 */
package app.ui.payment;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import app.cashbox.dialog.ReceiptCommand;
import app.helper.DbUtility;
import app.log.AppLogger;
import app.notification.ZeroPaddingAdapter;
import app.products.view.NewProductClickListener;
import app.products.view.ProductCreateDialog;
import app.ui.helpers.AppUtils;
import app.async.DateIntervalEnum;
import com.brideto.cashbox.view.general.SpinnerWithLabel;
import com.brideto.cashbox.view.general.dateintervalpicker.DateIntervalPicker;
import com.pepperm.cashbox.demo.R;

import payment.driver.ExecutionResult;
import payment.driver.MultiPaymentDriver;
import payment.driver.PaymentDriverZvt;
import payment.driver.PaymentProvider;
import payment.driver.ResultCallback;

import org.json.JSONObject;

public final class ActivityResultListener implements app.model.tse.ActivityResultListener {
    /**
     * Picks the branch in onActivityResult and so the type that owner is cast to: 0
     * DateIntervalPicker, 1 ReceiptCommand, 2 PaymentDriverZvt, 3 MultiPaymentDriver, anything
     * else NewProductClickListener. A mismatched pair throws ClassCastException only when a result
     * arrives.
     */
    public final int requestKind;
    public final Object owner;

    public ActivityResultListener(int requestKind, Object owner) {
        this.requestKind = requestKind;
        this.owner = owner;
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        int kind = requestKind;
        Object owner = this.owner;
        SpinnerWithLabel paymentSpinner;
        switch (kind) {
            case 0:
                DateIntervalPicker dateIntervalPicker = (DateIntervalPicker) owner;
                // Only RESULT_OK changes anything; a cancelled result leaves the interval value
                // and the spinner as they were. The number extra defaults to 1 when absent.
                if (resultCode == Activity.RESULT_OK) {
                    int numberOfDays = data.getIntExtra("number", 1);
                    // Writes into a field of the shared LAST_DAYS enum constant, so every reader
                    // of that constant sees the new count; an extra of 7 stores the string "7".
                    DateIntervalEnum.LAST_DAYS.value = Integer.toString(numberOfDays);
                    paymentSpinner = dateIntervalPicker.intervalSpinner;
                    int selectedPositionInDialog = paymentSpinner.selectionDialog.selectedIndex;
                    ZeroPaddingAdapter intervalAdapter = paymentSpinner.adapter;
                    final View dialogButtonView2;
                    // The spinner shows its selection as one child view rebuilt from the adapter;
                    // with no adapter or a selected index below 0 the spinner is left empty after
                    // removeAllViews.
                    if (intervalAdapter == null || selectedPositionInDialog < 0) {
                        dialogButtonView2 = null;
                    } else {
                        dialogButtonView2 = intervalAdapter.getUnpaddedView(selectedPositionInDialog, paymentSpinner);
                    }
                    paymentSpinner.removeAllViews();
                    if (dialogButtonView2 != null) {
                        paymentSpinner.addView(dialogButtonView2);
                    }
                    // Runs after LAST_DAYS and the spinner view are both updated, so anything it
                    // triggers reads the new value.
                    DateIntervalPicker.notifySelectionChanged(dateIntervalPicker);
                }
                break;

            case 1:
                ReceiptCommand receiptCommand = (ReceiptCommand) owner;
                // Splits only on RESULT_OK; other result codes and the intent data are ignored.
                if (resultCode == Activity.RESULT_OK) {
                    receiptCommand.splitReceipt();
                }
                break;

            case 2:
                PaymentDriverZvt receiptCommandPayOptipay = (PaymentDriverZvt) owner;
                AppLogger.warnTagged("Speedy", "PaymentDriverOptipay.activityResultListener called with requestCode " + requestCode + ", resultCode " + resultCode);

                // Without intent data nothing can be read, so the driver gets -1 with the raw
                // result code and the method returns at once.
                if (data == null) {
                    String message = "PaymentDriverOptipay.onActivityResult: the result transaction activity result was not successful. resultCode: " + resultCode + " intentData: NULL!";
                    AppLogger.wtfTagged("Speedy", message);
                    receiptCommandPayOptipay.notifyExecutionFinished(-1, DbUtility.getString(DbUtility.appContext, R.string.txt_payment_result_aborted) + "\nResultcode " + resultCode + ", no intent data!", null);
                    return;
                }

                // Any exception below, including a JSONException from a malformed transactionData
                // string, ends in the catch, which reports -1 with an internal-error text marked
                // "(2)".
                try {
                    // Only request code 555503 is handled, and success is judged by the
                    // paymentSuccess extra, not by resultCode, which is only echoed into messages.
                    if (requestCode == 555503) {
                        boolean paymentSuccess = data.getBooleanExtra("paymentSuccess", false);
                        String messageText = data.getStringExtra("messageText");
                        String transactionDataString = data.getStringExtra("transactionData");

                        // Success needs a non-empty transactionData JSON string and a non-empty
                        // transactionID inside it; a missing piece is reported as an internal
                        // error rather than as an abort.
                        if (paymentSuccess) {
                            if (transactionDataString != null && transactionDataString.length() != 0) {
                                JSONObject transactionData = new JSONObject(transactionDataString);
                                String transactionID = AppUtils.getStringOrDefault(transactionData, "transactionID", null);
                                if (transactionID != null && transactionID.length() != 0) {
                                    PaymentProvider provider = PaymentProvider.GENERIC;
                                    String providerName = "OPTIPAY".toLowerCase();
                                    // Adds a lowercase provider name to the parsed object, which
                                    // then goes to the driver with code 1 together with every
                                    // other field received.
                                    transactionData.put("provider", providerName);

                                    receiptCommandPayOptipay.notifyExecutionFinished(1, DbUtility.getString(DbUtility.appContext, R.string.txt_payment_result_success), transactionData);

                                } else {
                                    String errorMessage = "PaymentDriverOptipay.onActivityResult: no transactionID received!!";
                                    AppLogger.wtfTagged("Speedy", errorMessage);
                                    receiptCommandPayOptipay.notifyExecutionFinished(-1, DbUtility.getString(DbUtility.appContext, R.string.txt_internalError) + "\n" + "No transactionID received!", null);
                                }

                            } else {
                                String errorMessage = "PaymentDriverOptipay.onActivityResult: no transaction data received!!";
                                AppLogger.wtfTagged("Speedy", errorMessage);
                                receiptCommandPayOptipay.notifyExecutionFinished(-1, DbUtility.getString(DbUtility.appContext, R.string.txt_internalError) + "\n" + "No transaction data received!", null);
                            }

                        } else {
                            String message = "PaymentDriverOptipay.onActivityResult: the result transaction activity result was not successful. resultCode: " + resultCode + " data:" + data.getDataString();
                            AppLogger.wtfTagged("Speedy", message);
                            // If messageText is absent, string concatenation appends the literal
                            // text null.
                            receiptCommandPayOptipay.notifyExecutionFinished(-1, DbUtility.getString(DbUtility.appContext, R.string.txt_payment_result_aborted) + "\nResultcode " + resultCode + "\n" + messageText, null);
                        }

                    } else {
                        String message = "PaymentDriverOptipay.onActivityResult: Error, this requestCode " + requestCode + " is not implemented.";
                        AppLogger.wtfTagged("Speedy", message);
                        receiptCommandPayOptipay.notifyExecutionFinished(-1, DbUtility.getString(DbUtility.appContext, R.string.txt_payment_result_aborted) + "\nUnexpected request code " + requestCode, null);
                    }

                } catch (Exception e) {
                    String message = "PaymentDriverOptipay.activityResultListener: generally failed with " + e.getClass().getName() + " " + e.getMessage();
                    AppLogger.wtfTagged("Speedy", message);
                    receiptCommandPayOptipay.notifyExecutionFinished(-1, DbUtility.getString(DbUtility.appContext, R.string.txt_internalError) + "\n(2) " + e.getClass().toString() + " " + e.getMessage(), null);
                }
                break;

            case 3:
                MultiPaymentDriver receiptCommandPaySumup = (MultiPaymentDriver) owner;
                AppLogger.warnTagged("Speedy", "PaymentDriverSumup.activityResultListener called with requestCode " + requestCode + ", resultCode " + resultCode);
                // Unlike kind 2, every outcome here is gathered into one ExecutionResult and
                // delivered once after the try, through the driver's executionListener.
                ExecutionResult executionResult = new ExecutionResult();
                try {
                    // Request code 9973 is the only one handled; result codes 1 and 0 both go on
                    // to the transaction-code check, and any other result code is treated as an
                    // abort.
                    if (requestCode != 9973) {
                        String message = "PaymentDriverSumup.onActivityResult: Error, this requestCode " + requestCode + " is not implemented.";
                        AppLogger.wtfTagged("Speedy", message);

                        executionResult.resultCode = -1;
                        executionResult.resultMessage = DbUtility.getString(DbUtility.appContext, R.string.txt_payment_result_aborted) + "\nUnknown request code " + requestCode;

                    } else if (resultCode == 1 || resultCode == 0) {
                        // A non-empty smp-tx-code extra is required; null data, null extras or a
                        // blank code count as an internal error.
                        if (data != null && data.getExtras() != null && data.getExtras().getString("smp-tx-code") != null && data.getExtras().getString("smp-tx-code").length() != 0) {
                            String transactionID;
                            // Code and success message are set before the receipt lookup, so a
                            // failure in requestReceiptData or writeJsonReceipt still reports
                            // success, only with resultData null.
                            executionResult.resultCode = 1;
                            executionResult.resultMessage = DbUtility.getString(DbUtility.appContext, R.string.txt_payment_result_success) + "\nResultcode " + resultCode;

                            try {
                                transactionID = data.getExtras().getString("smp-tx-code");
                                JSONObject transactionData = receiptCommandPaySumup.requestReceiptData(transactionID);
                                executionResult.resultData = MultiPaymentDriver.writeJsonReceipt(receiptCommandPaySumup, transactionID, transactionData);
                            } catch (Exception e) {
                                executionResult.resultData = null;
                                String message = "PaymentDriverSumup.activityResultListener: failed with " + e.getClass().getName() + " " + e.getMessage();
                                AppLogger.wtfTagged("Speedy", message);
                            }
                        } else {
                            executionResult.resultCode = -1;
                            executionResult.resultMessage = DbUtility.getString(DbUtility.appContext, R.string.txt_internalError) + "\n" + "No transactionID received!";
                        }
                    } else {
                        String message = "PaymentDriverSumup.onActivityResult: the result transaction activity result was not successful. resultCode: " + resultCode + " data:" + (data != null ? data.getDataString() : "");
                        AppLogger.wtfTagged("Speedy", message);
                        executionResult.resultCode = -1;
                        executionResult.resultMessage = DbUtility.getString(DbUtility.appContext, R.string.txt_payment_result_aborted) + "\nResultcode " + resultCode;
                    }
                } catch (Exception e) {
                    executionResult.resultCode = -1;
                    executionResult.resultMessage = DbUtility.getString(DbUtility.appContext, R.string.txt_internalError) + "\n(2) " + e.getClass().toString() + " " + e.getMessage();
                    String message = "PaymentDriverSumup.activityResultListener: generally failed with " + e.getClass().getName() + " " + e.getMessage();
                    AppLogger.wtfTagged("Speedy", message);
                }

                ResultCallback executionListener = (ResultCallback) receiptCommandPaySumup.executionListener;
                // With no listener registered the result is only logged and is delivered nowhere.
                if (executionListener != null) {
                    AppLogger.warnTagged("Speedy", "PaymentDriverSumup.onActivityResult: call onExecutionFinished listener...");
                    executionListener.deliverResult(executionResult);
                } else {
                    String message = "PaymentDriverSumup.onActivityResult: no onExecutionFinished listener registered!!";
                    AppLogger.errorTagged("Speedy", message);
                }
                break;


            default:
                // Any requestKind other than 0 to 3 lands here. It sets the owning dialog's
                // resultCode to 1 and dismisses it, whatever resultCode and data arrived.
                NewProductClickListener productClickListener = (NewProductClickListener) owner;
                ProductCreateDialog productCreateDialog = productClickListener.dialogOwner;
                productCreateDialog.resultCode = 1;
                productCreateDialog.dismiss();

                break;
        }
    }
}
