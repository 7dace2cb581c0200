package app.dialogs;

import android.view.View;

import analytics.Sounds;

import app.notification.ListCallback;
import app.notification.OnSpinnerItemListener;
import app.selection.DiscountSelectionListener;
import app.ui.helpers.AppUtils;

import com.brideto.cashbox.view.customers.CustomersActivity;
import com.brideto.cashbox.view.general.SpinnerWithLabel;
import com.pepperm.cashbox.demo.R;

import java.util.Arrays;
import java.util.List;

import scanner.CodeListener;

/**
 * Customer number input from NFC (activity result) and barcode scans, and the edits of the
 * customer's group and cashboxes on the customers screen.
 */
public final class NoteEventHandler implements DiscountSelectionListener, CodeListener, OnSpinnerItemListener, ListCallback {
    public final CustomersActivity activity;

    public NoteEventHandler(CustomersActivity activity) {
        this.activity = activity;
    }

    /** An NFC tag id read for the customer is added as a further customer number line. */
    @Override
    public void addSerialNumber(Object codeObject) {
        if (codeObject == null || activity.customer.id == -1) {
            return;
        }
        String code = (String) codeObject;
        String numbers = activity.customer.customerNumber;
        if (Arrays.asList(numbers.split("\n")).contains(code)) {
            AppUtils.showToastWithDuration(activity, R.string.txt_numberDuplicate, 900);
            return;
        }
        activity.saveFieldsToCustomer();
        activity.customer.setCustomerNumber(numbers.isEmpty() ? code : numbers + "\n" + code);
        activity.updateDetailsView();
    }

    /** A scanned code is appended as a new line of the customer number input. */
    @Override
    public void onCodeScanned(String scannedCodeData) {
        Sounds.soundPlayer.playBeep();
        CharSequence text = activity.customerNumberInput.getText();
        activity.customerNumberInput.setText(text + (text.length() == 0 || text.toString().endsWith("\n") ? "" : "\n") + scannedCodeData);
    }

    /** The customer's group changed. */
    @Override
    public void onItemSelected(SpinnerWithLabel spinnerWithLabel, View view, int position, long id) {
        activity.saveFieldsToCustomer();
        activity.refreshCustomerList();
    }

    /** The customer's cashboxes changed. */
    @Override
    public void onItemsChanged(List list) {
        activity.saveFieldsToCustomer();
    }
}
