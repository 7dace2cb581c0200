/*
 * Collects Bluetooth LE scan results into a shared list of "address / name" strings and passes
 * that whole list to a consumer each time a new entry is added. Devices without a name are
 * skipped. With a non-null filter, only devices whose names begin with it are kept, and the rest
 * are logged. A revoked permission during the scan is caught and logged instead of being thrown to
 * the scanner.
 */
package com.brideto.devicedriverlib.drivers;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;

import app.log.AppLogger;

import java.util.ArrayList;
import java.util.function.Consumer;

public final class BleScanCallback extends ScanCallback {
    public final Consumer resultConsumer;
    public final ArrayList foundDevices;
    /**
     * Despite its name, this is matched as a prefix of the device name, not the address; null
     * accepts every named device.
     */
    public final String addressFilter;

    public BleScanCallback(String addressFilter, ArrayList foundDevices, Consumer resultConsumer) {
        super();
        this.addressFilter = addressFilter;
        this.foundDevices = foundDevices;
        this.resultConsumer = resultConsumer;
    }

    @Override
    public final void onScanResult(int callbackType, ScanResult result) {
        ArrayList foundDevices = this.foundDevices;
        try {
            BluetoothDevice device = result.getDevice();
            if (device != null) {
                String deviceName = device.getName();
                if (deviceName != null) {
                    String filter = this.addressFilter;
                    if (filter == null || deviceName.startsWith(filter)) {
                        String deviceEntry = device.getAddress() + " / " + deviceName;
                        // The same device advertises many times, and each time it builds the same
                        // entry, so repeats return here without logging or notifying the consumer.
                        if (foundDevices.contains(deviceEntry)) {
                            return;
                        }
                        AppLogger.debug(
                            "DeviceDriverBluetooth.setBleAddressListListener.onScanResult: bluetooth device " +
                            device.getAddress() + "/" + deviceName + " found!'"
                        );
                        foundDevices.add(deviceEntry);
                        // The consumer gets the shared list itself, holding every entry found so
                        // far, not just the new one.
                        this.resultConsumer.accept(foundDevices);
                    } else {
                        AppLogger.warn(
                            "DeviceDriverBluetooth.setBleAddressListListener.onScanResult: bluetooth device " +
                            device.getAddress() + "/" + deviceName + " ignored due to filter '" + filter + "'"
                        );
                    }
                }
            }
        } catch (SecurityException securityException) {
            AppLogger.errorException("DeviceDriverBluetooth.setBleAddressListListener.onScanResult: user has revoked BT permission.", securityException);
        }
    }
}
