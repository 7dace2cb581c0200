/*
 * Receives tags found by the Android NFC adapter in reader mode, converts the tag ID to hex and
 * builds a status message. It then hands the result to the driver's listener on the UI thread
 * through an NfcCallbackTask of kind 0.
 */
package com.brideto.devicedriverlib.nfcsensor;

import android.nfc.NfcAdapter;
import android.nfc.Tag;

import com.pepperm.cashbox.demo.R;

import app.files2.Message2;
import app.files2.Utility;
import app.log.AppLogger;

public final class NfcReaderCallback implements NfcAdapter.ReaderCallback {

    public final NfcSensorDriver_Native driver;

    public NfcReaderCallback(NfcSensorDriver_Native driver) {
	super();
	this.driver = driver;
    }

    @Override
    public void onTagDiscovered(Tag tag) {
	String tagId = Utility.bytesToHex(tag.getId());
	AppLogger.debugSpeedy("NFC tag discovered with HexID " + tagId);

	Message2 tagStatus=Message2.newInfo();
	// An ID of fewer than 3 bytes gives fewer than 6 hex characters, for example 2 bytes give 4.
	// It is still delivered, but with an error status.
	if(tagId.length()<6) {// 3 bytes
	    AppLogger.wtfTagged("Speedy", "ReaderCallback.onTagDiscovered() fired, but tagID is too short (" + tagId.length() +"). Cannot use it, ignore it.");
	    tagStatus.setError();
	    tagStatus.setResource(R.string.txt_nfcTagIDError);
	}

	// both a listener and a context Activity are needed to deliver the result on the UI thread
	if (driver.getListenerInternal() == null || driver.getContextActivity() == null) {
	    AppLogger.errorTagged("Speedy", "NfcSensorDriver_Native.onTagDiscovered: no listener or no contextActivity. Ignore NFC event");
	    return;
	}
	driver.getContextActivity().runOnUiThread(new NfcCallbackTask(this, tagId, tagStatus));
    }
}
