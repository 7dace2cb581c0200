/*
 * When a found device is tapped in the address finder list, its address is written into the
 * dialog's address field and the dialog closes with ResultCode.OK.
 */
package com.brideto.cashbox.model.devices.customerdisplay;

import android.view.View;
import android.widget.AdapterView;

import com.brideto.devicedriverlib.drivers.ResultCode;

/**
 * Handles touch events on connectable IP addresses.
 */
public final class AddressFinderItemClickListener implements AdapterView.OnItemClickListener {

    public final CustomerDisplayDriverAndroidNetwork_AddressFinderDialog dialog;

    public AddressFinderItemClickListener(CustomerDisplayDriverAndroidNetwork_AddressFinderDialog dialog) {
        this.dialog = dialog;
    }

    @Override
    public void onItemClick(AdapterView adapterView, View view, int position, long id) {
        // The position indexes the dialog's success list, which is the same list the scan list
        // adapter reads. A null entry leaves the dialog open.
        FoundDevice device = (FoundDevice) CustomerDisplayDriverAndroidNetwork_AddressFinderDialog.getResultListSuccess(dialog).get(position);
        if (device != null) {
            CustomerDisplayDriverAndroidNetwork_AddressFinderDialog.getAddressEditText(dialog).setText(device.address);
            dialog.resultCode = ResultCode.OK;
            dialog.dismiss();
        }
    }

}
