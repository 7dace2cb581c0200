/*
 * Reacts to the closing of a dialog by choosing one of ten behaviours from an integer kind and
 * casting the untyped target and three arguments to what that behaviour needs. Depending on the
 * kind, it does one of these: starts a background send, save, share or print behind a progress
 * dialog; opens app settings or requests storage permission; merges, opens or finishes receipts;
 * removes a position discount; starts the receipt cancel flow; or edits, deletes or creates a time
 * record. Most branches read a numeric result from the dismissed dialog to pick their path. The
 * caller must pair each kind with objects of the types that branch casts to; a mismatch fails with
 * ClassCastException only when the dialog is dismissed.
 */
package app.notification;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import app.async.BaseAsyncTask;
import app.camera.CameraCaptureCallback;
import app.cashbox.data.Printer2;
import app.cashbox.dialog.DialogValueSetter;
import app.cashbox.dialog.ReceiptCommand;
import app.cashbox.dialog.ReceiptMergeTask;
import app.cashbox.dialog.ResultHandler;
import app.pelsavio.CallbackDispatcher;
import time.DateTime;
import app.files2.Message2;
import app.group.TimeRecord;
import app.group.TimeRecordTask;
import app.group.User;
import app.helper.DbUtility;
import androidx.activity.result.ActivityResultLauncher;
import app.log.Notification2;
import app.model.tse.AlertDialog;
import app.model.tse.SimpleAlertDialog;
import app.printing.ReportPreviewTask;
import app.receipt.Receipt;
import app.receipt.ReceiptPosition;
import app.receipt.ReceiptPositionDiscount;
import app.receipt.position.CancelConfirmationListener;
import app.receipt.position.ReceiptPositionProcedures;
import app.report.timerecords.ReportDefinition;
import app.action.ReceiptOpenAction;
import app.services.account.ActionTask;
import app.timerecord.DismissHandler;
import app.timerecord.TimeRecordEditDialog;
import app.ui.helpers.AppUtils;

import com.brideto.cashbox.model.devices.printer.PdfPrinterConfig;
import com.brideto.cashbox.view.main.PosDetailProductActivity;
import com.brideto.cashbox.view.statistics.timeRecords.TimeRecordStatisticsActivity;
import com.brideto.commonslib.model.FilePermissionHelper;
import com.brideto.commonslib.view.date.DatePicker;
import com.brideto.devicedriverlib.printer.ByteArrayMap;
import com.pepperm.cashbox.demo.R;

import java.util.ArrayList;
import java.util.function.Consumer;

/**
 * The same class serves every kind, so its four Object slots carry different types per kind; kinds
 * other than 0 to 8 fall to the default branch.
 */
public final class DismissListener implements DialogInterface.OnDismissListener {
    /**
     * Selects the branch in onDismiss and never changes after construction.
     */
    public final int kind;
    public final Object target;
    public final Object arg1;
    public final Object arg2;
    public final Object arg3;

    /**
     * General form: the caller chooses the kind and must supply target and arguments in the order
     * and types the chosen branch casts them to.
     */
    public DismissListener(int kind, Object target, Object arg1, Object arg2, Object arg3) {
        this.kind = kind;
        this.target = target;
        this.arg1 = arg1;
        this.arg2 = arg2;
        this.arg3 = arg3;
    }

    /**
     * Fixes kind 8; the Context goes into target, which is where case 8 reads it from.
     */
    public DismissListener(TimeRecordEditDialog onDismissListener, TimeRecord timeRecord, Context activity, ActionTask actionTask) {
        this.kind = 8;
        this.arg1 = onDismissListener;
        this.arg2 = timeRecord;
        this.target = activity;
        this.arg3 = actionTask;
    }

    /**
     * Fixes kind 6, with the dialog in arg1 and the Context in target as case 6 expects.
     */
    public DismissListener(AlertDialog onDismissListener, Context context3, Receipt receipt, CallbackDispatcher callbackDispatcher) {
        this.kind = 6;
        this.arg1 = onDismissListener;
        this.target = context3;
        this.arg2 = receipt;
        this.arg3 = callbackDispatcher;
    }

