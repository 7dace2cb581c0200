/*
 * Bundles many small callback interfaces into one class: each instance stores an index, a target
 * object and an extra object, and whichever interface method the caller invokes casts those two
 * objects to the types it expects, using the index to choose a branch where one method serves
 * several targets. All methods read the same stored pair, so an instance only works with the
 * interface method whose branch matches the objects it was built with; any other call fails on a
 * cast. Methods without a switch ignore the index entirely.
 */
package com.brideto.cashbox.model.devices.printer;

import android.view.View;
import android.widget.Adapter;

import com.brideto.cashbox.controller.commands.Command_ReceiptSendActivity;
import com.brideto.cashbox.model.devices.digitalreceipt.DigitalReceiptDriverAnybill;
import com.brideto.cashbox.model.devices.digitalreceipt.DigitalReceiptDriverInternalArchive;
import com.brideto.cashbox.view.general.SpinnerWithLabel;
import com.brideto.cashbox.view.main.PosDetailProductActivity;
import com.brideto.cashbox.view.main.PosDetailWarehouseActivity;
import com.brideto.cashbox.view.protocol.ProtocolActivity;
import com.brideto.commonslib.view.ToggleButtonWithScaledImage;
import com.pepperm.cashbox.demo.R;

import eu.elnerex.mapi.core.MAPIError;
import eu.elnerex.mapi.core.api.response.result.TokenResult;
import eu.elnerex.mapi.core.machine.AndroidMainLoopScheduler;
import eu.elnerex.mapi.core.payment.ErrorDelegate;
import eu.elnerex.mapi.core.payment.ErrorDelegateMulticaster;
import eu.elnerex.mapi.core.payment.PaymentAdministrationResult;
import eu.elnerex.mapi.core.payment.PaymentReceipt;
import eu.elnerex.mapi.opi.de.payment.OpiOutputStateMachine;
import eu.elnerex.mapi.opi.de.payment.administration.PaymentAdministrationStateMachine;
import eu.elnerex.mapi.opi.de.payment.administration.repeat.RepeatLastPaymentStateMachine;
import eu.elnerex.mapi.opi.de.payment.machine.PaymentStateMachine;
import eu.elnerex.mapi.opi.nl.state_machines.CardValidationStateMachine;
import eu.elnerex.mapi.opi.nl.state_machines.ReadUIDStateMachine.AttendedReadUIDStateMachine;

import app.notification.OnSpinnerItemListener;
import app.notification.RatingChangedListener;

import app.dispatch.LooperHandler;
import app.dispatch.PaymentClient;
import app.dispatch.ActionResult;

import app.model.tse.BooleanCallback;
import app.model.tse.ItemIdListener;
import app.model.tse.OptionListAdapter;

import app.log.AppLogger;
import app.log.IdCallback;

