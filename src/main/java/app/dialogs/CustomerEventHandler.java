package app.dialogs;

import android.view.KeyEvent;
import android.view.View;

import java.util.Arrays;

import analytics.Sounds;

import app.async.ItemStatus;
import app.customer.Customer;
import app.files2.Message2;
import app.model.tse.SimpleAlertDialog;
import app.notification.OnSpinnerItemListener;
import app.notification.RatingChangedListener;
import app.notification.SelectionCallback;
import app.cashbox.data.Cashbox;
import app.ui.helpers.AppUtils;

import com.brideto.cashbox.view.customers.CustomersActivity;
import com.brideto.cashbox.view.general.SelectionButtonWithLabel;
import com.brideto.cashbox.view.general.SpinnerWithLabel;
import com.brideto.devicedriverlib.nfcsensor.NfcTagListener;
import com.pepperm.cashbox.demo.R;

import scanner.CodeListener;

/**
 * One object serves NFC tags, scanned search codes, rating changes, the group filter and the
 * cashbox refresh button of the customers screen.
 */
public final class CustomerEventHandler implements NfcTagListener, CodeListener, RatingChangedListener, OnSpinnerItemListener, SelectionCallback {
    public final CustomersActivity activity;

    public CustomerEventHandler(CustomersActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onRatingChanged() {
        activity.saveFieldsToCustomer();
        activity.refreshCustomerList();
    }

    /** The group filter changed: the list shows the customers of the chosen group. */
    @Override
    public void onItemSelected(SpinnerWithLabel spinnerWithLabel, View view, int position, long id) {
        activity.refreshCustomerList();
    }

    /** A scanned code becomes the search text, and the search runs as if Enter had been typed. */
    @Override
    public void onCodeScanned(String scannedCodeData) {
        Sounds.soundPlayer.playBeep();
        activity.searchEditText.setText(scannedCodeData);
        activity.searchEditText.setSelection(activity.searchEditText.getText().length());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    @Override
    public void onCardPresenceChanged(boolean isPresent) {
        activity.updateDetailsView();
    }

    /** Selects the active customer that has the tag among its customer numbers (one per line). */
    @Override
    public void onTagResult(Message2 status, String tagId) {
        if (status.isWarningOrError()) {
            AppUtils.showMessageToast(activity, status, 0);
        }
        if (status.isError()) {
            return;
        }
        for (Customer customer : Customer.getAllCached()) {
            if (customer.status == ItemStatus.ACTIVE && Arrays.asList(customer.customerNumber.split("\n")).contains(tagId)) {
                activity.saveFieldsToCustomer();
                activity.customer = customer;
                activity.refreshCustomerList();
                activity.updateDetailsView();
                return;
            }
        }
        AppUtils.showToastNoIcon(activity, activity.getString(R.string.lbl_notFound), 900);
    }

    /** The cashbox list's refresh button: reconnects, then reloads the cashbox choices. */
    @Override
    public void onButtonSelected(SelectionButtonWithLabel button) {
        final SimpleAlertDialog dialog = new SimpleAlertDialog(activity);
        dialog.setProgressVisible(true);
        dialog.setMessageResource(R.string.lbl_waitForResponse);
        dialog.show();
        Cashbox.connectWithServiceAccount(activity, new ResultConsumer(this, dialog, button, 0));
    }
}
