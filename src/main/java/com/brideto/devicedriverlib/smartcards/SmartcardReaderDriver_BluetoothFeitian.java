/*
 * Drives a Bluetooth smartcard reader through a ProtocolReader built on the Bluetooth data streams
 * and exposes it as an ApduChannel. connect tears down any previous session, opens the Bluetooth
 * link through the superclass, wires a new reader to the streams, reads the card's ATR and starts
 * a periodic keep-alive timer. getATR serves that ATR from a one-second cache and otherwise
 * reconnects or re-powers the card. writeReadApdu connects on demand, transmits the command and
 * splits the reply into payload and trailing status word. deviceStatus, lastAtr and
 * lastAtrTimestamp are shared by these methods and updated as each call proceeds.
 */
package com.brideto.devicedriverlib.smartcards;

import app.reader.ParamCell;
import app.reader.ProtocolReader;
import app.reader.Transport;
import com.brideto.devicedriverlib.drivers.DeviceDriverBluetooth;
import com.pepperm.cashbox.demo.R;

import app.files2.Message2;
import app.files2.Utility;
import appcontext.AppContext;
import app.log.AppLogger;
import app.serial.SerialConnection;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

public class SmartcardReaderDriver_BluetoothFeitian extends DeviceDriverBluetooth implements ApduChannel {

    protected ProtocolReader feitianReader;
    /**
     * Cached ATR and the wall-clock millis it was read at; only connect and the re-power path of
     * getATR fill them.
     */
    protected byte[] lastAtr = null;
    protected long lastAtrTimestamp = 0;
    /**
     * Status word of the last parsed reply; left unchanged when writeReadApdu returns before
     * transmitting or after a transmit failure.
     */
    private int lastApduStatusWord = 0;

    private static int APDU_STATUS_SUCCESS = 0x9000;         // Bytes 0x9000 indicate successful end of APDU
    /**
     * Returned as the status word when the reply is too short to hold status bytes.
     */
    private static int APDU_STATUS_GENERAL_ERROR = 0;

    private Timer wakeUpTimer = null;
    /**
     * Ten minutes (600000 ms), used both as the initial delay and as the period of the keep-alive
     * task.
     */
    private long WAKEUP_TIMER_INTERVAL_MILLIS = 10L * 60L * 1000L;
    private TimerTask timerTask = new KeepAliveTask(this);


    public SmartcardReaderDriver_BluetoothFeitian(String deviceName) {
        super(deviceName);
    }

    /**
     * Static accessor for a driver's keep-alive timer; it is null until the first successful
     * connect, and after disconnect it is cancelled but still returned.
     */
    public static Timer getWakeUpTimer(SmartcardReaderDriver_BluetoothFeitian driver) {
        return driver.wakeUpTimer;
    }

