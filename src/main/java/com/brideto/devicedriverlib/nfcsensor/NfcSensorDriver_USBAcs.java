/*
 * Drives a USB smartcard/NFC reader through a CardReader. connect() picks the USB device from an
 * "ID/vendor/product" address, asks for USB permission and opens the reader. The other methods
 * query the slot state, power up the card for an ATR and exchange APDUs to read the tag UID. A
 * UsbTagPollTask, started by startListening, calls connect, isTagPresent, getATR and readTagIDHex
 * in a loop and hands new IDs to the listener field. Results are reported through the inherited
 * deviceStatus field rather than by exceptions, so callers check deviceStatus.isError() after each
 * call.
 */
package com.brideto.devicedriverlib.nfcsensor;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.AsyncTask;

import app.card.CardReader;
import app.card.DecodeException;
import appcontext.AppContext;
import app.files2.Message2;
import app.files2.Utility;
import app.log.AppLogger;
import app.timerecord.AppBroadcastReceiver;

import com.brideto.devicedriverlib.drivers.DeviceDriver;
import com.pepperm.cashbox.demo.R;

import java.util.Arrays;
import java.util.HashMap;

public class NfcSensorDriver_USBAcs extends DeviceDriver implements NfcSensorDriver {
    /**
     * Action of the PendingIntent given to requestPermission and of the filter mUsbReceiver
     * listens on, so the permission result is broadcast back to this driver.
     */
    protected static final String ACTION_USB_PERMISSION = "com.brideto.devicedriverlib.USB_PERMISSION";

    private static final int READ_WAIT_INTERVAL_MILLIS = 1700;
    private static final int POLL_INTERVAL_MILLIS = 100;
    public static final int SLOT_NUMBER = 0;

    /**
     * Status word for successful execution, compared with the value built from the last two
     * response bytes in readApduReturnCode.
     */
    private static int APDU_STATUS_SUCCESS = (int) 0x9000;
    private static int APDU_STATUS_GENERAL_ERROR;

    // shared by all instances
    protected static boolean mEventReceiverRegistered = false;
    /**
     * Static, so it is fetched by the first constructor and reused by every later instance.
     */
    protected static UsbManager usbManager = null;

    /**
     * Built in registerEventReceiver and passed to requestPermission in connect.
     */
    protected PendingIntent mPermissionIntent;
    protected UsbDevice usbDevice;
    private Activity contextActivity = null;
    /**
     * Set by startListening and cleared by stopListening; the poll task reads it on the UI thread
     * before delivering a tag ID.
     */
    NfcTagListener listener = null;

    /**
     * At most one poll task per driver: startListening creates it only when this is null, and
     * shutdown cancels and clears it.
     */
    private UsbTagPollTask backgroundTask = null;

    protected byte[] lastAtr = null;
    private int lastApduStatusWord = 0;
    /**
     * Null while disconnected; connect creates and opens it, and disconnect closes it and sets it
     * back to null.
     */
    private CardReader acsReader = null;
    /**
     * Written only by the poll task, to suppress repeated reports of the tag that is still on the
     * reader.
     */
    String lastDetectedTagID = null;

    protected final BroadcastReceiver mUsbReceiver = new AppBroadcastReceiver(2, this);

    public NfcSensorDriver_USBAcs(String deviceAddress) {
	super(deviceAddress);
	if (usbManager == null) {
	    usbManager = (UsbManager) AppContext.context.getContext().getSystemService(Context.USB_SERVICE);
	}
    }

