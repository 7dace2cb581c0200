/*
 * Implements TorratecInput with no effect: handleKeyboardInput always returns false, and
 * startListening and stopListening do nothing, so no callback is ever stored or called and every
 * input is reported as unhandled.
 */
package com.brideto.cashbox.model.devices.torratec;

import android.app.Activity;

import com.brideto.devicedriverlib.drivers.DeviceDriver;

import app.torratec.TorratecInput;
import app.torratec.TorratecScanCallback;

public class TorratecDriverDummy extends DeviceDriver implements TorratecInput {

    public TorratecDriverDummy(String id) {
        super(id);
    }

    @Override
    public boolean handleKeyboardInput(String inputString) {
        return false;
    }


    @Override
    public void startListening(Activity activityContext, TorratecScanCallback callbackListener) {
    }

    @Override
    public void stopListening() {
    }
}
