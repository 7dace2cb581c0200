/*
 * Reacts to a click on one of the address finder dialog's buttons, with the action chosen by the
 * mode given at construction. Mode 0 starts a network scan and switches the dialog into its
 * progress layout. Mode 1 closes the dialog with ResultCode.OK, and any other mode closes it with
 * ResultCode.CANCELLED. The scan path relies on the dialog's UI handler and update runnable to
 * show progress while its scanning routine runs.
 */
package com.brideto.cashbox.model.devices.customerdisplay;

import android.os.Handler;
import android.view.View;

import com.brideto.devicedriverlib.drivers.ResultCode;
import com.pepperm.cashbox.demo.R;

/**
 * Handles touch events on the scan, ok and cancel buttons.
 */
public final class AddressFinderButtonClickListener implements View.OnClickListener {

    public final CustomerDisplayDriverAndroidNetwork_AddressFinderDialog dialog;
    public final int mode;

    public AddressFinderButtonClickListener(CustomerDisplayDriverAndroidNetwork_AddressFinderDialog dialog, int mode) {
        this.mode = mode;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View v) {
        switch (mode) {
            case 0:
                // Scan mode swaps the manual entry controls for the progress bar, percentage text
                // and result list. The scan button stays disabled until the progress update
                // reaches 100% and enables it again.
                CustomerDisplayDriverAndroidNetwork_AddressFinderDialog.getMessageTextView(dialog).setText(R.string.txt_scanNetworkDevicesHint);
                CustomerDisplayDriverAndroidNetwork_AddressFinderDialog.getAddressEditText(dialog).setVisibility(View.GONE);
                CustomerDisplayDriverAndroidNetwork_AddressFinderDialog.getOkBtn(dialog).setVisibility(View.GONE);
                CustomerDisplayDriverAndroidNetwork_AddressFinderDialog.getProgressBar(dialog).setVisibility(View.VISIBLE);
                CustomerDisplayDriverAndroidNetwork_AddressFinderDialog.getProgressPercentageTextView(dialog).setVisibility(View.VISIBLE);
                CustomerDisplayDriverAndroidNetwork_AddressFinderDialog.getAddressListView(dialog).setVisibility(View.VISIBLE);
                CustomerDisplayDriverAndroidNetwork_AddressFinderDialog.getScanBtn(dialog).setEnabled(false);
                CustomerDisplayDriverAndroidNetwork_AddressFinderDialog.setScanRetryCount(dialog, CustomerDisplayDriverAndroidNetwork_AddressFinderDialog.getScanRetryCount(dialog) + 1);
                // A fresh Handler is created for each scan, and since onClick runs on the UI
                // thread it posts to that thread. The update runnable first runs 500 ms after the
                // click.
                CustomerDisplayDriverAndroidNetwork_AddressFinderDialog.setUpdateUiHandler(dialog, new Handler());
                CustomerDisplayDriverAndroidNetwork_AddressFinderDialog.getUpdateUiHandler(dialog).postDelayed(CustomerDisplayDriverAndroidNetwork_AddressFinderDialog.getUpdateUIRunnable(dialog), 500);
                CustomerDisplayDriverAndroidNetwork_AddressFinderDialog.startScanning(dialog);
                return;
            case 1:
                dialog.resultCode = ResultCode.OK;
                dialog.dismiss();
                return;
            // Any mode other than 0 or 1 ends here, so the dialog closes as cancelled.
            default:
                dialog.resultCode = ResultCode.CANCELLED;
                dialog.dismiss();
        }
    }

}