    @Override
    public void connect(boolean force) {

        // Rebuilds the session when forced, when the last status was a warning or error, or when
        // the socket, a stream or the reader is missing; otherwise the call does nothing.
        if (force || deviceStatus.isWarningOrError() || connection.socket == null
            || connection.input == null || connection.output == null
            || feitianReader == null) {

            AppLogger.warnTagged("Speedy", "SmartcardReaderDriver_BluetoothFeitian connect...");
            // disconnect runs first so the previous timer and reader worker are stopped before new
            // ones are created.
            disconnect();
            super.connect(force);
            // The streams are used only when the superclass opened the link without error; on
            // error the reader stays null because disconnect cleared it.
            if (!deviceStatus.isError()) {
                DataInputStream in = connection.input;
                DataOutputStream out = connection.output;

                // The new reader gets a Transport with sequence and length zero that carries a
                // SerialConnection over the Bluetooth streams; its payload is a second Transport
                // holding the parameter table and a 15-byte buffer.
                ProtocolReader newReader = new ProtocolReader();
                SerialConnection connection = new SerialConnection(in, out);
                Transport transport = new Transport();
                transport.sequence = 0;
                transport.length = 0;
                // parameter table: 7 rows of 4 cells
                Transport paramTable = new Transport();
                paramTable.connection = new ParamCell[7][];
                for (int row = 0; row < 7; row++) {
                    ((ParamCell[][]) paramTable.connection)[row] = new ParamCell[4];
                    for (int col = 0; col < 4; col++) {
                        ((ParamCell[][]) paramTable.connection)[row][col] = new ParamCell();
                    }
                }
                paramTable.payload = new byte[15];
                transport.payload = paramTable;
                transport.connection = connection;
                newReader.transport = transport;
                newReader.ready = true;
                feitianReader = newReader;

                Utility.sleepMillis(50);
                // getProtocol leaves the ATR in feitianReader.data; storing it with the current
                // time lets getATR reuse it for one second.
                feitianReader.getProtocol();
                lastAtr = feitianReader.data;
                lastAtrTimestamp = System.currentTimeMillis();

                deviceStatus = Message2.newInfo();

                // A daemon Timer, so it does not keep the runtime from exiting; the task runs
                // first after one interval and then once per interval.
                wakeUpTimer = new Timer(true);
                // a TimerTask can only be scheduled once
                timerTask = new KeepAliveTask(this);
                wakeUpTimer.schedule(timerTask, WAKEUP_TIMER_INTERVAL_MILLIS, WAKEUP_TIMER_INTERVAL_MILLIS);

                AppLogger.warnTagged("Speedy", "SmartcardReaderDriver_BluetoothFeitian connected");
            }
        }
    }

    @Override
    public void disconnect() {
        AppLogger.warnTagged("Speedy", "SmartcardReaderDriver_BluetoothFeitian disconnect...");
        if(wakeUpTimer != null) {
            wakeUpTimer.cancel();
        }
        // The reader is reset and its serial worker's running flag cleared before the reference is
        // dropped and the superclass closes the Bluetooth link.
        if(feitianReader != null) {
           feitianReader.reset();
           ((SerialConnection) feitianReader.transport.connection).channel.worker.running = false;
           if (!feitianReader.ready) {
               throw null;
           }
       }
      feitianReader = null;
      super.disconnect();
      deviceStatus = Message2.newInfo();
      AppLogger.debugSpeedy("SmartcardReaderDriverBluetoothFeitianBR301: successfully disconnected");
    }

    @Override
    public byte[] getATR() {

        deviceStatus = Message2.newInfo();

        // Cache hit when the ATR was read less than 1000 ms ago: read at 5000 and asked at 5800
        // gives 5000 > 4800, so it is buffered; asked at 6001 gives 5000 > 5001, false, so a fresh
        // ATR is fetched.
        if (lastAtrTimestamp > System.currentTimeMillis() - 1000L) {
            // lastAtr is a buffered value
            AppLogger.debugSpeedy("SmartcardReaderDriverBluetoothFeitianBR301: buffered ATR used");
            return lastAtr;
        } else {
            // no buffered value available...
            // 1st try: re-connect if the connection is not ok
            lastAtr = null;
            connect(false);
            if (deviceStatus.isError()) {
                return null;
            }

            if (lastAtr != null) {
                AppLogger.debugSpeedy("SmartcardReaderDriverBluetoothFeitianBR301: got fresh ATR by re-connecting.");
                return lastAtr;
            }

            // connection ok but still no ATR: re-power the smartcard
            feitianReader.reset();
            Utility.sleepMillis(50);
            feitianReader.getProtocol();
            lastAtr = feitianReader.data;
            lastAtrTimestamp = System.currentTimeMillis();
            AppLogger.debugSpeedy("SmartcardReaderDriverBluetoothFeitianBR301: got fresh ATR by re-powering smartcard.");
            return lastAtr;
        }
    }

    @Override
    public int getLastApduStatusWord() {
        return lastApduStatusWord;
    }

