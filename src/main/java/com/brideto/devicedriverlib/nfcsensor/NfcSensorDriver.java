/*
 * Common contract of the NFC drivers: start or stop tag delivery for an Activity and its listener.
 */
package com.brideto.devicedriverlib.nfcsensor;

import android.app.Activity;

public interface NfcSensorDriver {

    void startListening(Activity startedFromActivity, NfcTagListener listener);

    void stopListening(Activity currentVisibleActityWhichIsPaused, NfcTagListener listener);

    boolean isEnabled();

}
