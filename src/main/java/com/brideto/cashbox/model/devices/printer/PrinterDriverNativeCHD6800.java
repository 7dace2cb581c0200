/*
 * Drives a receipt printer with a cash drawer over a local serial port at 38400 baud, sending
 * formatted text and status requests and reading the printer's replies. connect opens the port and
 * starts a PrinterCHD6800ReadThread that is given this driver. readData then waits for bytes in
 * dataReceiveBuffer and drains it while holding the class-wide lock; the static accessors hand out
 * that buffer, the input stream and the lock. Status and drawer queries send DLE_EOT, wait 50 ms,
 * read the reply and decode only its first byte. Failures are never thrown: each step stores an
 * error Message2 in deviceStatus, and the next step checks that status before it goes on.
 */
package com.brideto.cashbox.model.devices.printer;

import android_serialport_api.SerialPort;

import com.brideto.devicedriverlib.drivers.DeviceDriver;
import com.brideto.devicedriverlib.printer.ByteArrayMap;
import com.brideto.devicedriverlib.printer.EpsonFormatHelper;
import com.brideto.devicedriverlib.printer.PrinterConnection;
import com.brideto.devicedriverlib.printer.PrinterDevice;
import com.brideto.devicedriverlib.printer.PrinterImageMode;
import com.pepperm.cashbox.demo.R;

import text.util.StringUtils;
import app.cashbox.data.Printer2;
import app.files2.Message2;
import app.files2.Utility;
import app.log.AppLogger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

public class PrinterDriverNativeCHD6800 extends DeviceDriver implements PrinterDevice {

    protected static final byte[] INIT_PRINTER = new byte[] {};
    private static final byte[] DLE_EOT = new byte[] {};

    private static final byte[] CUT_BYTES = new byte[] {};

    /**
     * Static, so every instance of this driver shares one lock even though each has its own
     * receive buffer. readData copies and resets the buffer while holding it, so code that fills
     * the buffer must synchronize on the same object for that copy and reset to happen as one
     * step.
     */
    private static final Object dataReceiveBufferLockObject            = new Object();

    /**
     * Bounds readData's polling to 3 × 10 checks spaced 100 ms apart, about 3 seconds, after which
     * it returns whatever has arrived, possibly nothing.
     */
    private static final int READ_TIMEOUT_SECS = 3;

    private final String                 COM_PORT                      = "";
    private final int                    COM_BAUD_RATE                 = 38400;
    private EpsonFormatHelper             formatter                     = null;
    private boolean                      isConnected                   = false;
    private SerialPort                   serialPort                    = null;
    private OutputStream                 serialOutStream               = null;
    private InputStream                  serialInStream                = null;
    /**
     * Collects bytes from the printer until readData drains them; this class itself only reads and
     * resets it, and getDataReceiveBuffer hands it to other code.
     */
    private ByteArrayOutputStream        dataReceiveBuffer             = new ByteArrayOutputStream();
    protected PrinterCHD6800ReadThread readThread                     = null;

    /**
     * Time of the last paced writeData call; starting at 0 means the first paced call never
     * sleeps.
     */
    private long                         lastWriteMillis               = 0;

    /**
     * Static accessors that expose one instance's private receive buffer and serial input stream,
     * and the shared lock, to code outside the instance.
     */
    public static ByteArrayOutputStream getDataReceiveBuffer(PrinterDriverNativeCHD6800 driver) {
        return driver.dataReceiveBuffer;
    }

    public static InputStream getSerialInStream(PrinterDriverNativeCHD6800 driver) {
        return driver.serialInStream;
    }

    public static Object getDataReceiveBufferLockObject() {
        return dataReceiveBufferLockObject;
    }

    public PrinterDriverNativeCHD6800(String deviceAddress) {
        super(deviceAddress);
        formatter = new EpsonFormatHelper();
        formatter.prefixBytes = INIT_PRINTER;
        formatter.tagCodes.put("<cut>", CUT_BYTES);
        formatter.lineBuffer.add(PrinterImageMode.IMAGE_PRINTING_VIA_GSV0);
        formatter.charCodes.put('\u20AC', new byte[] {});
    }

    /**
     * Sends the whole buffer in one write. Errors, including a null stream after a failed connect,
     * are not rethrown; they replace deviceStatus with an error message, which is how the callers
     * that check the status next notice the failure.
     */
    private void writeInternal(byte[] buffer) {
        try {
            serialOutStream.write(buffer);
        }
        catch (Throwable t) {
            Message2 ds = Message2.newError();
            StringUtils.setErrorText(t, new StringBuilder("PrinterDriverNativeCHD6800: error when writing data. "), ". ", ds);
            deviceStatus = ds;
            t.printStackTrace();
        }
    }

