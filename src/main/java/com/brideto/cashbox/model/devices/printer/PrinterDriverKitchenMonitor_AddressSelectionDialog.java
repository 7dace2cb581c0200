/*
 * Shows a dialog without a title bar that holds an address field and a PIN field for a kitchen
 * monitor, and keeps both values as one string joined by a semicolon. setSelectedAddress splits an
 * incoming string into the two values, onCreate copies them into the fields and attaches text
 * watchers and click listeners, and getAddress joins them again. OK and Cancel each store a result
 * code and then dismiss the dialog.
 */
package com.brideto.cashbox.model.devices.printer;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.commonslib.view.EditTextWithLabel;
import com.brideto.devicedriverlib.drivers.DeviceDriverBase;
import com.brideto.devicedriverlib.drivers.ResultCode;
import com.pepperm.cashbox.demo.R;

public class PrinterDriverKitchenMonitor_AddressSelectionDialog extends DeviceDriverBase {
    /**
     * Separates the address from the PIN both when parsing in setSelectedAddress and when joining
     * in getAddress, so the two methods round-trip.
     */
    private static final String DATA_SEPARATOR = ";";

    private String selectedAddressAndPINConfig = "";

    private String selectedIPAddress = "";
    private String selectedPIN = "";

    private EditTextWithLabel addressEditText;
    private EditTextWithLabel pinEditText;

    private ButtonWithScaledImage okBtn;


    public PrinterDriverKitchenMonitor_AddressSelectionDialog(Context context) {
        super(context);

        // The title bar must be removed here, before onCreate calls setContentView, because
        // Android rejects window features requested after content has been set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    // static entry points used by the listener classes
    public static void handleCancelClick(PrinterDriverKitchenMonitor_AddressSelectionDialog dialog, View view) {
        dialog.onCancelClick(view);
    }

    public static void handleOkClick(PrinterDriverKitchenMonitor_AddressSelectionDialog dialog, View view) {
        dialog.onOkClick(view);
    }

    /**
     * getAddress builds its result from these two fields, not from the text fields, so they have
     * to be updated as the input changes.
     */
    public static void setSelectedIPAddress(PrinterDriverKitchenMonitor_AddressSelectionDialog dialog, String selectedIPAddress) {
        dialog.selectedIPAddress = selectedIPAddress;
    }

    public static void setSelectedPIN(PrinterDriverKitchenMonitor_AddressSelectionDialog dialog, String selectedPIN) {
        dialog.selectedPIN = selectedPIN;
    }

    private void onOkClick(View view) {
        // The result code is stored before dismiss so that it is already in place when the dialog
        // closes.
        resultCode = ResultCode.OK;
        dismiss();
    }

    private void onCancelClick(View view) {
        // Same order as for OK: record CANCELLED first, then dismiss.
        resultCode = ResultCode.CANCELLED;
        dismiss();
    }

    @Override
    public void setSelectedAddress(String selectedAddressAndPINConfig) {
        this.selectedAddressAndPINConfig = selectedAddressAndPINConfig;

        // An empty string leaves both values as they were. Otherwise "abc;42" gives address "abc"
        // and PIN "42". "abc" alone sets only the address. Because split drops trailing empty
        // parts, "abc;" also sets only the address and keeps the previous PIN.
        if (!selectedAddressAndPINConfig.isEmpty()) {
            String[] splitAddress = selectedAddressAndPINConfig.split(DATA_SEPARATOR);
            if (splitAddress.length > 0) {
                selectedIPAddress = splitAddress[0];
            }

            if (splitAddress.length > 1) {
                selectedPIN = splitAddress[1];
            }
        }
    }

    @Override
    public String getAddress() {
        // An empty PIN yields "abc;", which setSelectedAddress reads back as an address only.
        String resultStr = selectedIPAddress + DATA_SEPARATOR + selectedPIN;

        return resultStr;
    }

    @Override
    public String convertToHumanReadable(String address) {
        return address;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.fragment_address_pin_kitchenmonitor_dialog);
        addressEditText = findViewById(R.id.addressEditText);
        pinEditText = findViewById(R.id.pinEditText);
        okBtn = findViewById(R.id.okBtn);
        ButtonWithScaledImage cancelBtn = findViewById(R.id.cancelButton);

        // The fields show whatever setSelectedAddress parsed, so that call has to come before the
        // dialog is created for the fields to be prefilled.
        addressEditText.setText(selectedIPAddress);
        pinEditText.setText(selectedPIN);

        // keep the selected address and PIN in sync with the input fields
        addressEditText.textWatcher = new AddressTextWatcher(this, 0);
        pinEditText.textWatcher = new AddressTextWatcher(this, 1);

        okBtn.setOnClickListener(new AddressSelectionClickListener2(this, 0));
        cancelBtn.setOnClickListener(new AddressSelectionClickListener2(this, 1));
    }
}