    /**
     * reads a fresh ATR, either by re-connecting or by a warm reset of the card
     */
    byte[] getATR() {
	deviceStatus = Message2.frozenInstance;
	lastAtr = null;
	// lastAtr was cleared above, so any value found after connect is fresh and not the cached one.
	connect(false);
	if (deviceStatus.isError()) {
	    return null;
	}
	if (lastAtr != null) {
	    AppLogger.debugSpeedy("NfcSensorDriver_USBAcs: got fresh ATR by re-connecting.");
	    return lastAtr;
	}

	// re-connecting gave no ATR, so do a "warm reset" instead ...
	try {
	    // Fallback when connecting gave no ATR: the card must be present before it can be powered.
	    int slotStatus = acsReader.getState();
	    // bit 2: card present
	    if ((slotStatus & 2) != 2) {
		deviceStatus = Message2.newError();
		deviceStatus.setResource(R.string.txt_smartcardStatusNotInserted);
		return null;
	    }
	} catch (Exception e) {
	    return null;
	}

	// try to power-up card
	try {
	    lastAtr = acsReader.power(SLOT_NUMBER, 2);
	    AppLogger.debugSpeedy("NfcSensorDriver_USBAcs: got fresh ATR by warm reset.");
	} catch (Exception e) {
	    deviceStatus = Message2.newError();
	    deviceStatus.setText("Smartcard in ACS Reader kann nicht gebootet werden! " + e.getMessage());
	    AppLogger.wtfTagged("Speedy", "NfcSensorDriver_USBAcs: error when powering-up ACS reader smartcard. " + e.getMessage());
	    return null;
	}

	try {
	    // The protocol is set after power-up; if either step fails, the method returns null with
	    // an error status.
	    acsReader.setProtocol();
	} catch (Exception e) {
	    deviceStatus = Message2.newError();
	    deviceStatus.setText("ACS Reader-Protokoll kann nicht gesetzt werden! " + e.getMessage());
	    AppLogger.wtfTagged("Speedy", "NfcSensorDriver_USBAcs: error when setting protocol to T1. " + e.getMessage());
	    return null;
	}

	return lastAtr;
    }

    /**
     * checks if a tag/card is present; actively checks the current state. Doesn't evaluate the last cached ATR value!
     */
    boolean isTagPresent() {
	// Without a reader this returns false and leaves deviceStatus untouched; an absent card
	// returns false and also sets an error status.
	if (acsReader == null) {
	    return false;
	} else {
	    try {
		int slotStatus = acsReader.getState();
		// bit 2: card present
		if ((slotStatus & 2) != 2) {
		    deviceStatus = Message2.newError();
		    deviceStatus.setResource(R.string.txt_smartcardStatusNotInserted);
		    return false;
		} else {
		    return true;
		}
	    } catch (Exception e) {
		return false;
	    }
	}
    }

    /**
     * returns the response without the two trailing status bytes
     */
    private static byte[] readApduPayload(byte[] buffer, int bytesReturned) {
	// For example, a 5-byte response copies bytes 0 to 2 and drops the status word.
	return Arrays.copyOfRange(buffer, 0, bytesReturned - 2);
    }

    /**
     * Returns the status word and sets deviceStatus to match it, so writeReadApdu can store it in
     * lastApduStatusWord.
     */
    private int readApduReturnCode(byte[] responseArray, int responseLength) {
	AppContext appContext = AppContext.context;

	// smartcard reader error
	if (responseLength < 2) {
	    deviceStatus = Message2.newError();
	    deviceStatus.setText(appContext.getContext().getString(R.string.txt_smartcardStatusError) + " APDU code 0");
	    return APDU_STATUS_GENERAL_ERROR;
	}

	// combine the last two response bytes into the status word, e. g. 0x9000
	int sw = ((responseArray[responseLength - 2] & 0xFF) << 8) | (responseArray[responseLength - 1] & 0xFF);
	// For example, last bytes 0x90 0x00 give 0x9000, which is success. Masking with 0xFF keeps
	// 0x90 from sign-extending to a negative int.
	if (sw != APDU_STATUS_SUCCESS) {
	    AppLogger.wtfTagged("Speedy", "Smartcard: smartcard error. Return code: 0x" + Utility.toHex4(sw));
	    deviceStatus = Message2.newError();
	    deviceStatus.setText(appContext.getContext().getString(R.string.txt_smartcardStatusError) + " APDU code " + Utility.toHex4(sw));
	    return sw;
	}

	deviceStatus = Message2.frozenInstance;
	return APDU_STATUS_SUCCESS;
    }

    /**
     * Sends GET UID and returns the UID as hex. It returns null if transmission failed or the card
     * answered with a status word other than 9000.
     */
    String readTagIDHex() {
	// the ACS APDU smartcard commands look as follows: [CLA INS P1 P2 Length Data Le]
	byte[] APDUCMD_GETUID = new byte[] {
		(byte) 0xff, // CLA
		(byte) 0xCA, // INS
		(byte) 0x00, // P1
		(byte) 0x00, // P2
		(byte) 0x00 }; // Le: 0x00: Return whole UID
	byte[] response = writeReadApdu(APDUCMD_GETUID);

	// check for ACS smartcard error last two bytes of response were != 90 00 ("successful execution")?
	if (deviceStatus.isError() || lastApduStatusWord != APDU_STATUS_SUCCESS) {
	    AppLogger.wtfTagged("Speedy", "NfcSensorDriver_USBAcs.getChipUIDHex() failed to read. APDU status " + lastApduStatusWord);
	    return null;
	}

	// The payload already lacks the status word, so a response 04 A1 B2 90 00 yields the hex of
	// the three UID bytes.
	return Utility.bytesToHex(response);
    }