    /**
     * The status is set to info first, so an error left over from an earlier call does not stop
     * this check early. A failed connect or write ends as 'status unknown'; otherwise one reply
     * byte is decoded. Example: 0x16 & 0x93 = 0x12 and bit D3 is clear, so the printer is ready;
     * 0x1E also masks to 0x12 but has D3 set, so it is reported offline, like an empty reply.
     */
    @Override
    public void checkDeviceStatus(PrinterConnection printer) {
        // DLE EOT (Echtzeitstatus) senden und das Antwortbyte auswerten
        deviceStatus.setInfo();

        // When it actually reconnects, connect replaces deviceStatus, so the info status set above
        // may already have become an error here.
        connect(false); // Verbindung sichergehen
        AppLogger.debug("checkDeviceStatus: DLE_EOT");
        writeInternal(DLE_EOT); // Druckerstatus anfordern
        if (getDeviceStatus().isError()) {
            deviceStatus.setError();
            deviceStatus.setResource(R.string.txt_printerDeviceStatusUnknown);
        }
        else {
            // The pause only gives the reply a head start; readData itself keeps polling for up to
            // about 3 seconds.
            Utility.sleepMillis(50); // kurz warten bis anwort da
            byte[] response = readData(1).toByteArray();
            if (getDeviceStatus().isError()) {
                deviceStatus.setError();
                deviceStatus.setResource(R.string.txt_printerDeviceStatusUnknown);
            }
            else {
                // An empty array means no byte arrived within readData's polling window.
                if (response != null && response.length > 0) {
                    byte status = response[0]; // nur das erste Byte wird ausgewertet
                    status = (byte) (status & 0x93); // Bit D0, Bit D1, Bit D4 und Bit D7 werden betrachtet
                    if (status == (byte) 0x12 && (response[0] & 0x08) == 0) { // Bit D3 muss 0 sein
                        deviceStatus.setInfo();
                        deviceStatus.setResource(R.string.txt_printerDeviceStatusReady);
                    }
                    else {
                        deviceStatus.setError();
                        deviceStatus.setResource(R.string.txt_printerDeviceStatusOffline);
                    }
                }
                else {
                    deviceStatus.setError();
                    deviceStatus.setResource(R.string.txt_printerDeviceStatusOffline);
                }
            }
        }
    }

    /**
     * Opens the port only when not yet connected or when forced. The read thread is replaced only
     * if there is none or the old one has stopped or been interrupted, so a forced reconnect keeps
     * a reader that is still running. An exception records an error and returns with isConnected
     * still false, so the next call tries again.
     */
    public void connect(boolean forceReconnect) {
        if (!isConnected || forceReconnect) {
            AppLogger.debug("PrinterDriverNativeCHD6800: connect...");
            try {
                serialPort = new SerialPort(new File(COM_PORT), COM_BAUD_RATE, 0, false);
                serialInStream = serialPort.getInputStream();
                serialOutStream = serialPort.getOutputStream();

                // read thread
                if (readThread == null || !readThread.isAlive() || readThread.isInterrupted()) {
                    AppLogger.debug("PrinterDriverNativeCHD6800: start read thread");

                    if (readThread != null) {
                        AppLogger.debug("PrinterDriverNativeCHD6800: interrupt old read thread");
                        readThread.interrupt();
                    }
                    readThread = new PrinterCHD6800ReadThread(this);
                    readThread.start();
                }
            }
            catch (Throwable t) {
                AppLogger.wtfTagged("DevLog", "PrinterDriverNativeCHD6800: error when connecting printer. " + t.getClass().toString() + ". " + t.getMessage());
                Message2 ds = Message2.newError();
                StringUtils.setErrorText(t, new StringBuilder("Fehler beim Verbinden mit Drucker: "), ". ", ds);
                deviceStatus = ds;
                t.printStackTrace();
                return;
            }
            // A null stream is treated as a failed connect, which keeps isConnected false so the
            // next call retries.
            if (serialInStream == null || serialOutStream == null) {
                Message2 ds = Message2.newError();
                ds.setText("Fehler beim Verbinden mit Drucker.");
                deviceStatus = ds;
            }
            else {
                deviceStatus = Message2.newInfo();
                isConnected = true;
            }
        }
    }

    /**
     * Interrupts the read thread, then closes the output stream, the input stream and the port, in
     * that order. A failure partway through records the error but still clears isConnected, so the
     * next connect opens the port afresh instead of reusing streams that may be half closed.
     */
    @Override
    public void disconnect() {
        AppLogger.debug("PrinterDriverNativeCHD6800: disconnect...");
        try {
            if (readThread != null) {
                readThread.interrupt();
            }
            serialOutStream.close();
            serialInStream.close();
            serialPort.close();
        }
        catch (Throwable t) {
            Message2 ds = Message2.newError();
            StringUtils.setErrorText(t, new StringBuilder("Fehler beim Abmelden von Drucker: "), ". ", ds);
            deviceStatus = ds;
            t.printStackTrace();
            isConnected = false;
            return;
        }
        isConnected = false;
        deviceStatus = Message2.newInfo();
    }

