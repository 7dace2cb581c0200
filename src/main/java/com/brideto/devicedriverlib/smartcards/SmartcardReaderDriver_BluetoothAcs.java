/*
 * Drives a Bluetooth LE smartcard reader as an ApduChannel: getATR, isCardInserted and
 * writeReadApdu each run connect first, which lazily builds the adapter, reader discovery state
 * and GATT callback, opens a GATT connection and then blocks on syncLock until callback objects
 * report the reader and card. The callback classes receive this driver and update its cached
 * fields through the static accessors; the driver only checks these flags between timed waits on
 * syncLock, which can end early when the lock is notified. APDU replies are split into a payload
 * and a two-byte status word. Failures are reported through deviceStatus, so callers check
 * deviceStatus.isError() after a null or false result.
 */
package com.brideto.devicedriverlib.smartcards;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.content.pm.PackageManager;

import com.brideto.devicedriverlib.drivers.DeviceDriver;
import com.pepperm.cashbox.demo.R;

import appcontext.AppContext;
import ble.smartcard.AcsGattCallback;
import ble.smartcard.ApduSession;
import ble.smartcard.DiscoveryState;
import ble.smartcard.GattCardReader;
import ble.smartcard.GattSessionBase;
import ble.smartcard.SecondaryReader;
import app.db.CommonUtils;
import app.log.AppLogger;
import app.files2.Message2;
import app.files2.Utility;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;


public class SmartcardReaderDriver_BluetoothAcs extends DeviceDriver implements ApduChannel {

