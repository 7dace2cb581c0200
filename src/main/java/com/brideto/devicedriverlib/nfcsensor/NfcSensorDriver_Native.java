/*
 * Connects Android NFC reader mode to an NfcTagListener on behalf of one activity at a time.
 * startListening records the listener and activity, enables reader mode with an NfcReaderCallback
 * built around this driver and registers a receiver for adapter state changes; stopListening
 * undoes this for the activity that registered. Callers are expected to pair the two calls, and
 * shutdown only logs a registration that was never released.
 */
package com.brideto.devicedriverlib.nfcsensor;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;

import app.timerecord.AppBroadcastReceiver;

import app.log.AppLogger;

import appcontext.AppContext;

import com.brideto.devicedriverlib.drivers.DeviceDriver;

public class NfcSensorDriver_Native extends DeviceDriver implements NfcSensorDriver {

    private static final int TAGID_MIN_LENGTH = 6;
    private NfcTagListener listener = null;
    private NfcAdapter.ReaderCallback nfcReaderCallback = null;
    private BroadcastReceiver nfcBroadcastReceiver;
    /**
     * The activity that last called startListening; it decides whether stopListening may turn
     * reader mode off.
     */
    private Activity contextActivity = null;

    public static NfcTagListener getListener(NfcSensorDriver_Native driver) {
        return driver.listener;
    }

    public NfcTagListener getListenerInternal() {
        return listener;
    }

    public Activity getContextActivity() {
        return contextActivity;
    }

    public NfcSensorDriver_Native(String inDriverName) {
        super(inDriverName);
        nfcReaderCallback = new NfcReaderCallback(this);
        // One receiver instance is built per driver and reused for every register and unregister
        // call.
        nfcBroadcastReceiver = new AppBroadcastReceiver(1, this);
    }

    @Override
    public boolean isEnabled() {
        try {
            NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(AppContext.instance.getContext());
            // A null default adapter means the device has no NFC; any exception is also treated as
            // disabled.
            if(nfcAdapter == null) {
                return false;
            }
            return nfcAdapter.isEnabled();
        } catch (Exception e) {
            AppLogger.errorTagged("Speedy", "NfcSensorDriver_Native.isEnabled: getDefaultAdapter failed with " + e.getClass().toString() + " " + e.getMessage());
            return false;
        }
    }

    @Override
    public void shutdown() {
        if(contextActivity != null) {
            AppLogger.errorTagged("Speedy", "NfcSensorDriver_Native.shutdown: old, unused registration of " + contextActivity.getClass() + " found, this indicates a bug! The class should have called stopListening() in onPause()!");
        }
    }

    @Override
    public void startListening(Activity context, NfcTagListener listener) {
        this.listener = listener;
        this.contextActivity = context;

        // A null listener ends the start before reader mode is enabled or the receiver registered.
        if(listener == null) {
            AppLogger.errorTagged("Speedy", "NfcSensorDriver_BuiltIn: cannot start, no listener registered!");
            return;
        }

        NfcAdapter nfcAdapter;
        try {
            nfcAdapter = NfcAdapter.getDefaultAdapter(context);
        } catch (Exception e) {
            AppLogger.errorTagged("Speedy", "NfcSensorDriver_Native.startListening: getDefaultAdapter failed with " + e.getClass().toString() + " " + e.getMessage());
            return;
        }       if(nfcAdapter == null) {
            AppLogger.wtfTagged("Speedy", "NfcSensorDriver_BuiltIn: cannot start, no NFC adapter found!");
            return;
        }
        // Each platform call has its own try so a failure enabling reader mode still lets the
        // state-change receiver register.
        try {
            // NFC-A, B, F, V and barcode tags are polled, and skipping the NDEF check hands tags
            // to the callback without the platform reading NDEF first.
            nfcAdapter.enableReaderMode(context, nfcReaderCallback, NfcAdapter.FLAG_READER_NFC_A | NfcAdapter.FLAG_READER_NFC_B | NfcAdapter.FLAG_READER_NFC_F | NfcAdapter.FLAG_READER_NFC_V | NfcAdapter.FLAG_READER_NFC_BARCODE | NfcAdapter.FLAG_READER_SKIP_NDEF_CHECK, null);
        } catch (Exception e) {
            AppLogger.errorTagged("Speedy", "NfcSensorDriver_Native.startListening: enableReaderMode failed with " + e.getClass().toString() + " " + e.getMessage());
        }
        try {
            context.registerReceiver(nfcBroadcastReceiver, new IntentFilter(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED));
        } catch (Exception e) {
            AppLogger.errorTagged("Speedy", "NfcSensorDriver_Native.startListening: registerReceiver failed with " + e.getClass().toString() + " " + e.getMessage());
        }
    }

    @Override
    public void stopListening(Activity context, NfcTagListener listener) {
        try {
            // Stopping an older activity must not turn off reader mode for a newer one; e.g. A
            // starts, B starts, A stops: reader mode stays on and contextActivity remains B.
            if(this.contextActivity != null && context != this.contextActivity) {
                AppLogger.debugSpeedy("NfcSensorDriver_Native.stopListening: " + contextActivity.getClass() + " is still registered! Skip disableReaderMode.");
            } else {
                NfcAdapter nfcAdapter = NfcAdapter.getDefaultAdapter(context);
                if(nfcAdapter != null) {
                    nfcAdapter.disableReaderMode(context);
                }
                contextActivity = null;
            }
            // The receiver is unregistered in both branches; Android throws if it was not
            // registered with this context, which the catch below logs.
            if(context != null && nfcBroadcastReceiver != null) {
                context.unregisterReceiver(nfcBroadcastReceiver);
            }

        } catch (Exception e) {
            AppLogger.errorTagged("Speedy", "NfcSensorDriver_Native.stopListening: crashed with " + e.getClass().toString() + " " + e.getMessage());

        }
    }


}