    /**
     * Answers true (open) whenever the state cannot be read, so a drawer of unknown state is never
     * reported closed. Bit D2 is used only when the masked byte equals 0x12: a reply of 0x12 gives
     * open, 0x16 gives closed, and 0x13 masks to 0x13 and so is reported open. Unlike
     * checkDeviceStatus, bit D3 is not examined.
     */
    @Override
    public boolean isDrawerOpen(PrinterConnection printer) {
        boolean drawerOpenFlag = true; // default return value soll die Kassenlade als offen anzeigen, falls irgendwo ein Fehler auftritt
        connect(false);

        AppLogger.debug("");
        writeInternal(DLE_EOT); // Druckerstatus anfordern

        if (getDeviceStatus().isError()) {
            // wenn ein Fehler aufgetreten ist, wird dieser Wert returned
            drawerOpenFlag = true;
        }
        else {
            Utility.sleepMillis(50); // kurz warten bis anwort da
            byte[] response = readData(1).toByteArray();
            if (getDeviceStatus().isError() || response == null || response.length <= 0) {
                drawerOpenFlag = true;
            } else {
                byte status = response[0]; // nur das erste Byte wird ausgewertet
                status = (byte) ((byte) status & (byte) 0x93); // Bit D0, Bit D1, Bit D4 und Bit D7 werden betrachtet
                if (status == (byte) 0x12) {
                    // Bit D2: 0 = open, 1 = close
                    byte openStatusMask = (byte) 0x04;
                    drawerOpenFlag = (response[0] & openStatusMask) != openStatusMask;
                }
                else {
                    drawerOpenFlag = true;
                }
            }
        }

        return drawerOpenFlag;
    }

    /**
     * Connects if needed and sends the fixed byte sequence in one write; a failure shows only in
     * deviceStatus.
     */
    @Override
    public void kickoutDrawer(PrinterConnection printer) {
        connect(false);
        writeInternal(new byte[] {});
    }

    /**
     * Checks dataReceiveBuffer every 100 ms, up to 30 times, and stops at the first non-empty
     * check. It then copies and clears the buffer under the lock, so each byte is handed out once.
     * The result can hold more than one reply or nothing at all; the callers here look only at its
     * first byte. On an error it returns an empty result and sets deviceStatus to an error.
     */
    @Override
    public ByteArrayOutputStream readData(int timeoutSecs) {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        try {
            connect(false);
            for (int attempts = 0; attempts < READ_TIMEOUT_SECS * 10; attempts++) {
                if (dataReceiveBuffer.size() > 0) {
                    break;
                }
                else {
                    Utility.sleepMillis(100); // 100 ms warten auf Antwort
                }
            }

            synchronized (dataReceiveBufferLockObject) {
                dataReceiveBuffer.writeTo(result);
                dataReceiveBuffer.reset();
            }
        }
        catch (Throwable t) {
            Message2 ds = Message2.newError();
            StringUtils.setErrorText(t, new StringBuilder("PrinterDriverNativeCHD6800: error when reading data. "), ". ", ds);
            deviceStatus = ds;
            t.printStackTrace();
        }
        return result;
    }

    /**
     * When the Printer2 has printPause above 0 and verifyTextEncoding is true, paced writes are
     * spaced at least printPause seconds apart. With printPause 2 and the last write 500 ms ago,
     * waitMillis is 500 − 2000 = −1500, so the call sleeps 1500 ms. The cast succeeds only if
     * printer is a Printer2 or null. The text is formatted before connecting and is then sent in
     * one write.
     */
    @Override
    public void writeData(PrinterConnection printer, ByteArrayMap byteMap, String data, boolean verifyTextEncoding) {
        Printer2 printerV2 = (Printer2) printer;
        if (printerV2 != null) {
            if (printerV2.printPause > 0 && verifyTextEncoding) {
                long waitMillis = System.currentTimeMillis() - lastWriteMillis - printerV2.printPause * 1000;
                if (waitMillis < 0) {
                    Utility.sleepMillis(-waitMillis);
                }
                lastWriteMillis = System.currentTimeMillis();
            }
        }

        ByteArrayOutputStream daten = formatter.format(printer, data);
        connect(false);
        writeInternal(daten.toByteArray());
    }

    /**
     * The printer is reached through a serial device file on this machine.
     */
    @Override
    public boolean isLocalAccess() {
        return true;
    }
}
