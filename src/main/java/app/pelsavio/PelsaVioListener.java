/*
 * One listener object lets the activity receive scanner codes, NFC tag reads, user scans and
 * dialog callbacks. A scanned code is put into the search field and submitted with an Enter key
 * event. A scanned user is logged in and the view refreshed. An NFC tag value selects the first
 * active customer whose number pattern matches, and a picked customer goes to the activity's click
 * processing. onCancel2 runs a receipt command with the lock screen's receipt.
 */
package app.pelsavio;

import android.view.KeyEvent;

import analytics.Sounds;
import analytics.SoundPlayer;
import app.async.ItemStatus;
import app.cashbox.dialog.Command2;
import app.cashbox.dialog.ReceiptCommand;
import app.customer.Customer;
import app.customer.CustomerGroup;
import app.torratec.TorratecScanCallback;
import app.files2.Message2;
import app.group.User;
import app.receipt.Receipt;
import scanner.CodeListener;
import app.settings3.SettingKey;
import app.ui.helpers.AppUtils;
import com.brideto.cashbox.view.pelsavio.PelsaVioActivity;
import com.brideto.devicedriverlib.nfcsensor.NfcTagListener;
import com.pepperm.cashbox.demo.R;

import java.util.Iterator;

public final class PelsaVioListener implements NfcTagListener, TorratecScanCallback, ResultCallback, CodeListener {
    public final PelsaVioActivity activity;

    public PelsaVioListener(PelsaVioActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onCancel() {
    }

    @Override
    public final void onCardPresenceChanged(boolean cardPresent) {
    }

    @Override
    public final void onCodeScanned(String code) {
        SoundPlayer sounds = Sounds.soundPlayer;
        sounds.playSuccess();

        PelsaVioActivity activity = this.activity;

        activity.searchEditText.setText(code);
        // The cursor is placed after the last character of the code before Enter is dispatched.
        activity.searchEditText.setSelection(activity.searchEditText.getText().length(), activity.searchEditText.getText().length());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    @Override
    public final void onScanned(User user, String code) {
        if (user != null) {
            SoundPlayer sounds = Sounds.soundPlayer;
            sounds.playSuccess();

            // With quick user switch on, login receives false, otherwise true. The view is then
            // refreshed and a toast shows the user's name; a null user only plays the error sound.
            user.login(!SettingKey.QUICK_USER_SWITCH.getBooleanValue());
            CustomerGroup customerGroup2 = PelsaVioActivity.currentCustomerGroup;
            activity.refreshView();
            AppUtils.showToastNoIcon(activity, activity.getString(R.string.lbl_login_success).replace("$1", user.getName()), 900);
        } else {
            SoundPlayer sounds2 = Sounds.soundPlayer;
            sounds2.playError();
        }
    }

    @Override
    public final void onCancel2() {
        // A mode-3 command bound to the activity. The lock screen command's receipt is attached
        // only when its id is not -1, and the command runs only when getAvailability returns 0.
        ReceiptCommand command = new ReceiptCommand(3);
        command.init(this.activity, null);
        Receipt lockscreenReceipt = Command2.LOCKSCREEN.command.getReceipt();
        if (lockscreenReceipt.receiptId != -1) {
            command.setReceipt(lockscreenReceipt);
        }
        if (command.getAvailability() == 0) {
            command.execute();
        }
    }

    @Override
    public void onResult(Customer newValue) {
        CustomerGroup group = PelsaVioActivity.currentCustomerGroup;
        activity.processCustomerClicked(newValue);
    }

    @Override
    public void onTagResult(Message2 message, String newValue) {
        // Warnings and errors are shown as a toast, and only non-errors continue to the customer
        // lookup, so a warning is shown and can still select a customer.
        if (message.isWarningOrError()) {
            CustomerGroup group = PelsaVioActivity.currentCustomerGroup;
            AppUtils.showMessageToast(activity, message, 0);
        }
        if (!message.isError()) {
            // Walks all customers in order and takes the first active one whose number pattern
            // matches the tag value; without a match nothing happens.
            Iterator it = Customer.getAllCustomers().iterator();
            while (it.hasNext()) {
                Customer customer = (Customer) it.next();
                if (customer.status == ItemStatus.ACTIVE && customer.matchesNumberPattern(newValue)) {
                    CustomerGroup group = PelsaVioActivity.currentCustomerGroup;
                    activity.processCustomerClicked(customer);
                    return;
                }
            }
        }
    }
}
