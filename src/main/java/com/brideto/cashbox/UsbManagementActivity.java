/*
 * Logs a warning when started by a USB device-attached intent, adding the device's manufacturer,
 * product and device name if the intent carries a device. It then finishes immediately in every
 * case, so the activity never stays open or shows content.
 */
package com.brideto.cashbox;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import app.log.AppLogger;

public class UsbManagementActivity extends FragmentActivity {

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(getIntent().getAction())) {
            UsbDevice usbDevice = getIntent().getParcelableExtra(UsbManager.EXTRA_DEVICE);
            AppLogger.warn("UsbManagementActivity.onCreate: USB intent received" + 
                    (usbDevice != null?
                            (" for " + usbDevice.getManufacturerName() + " " + usbDevice.getProductName() + " (" + usbDevice.getDeviceName() + ")"):
                            ""
                    ) + ".");
        }
        finish();
    }
}