    /**
     * sends an APDU and returns the payload, excluding the return code
     */
    private byte[] writeReadApdu(byte[] apdu) {
	// Status is reset first, so any error seen by the caller comes from this exchange.
	deviceStatus = Message2.frozenInstance;

	connect(false);
	if (acsReader != null && acsReader.isOpened()) {
	    // The buffer receives the card's payload followed by the two status bytes.
	    byte[] responseArray = new byte[300];
	    int responseLength = 0;

	    try {
		// Only DecodeException is caught here; other exceptions reach the caller, and the poll
		// task catches Throwable.
		responseLength = acsReader.transmit(apdu.length, apdu, responseArray);
	    } catch (DecodeException e) {
		deviceStatus = Message2.newError();
		deviceStatus.setText("Fehler beim Schreiben auf den Smartcardreader! " + e.getMessage());
		AppLogger.wtfTagged("Speedy", "NfcSensorDriver_USBAcs: writeReadApdu: error when transmit! " + e.getClass().getName() + " " + e.getMessage());
		return null;
	    }

	    // The status word must be read from the untrimmed buffer before readApduPayload drops it.
	    lastApduStatusWord = readApduReturnCode(responseArray, responseLength);
	    return readApduPayload(responseArray, responseLength);
	}
	deviceStatus = Message2.newError();
	deviceStatus.setText("Keine Verbindung zum Smartcardreader!");
	AppLogger.wtfTagged("Speedy", "NfcSensorDriver_USBAcs: writeReadApdu: reader connection not open!");
	return null;
    }

    /**
     * @param reopenExistingConnection
     *            true ... reconnects even if a connection is already open
     *            <br>
     *            false ... keeps an already open connection
     */
    public void connect(boolean reopenExistingConnection) {
	// With false, an already open reader is kept untouched, including deviceStatus; otherwise the
	// connection is rebuilt from scratch.
	if (reopenExistingConnection || acsReader == null || !acsReader.isOpened()) {
	    // Closes any half-open reader and resets the status, so the checks below start from a
	    // clean state.
	    disconnect();

	    AppLogger.warnTagged("Speedy", "NfcSensorDriver_USBAcs: connect to NFC reader...");
	    registerEventReceiver();

	    if (deviceAddress.length() == 0) {
		deviceStatus = Message2.newError();
		deviceStatus.setText("Keine Adresse konfiguriert!");
		return;
	    }

	    int deviceId = -1;
	    int vendorId = -1;
	    // For example, "ID/1234/5678" gives vendorId 1234 and deviceId 5678; a missing or
	    // non-numeric part leaves -1.
	    String str[] = deviceAddress.split("/");
	    if (str[0].equals("ID") && str.length >= 3) {
		try {
		    vendorId = Integer.parseInt(str[1].trim());
		} catch (NumberFormatException e) {
		    vendorId = -1;
		}
		try {
		    deviceId = Integer.parseInt(str[2].trim());
		} catch (NumberFormatException e) {
		    deviceId = -1;
		}
	    }

	    HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();
	    if (deviceList.isEmpty()) {
		deviceStatus = Message2.newError();
		deviceStatus.setText("Keine USB-Geräte angeschlossen");
		AppLogger.wtfTagged("Speedy", "NfcSensorDriver_USBAcs: error when connecting to " + deviceAddress + ". No device connected.");
		return;
	    }

	    usbDevice = null;
	    // Selection happens only when both IDs are positive; otherwise usbDevice stays null and
	    // the error below is set.
	    if (vendorId > 0 && deviceId > 0) {
		// use vendor ID and product id to select
		for (UsbDevice device : deviceList.values()) {
		    if (device.getVendorId() == vendorId && device.getProductId() == deviceId) {
			usbDevice = device;
			break;
		    }
		}
	    }

	    if (usbDevice == null) {
		deviceStatus = Message2.newError();
		deviceStatus.setText("Kein geeigneter Smartcardreader erkannt");
		AppLogger.wtfTagged("Speedy", "DeviceDriverUSB: error when connecting to " + deviceAddress + ". No device found.");
		return;
	    } else {
		// The permission answer arrives later through mUsbReceiver, so the second check usually
		// fails on the first attempt. connect then returns with acsReader null, and the poll
		// loop's next connect call retries.
		if (!usbManager.hasPermission(usbDevice)) {
		    deviceStatus = Message2.newError();
		    deviceStatus.setText("Keine USB-Zugriffsberechtigung auf den angeschlossenen Smartcardreader");
		    usbManager.requestPermission(usbDevice, mPermissionIntent);
		}
		if (!usbManager.hasPermission(usbDevice)) {
		    deviceStatus = Message2.newError();
		    deviceStatus.setText("Keine USB-Zugriffsberechtigung auf den angeschlossenen Smartcardreader");
		    return;
		}
	    }

	    if (acsReader == null) {
		acsReader = new CardReader(usbManager);
	    }
	    if (acsReader == null) {
		deviceStatus = Message2.newError();
		deviceStatus.setText("ACS Reader kann nicht gestartet werden!");
		AppLogger.wtfTagged("Speedy", "NfcSensorDriver_USBAcs: error when creating ACS reader instance.");
		return;
	    }

	    try {
		if (!acsReader.isOpened()) {
		    acsReader.open(usbDevice);
		}
	    } catch (Exception e) {
		deviceStatus = Message2.newError();
		deviceStatus.setText(e.getMessage());
		AppLogger.wtfTagged("Speedy", "NfcSensorDriver_USBAcs: error when opening ACS reader connection. " + e.getMessage());
		return;
	    }

	    // open can return without throwing yet leave the reader closed, so the state is checked
	    // again.
	    if (!acsReader.isOpened()) {
		deviceStatus = Message2.newError();
		deviceStatus.setText("ACS Reader-Verbindung kann nicht geöffnet werden!");
		AppLogger.wtfTagged("Speedy", "NfcSensorDriver_USBAcs: error when opening ACS reader connection.");
		return;
	    }

	    // short pause after opening the reader
	    Utility.sleepMillis(50);
	    // Reached only when every step succeeded; this status is what getATR and writeReadApdu
	    // treat as connected.
	    deviceStatus = Message2.frozenInstance;
	}
    }