import app.payment.ProcessCallback;
import app.receipts.ResultCallback;
import app.receipt.Receipt;
import app.receipt.position.ConfirmationListener;
import app.receipt.position.ReceiptPositionProcedures;
import app.async.ReceiptStatus;
import app.cashbox.data.Printer2;
import app.cashbox.ui.PosReceiptItem;
import app.pelsavio.CallbackDispatcher;
import app.handlers.BackgroundTask;
import app.imagepicker.ButtonListAdapter;
import app.imagepicker.ImageSelectionDialog;
import app.imagepicker.SourceButton;
import app.settings3.BookingValues;
import app.settings3.EntityType;
import app.settings3.PaymentMethod;
import app.settings4.TipConfigAdapter;
import app.files2.Message2;
import app.group.User;
import app.helper.DbUtility;
import app.ui.helpers.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class MultiPurposeCallback implements OnSpinnerItemListener, IdCallback, AndroidMainLoopScheduler.Executable, ProcessCallback, BooleanCallback, ItemIdListener, ConfirmationListener, ResultCallback, RatingChangedListener {
    /**
     * Branch selector whose meaning depends on the method called, e.g. 17 and 19 in onResult, 15
     * in onUserConfirmation, 2 to 9 in execute, 0 in onItemSelected.
     */
    public final int someIndex;
    public final Object instance;
    public final Object extra;

    public MultiPurposeCallback(Object instance, Object extra, int id) {
        this.someIndex = id;
        this.instance = instance;
        this.extra = extra;
    }

    @Override
    public void onRatingChanged() {
        // Treats the tip entries as a single-choice favorite list and writes the whole list back
        // into the payment method.
        TipConfigAdapter adapter = (TipConfigAdapter) instance;
        BookingValues item = (BookingValues) extra;

        PaymentMethod paymentMethod = adapter.settings;
        // The old flag must be read before the loop clears it: clicking the current favorite (flag
        // true) leaves every entry false, so the click deselects it.
        boolean flag = item.favorite;

        // toggles the clicked item, all others get deselected
        for (BookingValues listItem : (java.util.List<BookingValues>) adapter.items) {
            listItem.favorite = false;
        }
        if (!flag) {
            item.favorite = true;
        }
        // The same list reference is stored as fixed tips when amounts are in currency, otherwise
        // as percentage tips; the other list is not touched.
        if (adapter.amountInCurrency) {
            paymentMethod.fixTips = adapter.items;
        } else {
            paymentMethod.percentageTips = adapter.items;
        }
        // Redraws the rows so their favorite marks match the new flags.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onResult(Message2 exception, String message) {
        // 17 logs and toasts a driver self-test outcome, 19 forwards to the Anybill driver's
        // self-test handler, and any other index goes to the internal archive's push handler.
        switch(someIndex) {
            case 17: {
                String driverId = (String) instance;
                View rootView = (View) extra;
                // The log line carries the driver id plus the message's type and text; the same
                // message object is then shown as a toast with duration 0.
                AppLogger.warn("PeripheralDigitalReceiptFragment.onFunctionTestButtonClicked: self test of driver '" + driverId + "' finished. Result: " + eu.elnerex.mapi.opi.ch.a_2.u(exception.type) + " " + exception.text);
                AppUtils.showMessageToast(rootView.getContext(), exception, 0);
                break;
            }
            case 19:
                DigitalReceiptDriverAnybill digitalReceiptDriverAnybill = (DigitalReceiptDriverAnybill) instance;
                ResultCallback resultCallback = (ResultCallback) extra;
                DigitalReceiptDriverAnybill.forwardSelfTestResult(digitalReceiptDriverAnybill, resultCallback, exception, message);
                break;
            default: {
                DigitalReceiptDriverInternalArchive digitalReceiptDriverInternalArchive = (DigitalReceiptDriverInternalArchive) instance;
                ResultCallback pushCallback = (ResultCallback) extra;
                DigitalReceiptDriverInternalArchive.invokeOnReceiptPushed(digitalReceiptDriverInternalArchive, pushCallback, exception, message);
                break;
            }
        }
    }


    @Override
    public void onUserConfirmation(String reason, boolean confirmed) {
        // Toast duration used when the result message is an info message; any other message passes
        // 0.
        final int DEFAULT_DURATION = 900;
        switch(someIndex) {
            // Only a confirmed answer acts; declining leaves the activity open and changes
            // nothing.
            case 15: {
                final PosDetailProductActivity instance2 = (PosDetailProductActivity) instance;
                final PosReceiptItem posItem = (PosReceiptItem) extra;
                if (confirmed) {
                    // Weighing is finished or stopped and the edited fields are saved before the
                    // position is cancelled with the user's reason.
                    instance2.finishOrStopWeighing(false, false);
                    instance2.saveEditedFields(posItem);

                    // The cancellation result carries a Message2 whose info state picks the toast
                    // duration, 900 for info and 0 otherwise.
                    app.event.PrintReceiptHolder result = ReceiptPositionProcedures.cancelPositionWithReason(instance2, User.getCurrentUser(), posItem.position, reason);
                    Message2 message = (Message2)result.result;
                    AppUtils.showMessageToast(instance2, message, message.isInfo() ? DEFAULT_DURATION : 0);

                    // Result code 0 is set before finishing so the calling screen receives it.
                    instance2.setResult(0);
                    instance2.finish();
                }
                break;
            }
            // Every index other than 15 handles the warehouse detail screen the same way, minus
            // the weighing step.
            default: {
                final PosDetailWarehouseActivity instance2 = (PosDetailWarehouseActivity) instance;
                final PosReceiptItem posItem = (PosReceiptItem) extra;
                if (confirmed) {
                    instance2.savePosFields(posItem);

                    app.event.PrintReceiptHolder result = ReceiptPositionProcedures.cancelPositionWithReason(instance2, User.getCurrentUser(), posItem.position, reason);
                    Message2 message = (Message2)result.result;
                    AppUtils.showMessageToast(instance2, message, message.isInfo() ? DEFAULT_DURATION : 0);

                    instance2.setResult(0);
                    instance2.finish();
                }
                break;
            }
        }
    }

    @Override
    public void onItemId(int position, long id) {
        Command_ReceiptSendActivity activity = (Command_ReceiptSendActivity) instance;
        OptionListAdapter optionListAdapter2 = (OptionListAdapter) extra;
        // Prints the activity's receipt to exactly one target, the printer at the chosen list
        // position.
        Printer2 target = (Printer2) optionListAdapter2.items.get(position);
        // A null entry ends the call without printing and without closing the activity.
        if (target == null) {
            return;
        }
        ArrayList<Printer2> targetList = new ArrayList<>();
        targetList.add(target);
        Receipt receipt = activity.receipt;
        // The third argument is true only for an open receipt; the outcome is not returned but
        // read afterwards from the shared PrintManager2.lastStatus.
        PrintManager2.printInvoice(receipt, "req_ui", receipt.status == ReceiptStatus.OPEN, activity.printAddonText, targetList, true);
        // Errors show as a short toast; a non-error status with text shows that text for 900, and
        // an empty text falls back to the printed label plus "!".
        if (PrintManager2.lastStatus.isError()) {
            AppUtils.showToastShort(activity, PrintManager2.lastStatus.text);
        } else if (PrintManager2.lastStatus.text.length() > 0) {
            AppUtils.showToastNoIcon(activity, PrintManager2.lastStatus.text, 900);
        } else {
            AppUtils.showToastNoIcon(activity, activity.getString(R.string.lbl_printed) + "!", 900);
        }
        // The activity finishes in every case that reached printing, errors included.
        activity.finish();
    }

    @Override
    public void execute() {
        // Runs one deferred step on the main loop; the index picks the static state-machine method
        // and the type extra is cast to, with indices 2 to 9 listed and any other going to the
        // attended read-UID machine.
        switch(someIndex) {
            case 2:
                ErrorDelegateMulticaster.b((ErrorDelegate)instance, (eu.elnerex.mapi.core.api.response.result.Error) extra);
                break;
            case 3:
                ErrorDelegateMulticaster.a((ErrorDelegate)instance, (MAPIError)extra);
                break;
            case 4:
                OpiOutputStateMachine.a((OpiOutputStateMachine)instance, (List) extra);
                break;
            case 5:
                PaymentAdministrationStateMachine.c((PaymentAdministrationStateMachine)instance, (PaymentAdministrationResult)extra);
                break;
            case 6:
                RepeatLastPaymentStateMachine.e((RepeatLastPaymentStateMachine)instance, (ArrayList) extra);
                break;
            case 7:
                PaymentStateMachine.k((PaymentStateMachine)instance, (PaymentReceipt)extra);
                break;
            case 8:
                CardValidationStateMachine.f((CardValidationStateMachine)instance, (TokenResult)extra);
                break;
            case 9:
                CardValidationStateMachine.j((CardValidationStateMachine)instance, (TokenResult.TokenResultBuilder)extra);
                break;
            default:
                AttendedReadUIDStateMachine.f((AttendedReadUIDStateMachine)instance, (TokenResult)extra);
                break;
        }
    }

    @Override
    public void onItemSelected(SpinnerWithLabel label, View view, int position, long id) {
        // Index 0 forwards the selection to the address dialog; any other index updates the
        // protocol screen.
        switch(someIndex) {
            case 0:
                AddressSelectionDialog_PrinterSiiAbstract.onAddressSelected((AddressSelectionDialog_PrinterSiiAbstract)instance, (ArrayList) extra, label, view, position, id);
                break;
            default:
                ProtocolActivity activity = (ProtocolActivity) instance;
                SpinnerWithLabel spinner = (SpinnerWithLabel) extra;

                Adapter adapter = spinner.adapter;
                // A spinner without an adapter sets the entity type to null, and the protocol is
                // reloaded either way.
                activity.entityType = (EntityType) (adapter != null ? adapter.getItem(position) : null);
                activity.loadProtocol();
                break;
        }
    }

    @Override
    public void onToggled(boolean enabled) {
        ButtonListAdapter instance2 = (ButtonListAdapter) instance;


        ToggleButtonWithScaledImage toggleButton = (ToggleButtonWithScaledImage)extra;
        // Stores the toggled source button as the adapter's selection and pushes the current
        // selection to the image dialog.
        AppLogger.warn("onChecked");
        // Switching a button off keeps the earlier selection, which is still pushed to the dialog
        // below.
        if(enabled)
            instance2.selected = (SourceButton) toggleButton.getTag();

        CallbackDispatcher dispatcher = (CallbackDispatcher) instance2.devices;
        // Without a dispatcher on the adapter the selection is only stored.
        if (dispatcher != null) {
            SourceButton sourceButton = (SourceButton) instance2.selected;
            ImageSelectionDialog imageSelectionDialog = (ImageSelectionDialog) dispatcher.target;
            imageSelectionDialog.selectedButton = sourceButton;
            imageSelectionDialog.P(true);
        }
    }

    @Override
    public void process(Object value, ActionResult requestRecord) {
        LooperHandler looperHandler;
        CallbackDispatcher dispatcher = (CallbackDispatcher) instance;
        looperHandler = (LooperHandler) extra;
        try {
            // The finally block closes the handler even when the dispatcher throws.
            dispatcher.process((PaymentClient) value, requestRecord);
        } finally {
            DbUtility.closeQuietly(looperHandler);
        }
    }

    @Override
    public void onRemoved(String s) {
        // Removes the key captured at construction from the task's payload map.
        BackgroundTask task = (BackgroundTask) instance;
        String key = (String) extra;
        ((HashMap) task.payload).remove(key);
    }
}
