/*
 * No-op NFC driver: it always reports NFC as disabled and ignores start and stop requests, so a
 * caller holding an NfcSensorDriver never receives tags through it.
 */
package com.brideto.devicedriverlib.nfcsensor;

import android.app.Activity;

import com.brideto.devicedriverlib.drivers.DeviceDriver;

public class NfcSensorDriver_Dummy extends DeviceDriver implements NfcSensorDriver {

    public NfcSensorDriver_Dummy(String inDriverName) {
        super(inDriverName);
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public void startListening(Activity context, NfcTagListener listener) {
        // do nothing
    }

    @Override
    public void stopListening(Activity context, NfcTagListener listener) {
        // do nothing
    }


}