    @Override
    public void disconnect() {
	if (acsReader != null) {
	    acsReader.close();

	    AppLogger.warnTagged("Speedy", "NfcSensorDriver_USBAcs: successfully disconnected");
	}
	acsReader = null;

	// Resets the status even when no reader was open.
	deviceStatus = Message2.frozenInstance;
    }

    /**
     * The flag is static, so the receiver and permission intent are set up by the first instance
     * that connects and are not registered again.
     */
    public void registerEventReceiver() {
	if (!mEventReceiverRegistered) {
	    Context context = AppContext.context.getContext().getApplicationContext();

	    // register for the result of the USB permission request
	    mPermissionIntent = PendingIntent.getBroadcast(context, 0, new Intent(ACTION_USB_PERMISSION), PendingIntent.FLAG_IMMUTABLE);

	    IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
	    Utility.registerPrivateReceiver(context, mUsbReceiver, filter);
	    mEventReceiverRegistered = true;
	}
    }

    @Override
    public boolean isEnabled() {
	return true;
    }

    @Override
    public void shutdown() {
	if (contextActivity != null) {
	    AppLogger.errorTagged("Speedy", "NfcSensorDriver_USBAcs.shutdown: old, unused registration of " + contextActivity.getClass()
		    + " found, this indicates a bug! The class should have called stopListening() in onPause()!");
	}

	if (backgroundTask != null) {
	    AppLogger.warnTagged("Speedy", "NfcSensorDriver_USBAcs.shutdown: stopping backgroundTask...");
	    backgroundTask.cancel(true);
	    backgroundTask = null;
	}
    }

    @Override
    public void startListening(Activity activityToAddListenerTo, NfcTagListener tagListener) {
	contextActivity = activityToAddListenerTo;
	listener = tagListener;
	if (backgroundTask == null) {
	    backgroundTask = new UsbTagPollTask(this);
	    backgroundTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
    }

    @Override
    public void stopListening(Activity currentActivity, NfcTagListener tagListener) {
	if (contextActivity == null || currentActivity == contextActivity) {
	    this.contextActivity = null;
	    this.listener = null;
	} else {
	    AppLogger.debugSpeedy("NfcSensorDriver_USBAcs.stopListening: " + contextActivity.getClass() + " is still registered!");
	}
    }

    @Override
    public boolean isLocalAccess() {
	return true;
    }

}