    private static final byte[] AUTHENTICATION_KEY_ACR3901 = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    private static final byte[] AUTHENTICATION_KEY_ACR1255 = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};

    //SW1 SW2 = 0x9000 success
    private static int APDU_STATUS_SUCCESS = 0x9000;
    /**
     * Returned when a reply is too short to hold a status word, so it can never clash with a real
     * status word.
     */
    private static int APDU_STATUS_GENERAL_ERROR = 0x0000;


    private BluetoothAdapter btAdapter = null;
    private AcsGattCallback btACSReaderGattCallback = null;
    private DiscoveryState btReaderMgr = null;
    private BluetoothGatt btGattConnection = null;

    private GattSessionBase btAcsReader = null;
    private BluetoothDevice btDevice = null;

    //local cache
    private byte[] atrResponse = null;
    /**
     * Holds 0 until the first reply is parsed; after that it is the status word of the latest
     * reply that arrived in time.
     */
    private int lastApduStatusWord = 0;
    /**
     * Written by a callback through setApduResponse and read only after responseReceived becomes
     * true.
     */
    private byte[] apduResponse;
    /**
     * Set by a callback and cleared only by disconnect; it is one of the four conditions
     * isConnected checks.
     */
    private boolean isReaderConnected = false;
    private boolean isCardInserted = false;
    private boolean isCardPowered = false;
    /**
     * While true, connect powers the card on and waits for a callback to clear this flag.
     */
    private boolean isCardInPowerSavingMode = false;
    /**
     * Reset before each APDU is sent, so a reply to an earlier command is never taken for the
     * current one.
     */
    private boolean responseReceived;

    //internal
    private final Object syncLock = new Object();

    /**
     * In the wait loops this becomes 10,000 × 1,000,000 = 10,000,000,000 ns, which is beyond int
     * range, hence the (long) cast there.
     */
    final int TIMEOUT_MILLIS = 10 * 1000;

    public SmartcardReaderDriver_BluetoothAcs(String deviceAddress) {
        super(deviceAddress);
    }

    //accessors used by the reader callbacks
    public static AcsGattCallback getGattCallback(SmartcardReaderDriver_BluetoothAcs driver) {
        return driver.btACSReaderGattCallback;
    }

    public static GattSessionBase getAcsReader(SmartcardReaderDriver_BluetoothAcs driver) {
        return driver.btAcsReader;
    }

    public static DiscoveryState getReaderMgr(SmartcardReaderDriver_BluetoothAcs driver) {
        return driver.btReaderMgr;
    }

    public static Object getSyncLock(SmartcardReaderDriver_BluetoothAcs driver) {
        return driver.syncLock;
    }

    /**
     * Callbacks must call setResponseReceived after this, because writeReadApdu reads the reply
     * only once that flag is set.
     */
    public static void setApduResponse(SmartcardReaderDriver_BluetoothAcs driver, byte[] apduResponse) {
        driver.apduResponse = apduResponse;
    }

    public static void setAtrResponse(SmartcardReaderDriver_BluetoothAcs driver, byte[] atrResponse) {
        driver.atrResponse = atrResponse;
    }

    /**
     * The reader session is one of the conditions isConnected checks, and writeReadApdu
     * dereferences it after connect.
     */
    public static void setAcsReader(SmartcardReaderDriver_BluetoothAcs driver, GattSessionBase acsReader) {
        driver.btAcsReader = acsReader;
    }

    public static void setCardInPowerSavingMode(SmartcardReaderDriver_BluetoothAcs driver, boolean isCardInPowerSavingMode) {
        driver.isCardInPowerSavingMode = isCardInPowerSavingMode;
    }

    /**
     * Besides the value isCardInserted reports, this flag gates isConnected, so a reader with no
     * card is treated as not connected.
     */
    public static void setCardInserted(SmartcardReaderDriver_BluetoothAcs driver, boolean isCardInserted) {
        driver.isCardInserted = isCardInserted;
    }

    public static void setCardPowered(SmartcardReaderDriver_BluetoothAcs driver, boolean isCardPowered) {
        driver.isCardPowered = isCardPowered;
    }

    /**
     * No argument is taken because the flag is only ever set to true here; disconnect is what
     * clears it.
     */
    public static void setReaderConnected(SmartcardReaderDriver_BluetoothAcs driver) {
        driver.isReaderConnected = true;
    }

    public static void setResponseReceived(SmartcardReaderDriver_BluetoothAcs driver) {
        driver.responseReceived = true;
    }

    /**
     * Lets a callback install this driver's listeners on a newly found reader session.
     */
    public static void applyAcsReaderListeners(SmartcardReaderDriver_BluetoothAcs driver, GattSessionBase acsReader) {
        driver.setAcsReaderListeners(acsReader);
    }

    public static byte[] getAcr1255AuthenticationKey() {
        return AUTHENTICATION_KEY_ACR1255;
    }

    public static byte[] getAcr3901AuthenticationKey() {
        return AUTHENTICATION_KEY_ACR3901;
    }

    /**
     * Drops the two trailing status bytes. For example, [0x01, 0x02, 0x90, 0x00] gives [0x01,
     * 0x02], a reply of exactly two bytes gives an empty array, and null or a single byte gives
     * null.
     */
    private static byte[] readApduPayload(byte[] apduResponse) {
        int byteCount = apduResponse != null ? apduResponse.length : 0;
        if (byteCount < 2) {
            return null;
        }

        //the first bytes are the "real" response payload data
        apduResponse = Arrays.copyOfRange(apduResponse, 0, byteCount-2);
        return apduResponse;
    }

    /**
     * Reads the status word from the last two bytes and records the outcome in deviceStatus as a
     * side effect, so a successful reply also replaces any earlier error status.
     */
    private int readApduReturnCode(byte[] apduResponse) {
        int byteCount = apduResponse != null ? apduResponse.length : 0;
        AppContext context = AppContext.context;

        if (byteCount < 2) {
            Message2 status = Message2.newError();
            status.setText(context.getContext().getString(R.string.txt_smartcardStatusError) + " APDU code 0");
            this.deviceStatus = status;
            return APDU_STATUS_GENERAL_ERROR;
        }

        //last two bytes of response indicates card return code, 0x9000 indicates success
        int w1 = apduResponse[byteCount - 2] & 0xFF;
        int w2 = apduResponse[byteCount - 1] & 0xFF;
        int apduStatus = (w1 << 8) | w2;
        if (apduStatus != APDU_STATUS_SUCCESS) {
            AppLogger.wtfTagged("Speedy", "Smartcard: smartcard error. Return code: 0x" + Utility.toHex4(apduStatus));
            Message2 status = Message2.newError();
            status.setText(context.getContext().getString(R.string.txt_smartcardStatusError) + " APDU code " + Utility.toHex4(apduStatus));
            this.deviceStatus = status;
            return apduStatus;
        }

        Message2 status = Message2.newInfo();
        this.deviceStatus = status;
        return APDU_STATUS_SUCCESS;
    }

    /**
     * Installs callbacks bound to this driver on the given reader session and starts that session.
     */
    private void setAcsReaderListeners(GattSessionBase acsReader) {
        AppLogger.warnTagged("Speedy", "SmartcardReaderDriver_BluetoothAcs.setAcsReaderListeners...");
        acsReader.onModeListener = new AcsAuthCallback(this);
        acsReader.onErrorListener = new AcsPowerOnCallback(this);
        acsReader.startSession(true);
        acsReader.onStatusListener = new AcsAuthCallback(this);
        acsReader.onCommandListener = new AcsPowerOnCallback(this);
    }

    @Override
    public void disconnect() {
        AppLogger.warn("SmartcardReaderDriver_BluetoothAcs.disconnect...");
        // Only tears down the reader session when one exists. The reference is dropped afterwards,
        // so isConnected is false from then on.
        if (btAcsReader != null) {
            //stop notification before shutdown
            AppLogger.warn("SmartcardReaderDriver_BluetoothAcs.disconnect: disable notification and powerOffCard");
            btAcsReader.startSession(false);
            btAcsReader.requestSerialNumber();
            btAcsReader = null;
        }

        // Both GATT calls share one try block, so a failure in disconnect skips close. The
        // reference is nulled either way, so the next connect opens a new connection.
        if (btGattConnection != null) {
            try {
                AppLogger.warn("SmartcardReaderDriver_BluetoothAcs.disconnect: btGattConnection close");
                btGattConnection.disconnect();
                btGattConnection.close();
            } catch (SecurityException se) {
                AppLogger.warnException("SmartcardReaderDriver_BluetoothAcs.disconnect: btGattConnection.close/disconnect failed. ", se);
            } catch (Exception e) {
                AppLogger.warnException("SmartcardReaderDriver_BluetoothAcs.disconnect: btGattConnection.close/disconnect failed. ", e);
            }
            btGattConnection = null;
        }

        // Clears the per-connection cache. btAdapter, btReaderMgr and btACSReaderGattCallback are
        // kept and reused by the next connect.
        btDevice = null;
        atrResponse = null;
        isCardInserted = false;
        isCardPowered = false;
        isCardInPowerSavingMode = false;
        isReaderConnected = false;
        deviceStatus = Message2.newInfo();
        AppLogger.warnTagged("Speedy", "SmartcardReaderDriver_BluetoothAcs.disconnected");
    }

    @Override
    public byte[] getATR() {
        AppLogger.warnTagged("Speedy", "SmartcardReaderDriver_BluetoothAcs.getATR...");
        // May run a full connect and block for up to TIMEOUT_MILLIS. The ATR returned is the one a
        // callback stored with setAtrResponse, and it may still be null.
        connect(false);
        if (deviceStatus.isError()) {
            return null;
        }
        AppLogger.warnTagged("Speedy", "SmartcardReaderDriver_BluetoothAcs.getATR: returned buffered ATR = '" + Utility.bytesToHex(atrResponse) + "'");
        return atrResponse;
    }

    @Override
    public int getLastApduStatusWord() {
        return lastApduStatusWord;
    }

    @Override
    public boolean isCardInserted() {
        AppLogger.warnTagged("Speedy", "SmartcardReaderDriver_BluetoothAcs.isCardInserted: isCardInserted called...");
        // With no card present isConnected is false, so each call goes through the full connect
        // path and its wait.
        connect(false);
        if (deviceStatus.isError()) {
            return false;
        }
        AppLogger.warnTagged("Speedy", "SmartcardReaderDriver_BluetoothAcs.isCardInserted: isCardInserted = " + isCardInserted);
        return isCardInserted;
    }

    @Override
    public boolean isLocalAccess() {
        return true;
    }

    @Override
    public void shutdown() {
        AppLogger.warnTagged("Speedy", "SmartcardReaderDriver_BluetoothAcs.shutdown...");
        disconnect();
    }


    @Override
    public byte[] writeReadApdu(byte[] apduCommand) {
        // The status is reset here so an earlier error doesn't make the check below fail before a
        // connect attempt.
        deviceStatus = Message2.newInfo();
        connect(false);
        if (deviceStatus.isError()) {
            return null;
        }

        apduResponse = null;
        responseReceived = false;

        // A new frame listener bound to this driver is installed on each call, before the command
        // is sent.
        btAcsReader.onFrameListener = new AcsAuthCallback(this);

        // The command is sent while holding syncLock. responseReceived is checked before every
        // wait, so a reply that is already in does not need a notify.
        synchronized (this.syncLock) {
            AppLogger.warnTagged("Speedy", "SmartcardReaderDriver_BluetoothAcs.writeReadApdu: transmitApdu command " + Utility.bytesToHex(apduCommand) + "...");
            btAcsReader.sendApdu(apduCommand);
            // The loop continues while elapsed time ≤ TIMEOUT_MILLIS. For example, if no reply
            // arrives, one wait of 10 s ends just past the limit and the loop exits, while an
            // early notify without a reply waits again for the remaining window.
            long startWhileWaitResponse = System.nanoTime();
            do {
                if (responseReceived) {
                    // The status word is stored before the payload is returned, so
                    // getLastApduStatusWord matches this reply even when the payload is null.
                    this.lastApduStatusWord = readApduReturnCode(apduResponse);
                    return readApduPayload(apduResponse);
                }
                try {
                    AppLogger.warnTagged("Speedy", "SmartcardReaderDriver_BluetoothAcs.writeReadApdu: wait for syncLock...");
                    this.syncLock.wait(TIMEOUT_MILLIS);
                } catch (InterruptedException ignored) {
                    AppLogger.warnTagged("Speedy", "SmartcardReaderDriver_BluetoothAcs.writeReadApdu: syncLock.wait InterruptedException");
                }
            } while (startWhileWaitResponse >= System.nanoTime() - ((long) TIMEOUT_MILLIS) * 1000000);
            // On timeout lastApduStatusWord keeps its previous value; only deviceStatus reports
            // the failure.
            AppLogger.wtfTagged("Speedy", "SmartcardReaderDriver_BluetoothAcs.writeReadApdu: writeReadApdu response timeout");
            Message2 status = Message2.newError();
            status.setResource(R.string.txt_smartcardStatusError);
            this.deviceStatus = status;
        }
        return null;
    }

    private void connect(boolean forceReconnect) {
        // Each call starts from an info status. Any early return below leaves an error in
        // deviceStatus for the public methods to check.
        deviceStatus = Message2.newInfo();
        // A full connect runs whenever isConnected is false, which includes a connected reader
        // with no card inserted.
        if (forceReconnect || !isConnected()) {
            if (forceReconnect) {
                AppLogger.warn("SmartcardReaderDriver_BluetoothAcs.connect: forceReconnect!");
                disconnect();
                // Short pause after the forced disconnect, before the connection is rebuilt.
                Utility.sleepMillis(200);
            }
            AppLogger.warn("SmartcardReaderDriver_BluetoothAcs.connect: connecting...");
            AppContext ctx = AppContext.context;

            // Checked before touching the adapter, so a phone without BLE gets a specific message
            // instead of a failed connection.
            if (!ctx.getContext().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
                this.deviceStatus = CommonUtils.createRuntimeRequest(R.string.txt_bluetoothLENotSupported, "Speedy", "SmartcardReaderDriver_BluetoothAcs: BT LE not supported by this device!");
                return;
            }

            if (btAdapter == null) {
                // getDefaultAdapter returns null on hardware without Bluetooth, which the next
                // check reports.
                btAdapter = BluetoothAdapter.getDefaultAdapter();
            }
            if (btAdapter == null) {
                this.deviceStatus = CommonUtils.createRuntimeRequest(R.string.txt_bluetoothNotSupported, "Speedy", "SmartcardReaderDriver_BluetoothAcs: BT not supported by this device!");
                return;
            }
            if (!btAdapter.isEnabled()) {
                this.deviceStatus = CommonUtils.createRuntimeRequest(R.string.txt_bluetoothNotEnabled, "Speedy", "SmartcardReaderDriver_BluetoothAcs: BT not enabled!");
                return;
            }

            // The discovery state and its three reader entries are built once and reused across
            // reconnects, because disconnect does not clear btReaderMgr.
            if (btReaderMgr == null) {
                DiscoveryState readerMgr = new DiscoveryState();

                final ArrayList readers = new ArrayList<>();
                readerMgr.readers = readers;
                GattCardReader primaryReader = new GattCardReader();
                readers.add(primaryReader);

                SecondaryReader gr = new SecondaryReader();
                gr.uuidTable = SecondaryReader.SERVICE_UUIDS;
                gr.lastUuid = GattCardReader.batteryLevelCharacteristic;
                gr.selectedUuid = SecondaryReader.NOTIFY_UUID;
                gr.resetState();
                readers.add(gr);

                ApduSession sr = new ApduSession();
                sr.frameBuffer = new ByteArrayOutputStream();
                sr.masterKey = new byte[16];
                sr.sessionKey = new byte[16];
                sr.cryptoState = 1;
                sr.deviceRandom = new byte[16];
                sr.randomBuf = new byte[16];
                sr.uuidTable = ApduSession.uuidGroups;
                sr.lastUuid = ApduSession.secondCharUuid;
                sr.pendingUuid = ApduSession.notifyCharUuid;
                sr.selectedUuid = ApduSession.ackUuid;
                sr.resetState();
                readers.add(sr);

                btReaderMgr = readerMgr;
            }

            // The GATT callback is created once and bound to btReaderMgr. The connection callback
            // and detection listener below are replaced on every connect with new ones bound to
            // this driver.
            if (btACSReaderGattCallback == null) {
                btACSReaderGattCallback = new AcsGattCallback();
                btACSReaderGattCallback.discovery = btReaderMgr;
            }

            btACSReaderGattCallback.connectionCallback = new AcsConnectionCallback(this);
            btReaderMgr.detectionListener = new AcsPowerOnCallback(this);

            if (btDevice == null) {
                // An empty address fails at once with a missing-address status.
                if (deviceAddress.length() == 0) {
                    Message2 status = Message2.newError();
                    status.setResource(R.string.txt_deviceAddressMissing);
                    this.deviceStatus = status;
                    return;
                }
                // Only the text before the first "/" is used, trimmed, so a value like "addr /
                // label" resolves "addr".
                String[] deviceAddressSplit = deviceAddress.split("/");
                deviceAddressSplit[0] = deviceAddressSplit[0].trim();
                try {
                    // getRemoteDevice throws IllegalArgumentException for a malformed Bluetooth
                    // address, which is reported the same way as a missing address.
                    btDevice = btAdapter.getRemoteDevice(deviceAddressSplit[0]);
                } catch (IllegalArgumentException iae) {
                    AppLogger.wtfTagged("Speedy", "SmartcardReaderDriver_BluetoothAcs.connect: " + iae.getClass().toString() + " " + iae.getMessage());
                    Message2 status = Message2.newError();
                    status.setResource(R.string.txt_deviceAddressMissing);
                    this.deviceStatus = status;
                    return;
                }
                if (btDevice == null) {
                    AppLogger.warnTagged("Speedy", "SmartcardReaderDriver_BluetoothAcs.connect: device = null");
                    Message2 status = Message2.newError();
                    status.setResource(R.string.txt_deviceAddressMissing);
                    this.deviceStatus = status;
                    return;
                }
            }

            //create the "connection" between the application and the bluetooth
            try {
                // Any earlier GATT connection is closed first, so a reconnect never leaves two
                // open connections.
                if (btGattConnection != null) {
                    AppLogger.warnTagged("Speedy", "SmartcardReaderDriver_BluetoothAcs.connect: before calling connectGatt, close old GATT connection first...");
                    btGattConnection.disconnect();
                    btGattConnection.close();
                }

                AppLogger.warnTagged("Speedy", "SmartcardReaderDriver_BluetoothAcs.connect: connectGatt()...");
                // autoConnect is true, so this call returns at once and the link is set up in the
                // background. Progress arrives only through btACSReaderGattCallback.
                btGattConnection = btDevice.connectGatt(ctx.getContext(), true, btACSReaderGattCallback);
            } catch (SecurityException se) {
                AppLogger.warnException("SmartcardReaderDriver_BluetoothAcs.connect: connectGatt() failed. ", se);
                Message2 status = Message2.newError();
                status.setResource(R.string.txt_smartcardStatusError);
                status.appendResource(R.string.txt_permissionBluetooth);
                status.appendText(se.getClass().toString());
                this.deviceStatus = status;
                return;
            } catch (Exception e) {
                AppLogger.warnException("SmartcardReaderDriver_BluetoothAcs.connect: connectGatt() failed. ", e);
                Message2 status = Message2.newError();
                status.setResource(R.string.txt_smartcardStatusError);
                status.appendResource(R.string.lbl_connection_error);
                status.appendText(e.getClass().toString());
                this.deviceStatus = status;
                return;
            }

            // Polls isConnected in waits of up to 2 s, capped at TIMEOUT_MILLIS in total. For
            // example, if the callbacks report reader and card after 3 s without a notify, the
            // second wait ends near 4 s and the next check succeeds.
            synchronized (this.syncLock) {
                long startWhileWaitResponse = System.nanoTime();
                do {
                    if (isConnected()) {
                        //great, the callback has returned the device...
                        AppLogger.warnTagged("Speedy", "SmartcardReaderDriver_BluetoothAcs.connect: connected!");
                        deviceStatus = Message2.newInfo();
                        return;
                    }

                    try {
                        AppLogger.warnTagged("Speedy", "SmartcardReaderDriver_BluetoothAcs.connect: wait for syncLock...");
                        this.syncLock.wait(2000);
                    } catch (InterruptedException ignored) {
                    }
                } while (startWhileWaitResponse >= System.nanoTime() - ((long) TIMEOUT_MILLIS) * 1000000);

                // A timeout leaves btGattConnection open, and the next connect closes it before
                // retrying.
                AppLogger.wtfTagged("Speedy", "SmartcardReaderDriver_BluetoothAcs.connect: timeout!");
                Message2 status = Message2.newError();
                status.setResource(R.string.txt_smartcardStatusError);
                status.appendText("Timeout!");
                this.deviceStatus = status;
            }
        } else {
            //wake the card up again if it went to power saving mode
            if (isCardInPowerSavingMode) {
                AppLogger.warnTagged("Speedy", "SmartcardReaderDriver_BluetoothAcs.connect: isInPowerSavingMode. Trigger reader.powerOnCard()...");
                btAcsReader.powerOnCard();
                synchronized (this.syncLock) {
                    long startWhileWaitResponse = System.nanoTime();
                    boolean poweredOn = false;
                    do {
                        if (!isCardInPowerSavingMode) {
                            poweredOn = true;
                            break;
                        }
                        try {
                            AppLogger.warnTagged("Speedy", "SmartcardReaderDriver_BluetoothAcs.connect: wait for syncLock...");
                            this.syncLock.wait(2000);
                        } catch (InterruptedException ignored) {
                        }
                    } while (startWhileWaitResponse >= System.nanoTime() - ((long) TIMEOUT_MILLIS) * 1000000);

                    // Error only if the flag never cleared within about TIMEOUT_MILLIS; the
                    // connection itself is not torn down.
                    if (!poweredOn) {
                        AppLogger.wtfTagged("Speedy", "SmartcardReaderDriver_BluetoothAcs.connect: timeout during powerOnCard!");
                        Message2 status = Message2.newError();
                        status.setResource(R.string.txt_smartcardStatusError);
                        status.appendText("Timeout!");
                        this.deviceStatus = status;
                        return;
                    }
                }
            }
            AppLogger.warnTagged("Speedy", "SmartcardReaderDriver_BluetoothAcs.connect: already connected. Do nothing.");
        }
    }

    /**
     * All four must hold: a resolved device, a reader session, the connected flag and an inserted
     * card.
     */
    private boolean isConnected() {
        return this.btDevice != null && this.btAcsReader != null && this.isReaderConnected && this.isCardInserted;
    }

}
