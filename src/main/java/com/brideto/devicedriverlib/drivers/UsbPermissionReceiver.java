/*
 * Handles two broadcasts for one DeviceDriverUSB. A result on the library's USB permission action
 * either resumes the connection through connect(true), when permission was granted and a device is
 * present, or stores an error status on the driver when it was denied. A detach broadcast
 * disconnects the driver only when the detached device's name matches the driver's current device.
 */
package com.brideto.devicedriverlib.drivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;

import app.files2.Message2;

public final class UsbPermissionReceiver extends BroadcastReceiver {
    public final DeviceDriverUSB usbDriver;

    public UsbPermissionReceiver(DeviceDriverUSB usbDriver) {
        super();
        this.usbDriver = usbDriver;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if ("com.brideto.devicedriverlib.USB_PERMISSION".equals(action)) {
            // Locks on this receiver, so permission results handled through it run one at a time.
            synchronized (this) {
                UsbDevice device = (UsbDevice) intent.getParcelableExtra("device");
                // A missing "permission" extra defaults to false and is handled as a denial.
                if (intent.getBooleanExtra("permission", false)) {
                    if (device != null) {
                        this.usbDriver.connect(true);
                    }
                } else {
                    DeviceDriverUSB driver = this.usbDriver;
                    Message2 errorMsg = Message2.newError();
                    errorMsg.setText("Keine Berechtigung vom Benutzer erhalten");
                    driver.deviceStatus = errorMsg;
                }
            }
        }
        // A separate if, not an else-if, but an action can match only one of the two constants.
        if ("android.hardware.usb.action.USB_DEVICE_DETACHED".equals(action)) {
            UsbDevice detachedDevice = (UsbDevice) intent.getParcelableExtra("device");
            if (detachedDevice != null &&
                this.usbDriver.usbDevice != null &&
                detachedDevice.getDeviceName().equals(this.usbDriver.usbDevice.getDeviceName())) {
                this.usbDriver.disconnect();
            }
        }
    }
}
