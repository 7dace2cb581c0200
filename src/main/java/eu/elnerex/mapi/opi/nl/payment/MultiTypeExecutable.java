/*
 * Packs one target and two argument objects into a single object that can act as a main-loop task,
 * a confirm callback, a result callback or a value-change listener. Which interface method is
 * called decides how the three fields are cast. execute dispatches on the type code to menu, text
 * and cashier-input requests of the payment delegates. The three callbacks ignore the type code
 * and read fixed roles from the fields. Each instance must therefore be built with objects
 * matching the use it is put to, or a ClassCastException follows.
 */
package eu.elnerex.mapi.opi.nl.payment;

import android.view.View;

import com.brideto.cashbox.model.devices.digitalreceipt.DigitalReceiptDriverAnybill;
import com.brideto.commonslib.view.NumberPickerWithLabel;
import com.pepperm.cashbox.demo.R;

import eu.elnerex.mapi.core.InputCallback;
import eu.elnerex.mapi.core.Menu;
import eu.elnerex.mapi.core.MenuInputCallback;
import eu.elnerex.mapi.core.machine.AndroidMainLoopScheduler;
import eu.elnerex.mapi.core.payment.CashierInput;
import eu.elnerex.mapi.core.payment.DisplayTextRequest;
import eu.elnerex.mapi.core.payment.MainTextRequest;

import app.action.ReceiptOpenAction;
import app.settings3.BookingValues;
import app.pelsavio.CallbackDispatcher;
import app.files2.Message2;
import app.receipt.position.ConfirmCallback;
import app.receipt.position.ReceiptPositionProcedures;
import app.receipt.Receipt;
import app.receipts.ResultCallback;
import app.settings4.TipConfigAdapter;
import app.model.tse.BaseActivity;
import app.model.tse.ValueChangeListener;

public final class MultiTypeExecutable
implements AndroidMainLoopScheduler.Executable,
ConfirmCallback,
ResultCallback,
ValueChangeListener {
    public final int type;
    public final Object target;
    public final Object first;
    public final Object second;

    @Override
    public void execute() {
        // Types 0 to 2 go to an OpiPaymentAdministrationDelegate (menu, text, cashier input). Type
        // 3 and every other value go to an OpiPaymentDelegate (cashier input, then text). first
        // and second change meaning between cases: for menus the callback comes first, for input
        // the request comes first.
        switch (this.type) {
            case 0: {
                OpiPaymentAdministrationDelegate.showMenu((OpiPaymentAdministrationDelegate)this.target, (MenuInputCallback)this.first, (Menu)this.second);
                return;
            }
            case 1: {
                OpiPaymentAdministrationDelegate.showText((OpiPaymentAdministrationDelegate)this.target, (MainTextRequest)this.first, (DisplayTextRequest)this.second);
                return;
            }
            case 2: {
                OpiPaymentAdministrationDelegate.askCashierInput((OpiPaymentAdministrationDelegate)this.target, (CashierInput)this.first, (InputCallback)this.second);
                return;
            }
            case 3: {
                OpiPaymentDelegate.askCashierInput((OpiPaymentDelegate)this.target, (CashierInput)this.first, (InputCallback)this.second);
                return;
            }
            default: {
                OpiPaymentDelegate.showText((OpiPaymentDelegate)this.target, (MainTextRequest)this.first, (DisplayTextRequest)this.second);
                return;
            }
        }
    }

    public MultiTypeExecutable(int type, Object target, Object first, Object second) {
        this.type = type;
        this.target = target;
        this.first = first;
        this.second = second;
    }

    @Override
    public final void onConfirm(boolean confirmed) {
        BaseActivity activity = (BaseActivity) this.target;
        Receipt receipt = (Receipt) this.first;
        CallbackDispatcher dispatcher = (CallbackDispatcher) this.second;
        // A confirmed password continues the receipt procedure. Otherwise the dispatcher gets a
        // cancel result that carries an invalid-password message and an id of -1.
        if (confirmed) {
            ReceiptPositionProcedures.continueAfterPasswordCheck(activity, receipt, dispatcher);
            return;
        }
        Message2 message = Message2.create();
        message.setText(R.string.txt_passwordInvalid);
        dispatcher.handleCancelResult(new ReceiptOpenAction(-1L, message));
    }

    @Override
    public final void onResult(Message2 message, String string) {
        // Hands the incoming message and string, together with the stored callback and string, to
        // DigitalReceiptDriverAnybill.onResultReceived on the stored driver.
        DigitalReceiptDriverAnybill.onResultReceived((DigitalReceiptDriverAnybill)this.target, (ResultCallback)this.first, (String)this.second, message, string);
    }

    @Override
    public final void onValueChanged(View view, double d) {
        TipConfigAdapter adapter = (TipConfigAdapter) this.target;
        BookingValues values = (BookingValues) this.first;
        NumberPickerWithLabel picker = (NumberPickerWithLabel) this.second;
        // The amount is read back from the picker rather than taken from the passed value. The
        // adapter is then refreshed so it shows the new amount.
        values.amount = picker.getValue(true);
        adapter.refresher.refresh();
    }
}
