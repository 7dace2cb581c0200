/*
 * Polls the ACS reader on a background thread and publishes each newly seen tag ID to the driver's
 * listener on the UI thread. Each pass reconnects if needed, checks card presence, refreshes the
 * ATR and reads the UID. After a read it waits 1700 ms, and every pass ends with a 100 ms wait.
 */
package com.brideto.devicedriverlib.nfcsensor;

import android.os.AsyncTask;

import app.files2.Message2;
import app.log.AppLogger;

public final class UsbTagPollTask extends AsyncTask<Void, String, Void> {
    public final NfcSensorDriver_USBAcs driver;

    public UsbTagPollTask(NfcSensorDriver_USBAcs driver) {
	super();
	this.driver = driver;
    }

    @Override
    protected Void doInBackground(Void[] params) {
	AppLogger.warnTagged("Speedy", "NfcSensorDriver_USBAcs: background task started.");
	try {
	    while (!this.isCancelled()) {
		try {
		    driver.connect(false);
		    boolean isPresent = driver.isTagPresent();
		    if (!isPresent) {
			// Clearing the ID when the tag is removed lets the same tag fire again when it is
			// presented again.
			driver.lastDetectedTagID = null;
		    } else {
			AppLogger.warnTagged("Speedy", "NfcSensorDriver_USBAcs: tag detected! Try to read tag ID...");

			driver.getATR();

			String idHex = driver.readTagIDHex();
			if (idHex == null || idHex.length() <= 0) {
			    AppLogger.errorTagged("Speedy", "NfcSensorDriver_USBAcs: failed to read tag ID!");
			    driver.lastDetectedTagID = null;
			} else if (driver.lastDetectedTagID == null || (driver.lastDetectedTagID != null && !driver.lastDetectedTagID.equals(idHex))) {
			    AppLogger.warnTagged("Speedy", "NfcSensorDriver_USBAcs: NFC tag " + idHex + " detected first time!");
			    driver.lastDetectedTagID = idHex;
			    publishProgress(idHex);

			    // a short wait
			    Thread.sleep(1700);
			} else {
			    AppLogger.warnTagged("Speedy", "NfcSensorDriver_USBAcs: NFC tag " + idHex + " detected multiple times. Ignore that.");

			    // a short wait
			    Thread.sleep(1700);
			}
		    }
		} catch (Throwable e) {
		    // Errors, including an interrupt during the 1700 ms wait, are only logged;
		    // isCancelled() then ends the loop.
		    AppLogger.errorTagged("Speedy", "NfcSensorDriver_USBAcs.BackgroundTask: failed with " + e.getClass().toString() + " " + e.getMessage());
		}
		// a short wait
		Thread.sleep(100);
	    }
	} catch (InterruptedException ignore) {
	    // stop polling
	}
	// Runs after cancellation or an interrupt, so the poll thread closes the reader itself.
	driver.disconnect();
	AppLogger.warnTagged("Speedy", "NfcSensorDriver_USBAcs: background task stopped. Bye!");
	return null;
    }

    @Override
    protected void onProgressUpdate(String[] values) {
	if (values.length > 0) {
	    String tagIdHexNormalized = values[0];
	    if (driver.listener != null && tagIdHexNormalized != null && tagIdHexNormalized.length() > 0) {
		AppLogger.debugSpeedy("NFC tag discovered with HexID " + tagIdHexNormalized);
		driver.listener.onTagResult(Message2.frozenInstance, tagIdHexNormalized);
	    }
	}
    }
}