    /**
     * Fixes kind 2; here the dialog is arg1 and the Context is target, the reverse of kinds 1 and
     * 3.
     */
    public DismissListener(AlertDialog addMessageHandler, ActivityResultLauncher nextItemToTheList, Consumer updateHistoryCounts, Context itemstartActivity) {
        this.kind = 2;
        this.arg1 = addMessageHandler;
        this.arg2 = nextItemToTheList;
        this.arg3 = updateHistoryCounts;
        this.target = itemstartActivity;
    }

    @Override
    public final void onDismiss(DialogInterface dialog) {
        // Case 0 keeps this default only when the form type is neither file nor share, so the
        // email text is what the user sees for mail sending; printFormSettings stays null on the
        // print path and the task gets a null config.
        int messageResId = R.string.lbl_sendingEmail;
        PdfPrinterConfig printFormSettings = null;
        switch (this.kind) {
            case 0: {
                Context context = (Context)this.target;
                ReportSendDialog sendDialog = (ReportSendDialog)this.arg1;
                Notification2 notification = (Notification2)this.arg2;
                ByteArrayMap printerData = (ByteArrayMap)this.arg3;
                // State 1 means sending through form settings, state 2 means printing through
                // sendDialog.receipt; any other state returns without starting anything.
                int state = sendDialog.state;
                Printer2 printer;
                if (state == 1) {
                    printFormSettings = sendDialog.printFormSettings;
                    // printFormSettings must be non-null when state is 1, because its type is read
                    // at once.
                    if (printFormSettings.type.equals("file")) {
                        printer = null;
                        messageResId = R.string.lbl_save;
                    } else if (printFormSettings.type.equals("share")) {
                        printer = null;
                        messageResId = R.string.lbl_share;
                    } else {
                        printer = null;
                    }
                } else {
                    if (state != 2) {
                        return;
                    }
                    printer = sendDialog.receipt;
                    messageResId = R.string.lbl_print;
                }
                // The wait dialog has no close button and shows progress; ResultDismissCallback in
                // mode 0 dismisses it once the task returns its message.
                SimpleAlertDialog waitDialog = new SimpleAlertDialog(context);
                waitDialog.setCloseButtonVisible(false);
                waitDialog.setProgressVisible(true);
                waitDialog.setTitle(R.string.lbl_wait);
                waitDialog.setMessageText(messageResId);
                BaseAsyncTask task = new NotificationSendTask(notification, printerData, printFormSettings, printer);
                task.setResultCallback(new ResultDismissCallback(context, waitDialog, 0));
                // The dialog is shown before the task starts, so the callback's dismiss always
                // comes after the show.
                waitDialog.showDialog();
                task.start();
                return;
            }
            case 1: {
                AlertDialog alertDialog = (AlertDialog)this.target;
                String packageName = (String)this.arg1;
                ActivityResultLauncher launcher = (ActivityResultLauncher)this.arg2;
                CameraCaptureCallback callback = (CameraCaptureCallback)this.arg3;
                // Only result 3 leads to the settings screen; every other result reports false to
                // the camera callback.
                if (alertDialog.result == 3) {
                    // open the app settings so the user can grant the permission
                    Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                    intent.setData(Uri.fromParts("package", packageName, null));
                    launcher.launch(intent);
                } else {
                    callback.accept(Boolean.FALSE);
                }
                return;
            }
            case 2: {
                AlertDialog alertDialog = (AlertDialog)this.arg1;
                ActivityResultLauncher launcher = (ActivityResultLauncher)this.arg2;
                Consumer consumer = (Consumer)this.arg3;
                Context context = (Context)this.target;
                if (alertDialog.result == 3) {
                    // Result 3 asks for storage permissions through the launcher; any other result
                    // passes the current permission check for the context to the consumer instead.
                    launcher.launch(FilePermissionHelper.STORAGE_PERMISSIONS);
                } else {
                    consumer.accept(FilePermissionHelper.checkStoragePermission(context));
                }
                return;
            }
            // Same flow as case 1, but a plain Consumer receives the false.
            case 3: {
                AlertDialog alertDialog = (AlertDialog)this.target;
                String packageName = (String)this.arg1;
                ActivityResultLauncher launcher = (ActivityResultLauncher)this.arg2;
                Consumer consumer = (Consumer)this.arg3;
                if (alertDialog.result == 3) {
                    Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                    intent.setData(Uri.fromParts("package", packageName, null));
                    launcher.launch(intent);
                } else {
                    consumer.accept(Boolean.FALSE);
                }
                return;
            }
            case 4: {
                ReceiptCommand command = (ReceiptCommand)this.target;
                Receipt receipt = (Receipt)this.arg1;
                ArrayList receiptIds = (ArrayList)this.arg2;
                // Three outcomes: result 3 merges, result 4 opens this receipt, any other result
                // finishes the command.
                int result = ((AlertDialog)this.arg3).result;
                if (result != 3) {
                    if (result != 4) {
                        command.finish();
                    } else {
                        command.openReceipt(receipt);
                    }
                } else {
                    // Long.valueOf makes the list use remove(Object) rather than remove(int
                    // index), so the receipt's own id is taken out of the list before merging.
                    receiptIds.remove(Long.valueOf(receipt.receiptId));
                    // The merge dialog has a cancel button; DismissHandler kind 3 handles its
                    // dismissal, ResultHandler gets the merge result, and DialogValueSetter is
                    // added as a task listener before the dialog is shown and the task started.
                    SimpleAlertDialog waitDialog = new SimpleAlertDialog(command.context);
                    BaseAsyncTask task = new ReceiptMergeTask(command.context, User.currentUser(), receipt, receiptIds);
                    waitDialog.setTitle(R.string.lbl_wait);
                    waitDialog.setNegativeButtonText(R.string.lbl_cancel);
                    waitDialog.setOnDismissListener(new DismissHandler(3, command, waitDialog, task));
                    task.setResultCallback(new ResultHandler(command, receipt, waitDialog));
                    task.addListener(new DialogValueSetter(waitDialog, 0));
                    waitDialog.show();
                    task.start();
                }
                return;
            }
            case 5: {
                PosDetailProductActivity activity = (PosDetailProductActivity)this.target;
                AlertDialog alertDialog = (AlertDialog)this.arg1;
                ReceiptPosition position = (ReceiptPosition)this.arg2;
                ReceiptPositionDiscount discount = (ReceiptPositionDiscount)this.arg3;
                int resultNone = PosDetailProductActivity.RESULT_NONE;
                // Only result 3 removes the discount, then refreshes the field views and weighing
                // product from receiptPosState; any other result leaves the position unchanged.
                if (alertDialog.result == 3) {
                    ReceiptPositionProcedures.removeDiscount(position, discount);
                    activity.refreshFieldViews(activity.receiptPosState);
                    activity.updateWeighingProduct(activity.receiptPosState);
                }
                return;
            }
            case 6: {
                AlertDialog alertDialog = (AlertDialog)this.arg1;
                Context context = (Context)this.target;
                Receipt receipt = (Receipt)this.arg2;
                CallbackDispatcher callbackDispatcher = (CallbackDispatcher)this.arg3;
                if (alertDialog.result == 3) {
                    // When a cancel reason is required, the reason dialog comes first; otherwise a
                    // plain confirm dialog is shown. CancelConfirmationListener gets mode 0 or 1
                    // to match.
                    if (ReceiptPositionProcedures.isCancelReasonRequired()) {
                        ReceiptPositionProcedures.showCancelReasonDialog(context, new CancelConfirmationListener(context, receipt, callbackDispatcher, 0), true);
                    } else {
                        ReceiptPositionProcedures.showCancelConfirmDialog(context, new CancelConfirmationListener(context, receipt, callbackDispatcher, 1));
                    }
                } else {
                    // Any result other than 3 hands the dispatcher a ReceiptOpenAction for this
                    // receipt with a new info message.
                    callbackDispatcher.handleCancelResult(new ReceiptOpenAction(receipt.receiptId, Message2.newInfo()));
                }
                return;
            }
            // Mirrors case 0 for a report definition: it runs ReportPreviewTask instead of
            // NotificationSendTask, sets the email text explicitly, and uses callback mode 1.
            case 7: {
                Context context = (Context)this.target;
                ReportSendDialog sendDialog = (ReportSendDialog)this.arg1;
                ReportDefinition reportDefinition = (ReportDefinition)this.arg2;
                ByteArrayMap printerData = (ByteArrayMap)this.arg3;
                int state = sendDialog.state;
                Printer2 printer;
                int textResId;
                if (state == 1) {
                    printFormSettings = sendDialog.printFormSettings;
                    if (printFormSettings.type.equals("file")) {
                        printer = null;
                        textResId = R.string.lbl_save;
                    } else if (printFormSettings.type.equals("share")) {
                        printer = null;
                        textResId = R.string.lbl_share;
                    } else {
                        printer = null;
                        textResId = R.string.lbl_sendingEmail;
                    }
                } else {
                    if (state != 2) {
                        return;
                    }
                    printer = sendDialog.receipt;
                    textResId = R.string.lbl_print;
                }
                SimpleAlertDialog waitDialog = new SimpleAlertDialog(context);
                waitDialog.setCloseButtonVisible(false);
                waitDialog.setProgressVisible(true);
                waitDialog.setTitle(R.string.lbl_wait);
                waitDialog.setMessageText(textResId);
                BaseAsyncTask task = new ReportPreviewTask(reportDefinition, printerData, printFormSettings, printer);
                task.setResultCallback(new ResultDismissCallback(context, waitDialog, 1));
                waitDialog.showDialog();
                task.start();
                return;
            }
            case 8: {
                TimeRecordEditDialog editDialog = (TimeRecordEditDialog)this.arg1;
                TimeRecord timeRecord = (TimeRecord)this.arg2;
                Context context = (Context)this.target;
                ActionTask actionTask = (ActionTask)this.arg3;
                int initialState = TimeRecordStatisticsActivity.INITIAL_STATE;
                int result = editDialog.result;
                DatePicker datePicker = editDialog.datePicker;
                // Result 1 saves a changed date, result 3 deletes the record, and any other result
                // changes nothing; actionTask runs after every result.
                if (result != 1) {
                    if (result == 3) {
                        timeRecord.cancel();
                        // The toast text is the task name on one line and the deletion success
                        // text on the next.
                        AppUtils.showToastNoIcon(context, timeRecord.task.name + "\n" + DbUtility.resolveResourceString(context.getResources(), R.string.txt_dataDeleteSuccess),
                                900);
                    }
                } else if (!datePicker.getDate().isEqual(timeRecord.timeZoneTime)) {
                    DateTime date = datePicker.getDate();
                    // Setting the millis-of-day field to 0 moves the picked date to the start of
                    // its day; for example 14:35 on a day becomes 00:00 of that same day in the
                    // date's chronology.
                    timeRecord.setTimeZoneTime(date.withMillis(date.chronology.millisOfDay().set(0, date.millis)));
                }
                // Runs for every result, including results that made no change.
                actionTask.run();
                return;
            }
            default: {
                // Handles every kind not matched above: result 1 creates a time record for the
                // user and task at the picked date, and actionTask runs either way.
                TimeRecordEditDialog editDialog = (TimeRecordEditDialog)this.target;
                User user = (User)this.arg1;
                TimeRecordTask task = (TimeRecordTask)this.arg2;
                ActionTask actionTask = (ActionTask)this.arg3;
                int initialState = TimeRecordStatisticsActivity.INITIAL_STATE;
                if (editDialog.result == 1) {
                    TimeRecord.create(user.userId, task, editDialog.datePicker.getDate());
                }
                actionTask.run();
                return;
            }
        }
    }
}