    @Override
    public boolean isCardInserted() {
        // May reconnect or re-power the card through getATR; a missing or empty ATR means no card.
        byte[] atr = getATR();
        return (atr != null && atr.length != 0);
    }

    @Override
    public byte[] writeReadApdu(byte[] apdu) {
        deviceStatus = Message2.newInfo();
        connect(false);

        if (feitianReader == null) {
            Message2 status = Message2.newError();
            status.setText("Keine Verbindung zum Smartcardreader!");
            deviceStatus = status;
            AppLogger.wtfTagged("Speedy", "SmartcardReaderDriverBluetoothFeitianBR301: writeReadApdu: reader connection not open!");
            return null;
        }

        int returnCode;
        // Replies are read into a fixed 300-byte buffer; the one-element array is an out-parameter
        // through which transmit reports the reply length.
        byte[] apduBuffer = new byte[300];
        int[] apduBufferLength = new int[1];

        try {
            feitianReader.transmit(apdu.length, apdu, apduBufferLength, apduBuffer);
        } catch (Exception e) {

            Message2 status = Message2.newError();
            status.setText("Fehler beim Schreiben auf den Smartcardreader! " + e.getMessage());
            deviceStatus = status;
            AppLogger.wtfTagged("Speedy", "SmartcardReaderDriverBluetoothFeitianBR301: writeReadApdu: error when writing! " + e.getMessage());
            return null;
        }

        returnCode = apduBufferLength[0];
        // The status word is parsed before the payload is copied; parsing also sets deviceStatus
        // to info or error.
        lastApduStatusWord = readApduReturnCode(apduBuffer, returnCode);
        return readApduPayload(apduBuffer, returnCode);
    }

    /**
     * Drops the two trailing status bytes: a 6-byte reply 01 02 03 04 90 00 yields 01 02 03 04;
     * replies shorter than two bytes are returned whole, so a zero length gives an empty array.
     */
    private static byte[] readApduPayload(byte[] buffer, int bufLength) {
        byte[] apduPayload;
        if (buffer.length < 2 || bufLength < 2) {
            // no APDU status bytes...
            apduPayload = Arrays.copyOfRange(buffer, 0, bufLength);
        } else {
            apduPayload = Arrays.copyOfRange(buffer, 0, bufLength - 2);
        }
        return apduPayload;
    }

    /**
     * Joins the last two bytes big-endian, masking with 0xFF to avoid sign extension, so bytes 6A
     * 82 give 0x6A82. A reply under two bytes yields 0 and an error status; any code other than
     * 0x9000 is logged, sets an error status and is returned unchanged.
     */
    private int readApduReturnCode(byte[] buffer, int bufLength) {
        if (bufLength < 2) {
            // no APDU status bytes...
            Message2 status = Message2.newError();
            status.setText(AppContext.context.getContext().getString(R.string.txt_smartcardStatusError) + " APDU code 0");
            deviceStatus = status;
            return APDU_STATUS_GENERAL_ERROR;
        } else {
            int returnCode = (buffer[bufLength - 2] & 0x00FF) << 8;
            returnCode += (buffer[bufLength - 1] & 0x00FF);
            if (returnCode != APDU_STATUS_SUCCESS) {
                AppLogger.wtfTagged("Speedy", "Smartcard: smartcard error. Return code: 0x" + Utility.toHex4(returnCode));
                Message2 status = Message2.newError();
                status.setText(AppContext.context.getContext().getString(R.string.txt_smartcardStatusError) + " APDU code " + Utility.toHex4(returnCode));
                deviceStatus = status;
                return returnCode;
            }
            deviceStatus = Message2.newInfo();
            return APDU_STATUS_SUCCESS;
        }
    }

    @Override
    public void shutdown() {
        // Shutting down only disconnects, which also cancels the keep-alive timer.
        disconnect();
    }

    @Override
    public boolean isLocalAccess() {
        return true;
    }

}
