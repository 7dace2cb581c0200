/*
 * Scan trigger that does nothing: triggerScan ignores its context and listener, so no dialog opens
 * and no code is ever delivered.
 */
package com.brideto.cashbox.model.devices.barcodescanner;

import android.content.Context;

import com.brideto.devicedriverlib.drivers.DeviceDriver;

import scanner.CodeListener;
import scanner.ScanTrigger;

public class BarcodeScannerDriverDummy extends DeviceDriver implements ScanTrigger {

    public BarcodeScannerDriverDummy(String driverName) {
        super(driverName);
    }
    
    @Override
    public void triggerScan(Context context,CodeListener listener) {
    }
 
}
