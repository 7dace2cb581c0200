/*
 * A Runnable that defers one of two static calls, chosen by kind, using a receiver and three
 * arguments stored at construction. Kind 0 calls DeviceDriverBluetooth.stopScanAndReport with a
 * BLE scanner, scan callback, consumer and list. Any other kind runs the Swissbit TSE tar export
 * with a path, cancellation signal and completion Runnable. The arguments are only cast in run, so
 * a mismatched argument shows up there as a ClassCastException.
 */
package com.brideto.devicedriverlib.drivers;

import android.bluetooth.le.BluetoothLeScanner;
import android.os.CancellationSignal;

import com.brideto.devicedriverlib.tse.TSEDriver_Swissbit;

import java.nio.file.Path;

import java.util.ArrayList;
import java.util.function.Consumer;

public final class DispatchRunnable implements Runnable {
    /**
     * 0 selects the BLE scan stop; every other value selects the TSE export.
     */
    public final int kind;
    public final Object receiver;
    public final Object argument1;
    public final Object argument2;
    public final Object argument3;

    public DispatchRunnable(int kind, Object receiver, Object argument1, Object argument2, Object argument3) {
        this.kind = kind;
        this.receiver = receiver;
        this.argument1 = argument1;
        this.argument2 = argument2;
        this.argument3 = argument3;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                DeviceDriverBluetooth.stopScanAndReport(
                    (BluetoothLeScanner) this.receiver,
                    (BleScanCallback) this.argument1,
                    (Consumer) this.argument2,
                    (ArrayList) this.argument3
                );
                return;
            default:
                TSEDriver_Swissbit.runExportTarFile(
                    (TSEDriver_Swissbit) this.receiver,
                    (Path) this.argument1,
                    (CancellationSignal) this.argument2,
                    (Runnable) this.argument3
                );
                return;
        }
    }
}
