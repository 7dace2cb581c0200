/*
 * Drives a printer over a local serial port: it writes Epson-formatted print data and reads status
 * bytes back. connect opens the port and starts a PrinterA1088ReadThread, which collects incoming
 * bytes into dataReceiveBuffer; readData waits for that buffer to fill and then drains it under a
 * lock. The status and drawer checks each connect lazily, write a status request, pause briefly
 * and test the first byte returned. Failures are recorded by replacing deviceStatus with an error
 * message instead of throwing, so callers look at getDeviceStatus after each step.
 */
package com.brideto.cashbox.model.devices.printer;

import android_serialport_api.SerialPort;

import com.brideto.devicedriverlib.drivers.DeviceDriver;
import com.brideto.devicedriverlib.printer.ByteArrayMap;
import com.brideto.devicedriverlib.printer.EpsonFormatHelper;
import com.brideto.devicedriverlib.printer.PrinterConnection;
import com.brideto.devicedriverlib.printer.PrinterDevice;
import com.pepperm.cashbox.demo.R;

import app.cashbox.data.Printer2;
import app.log.AppLogger;
import app.files2.Message2;
import app.files2.Utility;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

public class PrinterDriverNativeA1088 extends DeviceDriver implements PrinterDevice {
    /**
     * Combined with the 100 ms poll in readData, this allows up to 30 polls, about three seconds
     * of waiting.
     */
    private static final int READ_TIMEOUT_SECS = 3;

    private static final byte[] DLE_EOT = new byte[]{};
    /**
     * Static, so one lock is shared by every instance even though each driver has its own buffer.
     */
    private static final Object dataReceiveBufferLockObject = new Object();
    /**
     * Starts at zero, so the first paused write never waits.
     */
    private long lastWriteMillis = 0;

    private String COM_PORT = "";
    private int COM_BAUD_RATE = 9600;

    private boolean isConnected = false;
    private SerialPort serialPort = null;
    private OutputStream serialOutStream = null;
    private InputStream serialInStream = null;

    private ByteArrayOutputStream dataReceiveBuffer = new ByteArrayOutputStream();
    protected PrinterA1088ReadThread readThread = null;


    public PrinterDriverNativeA1088(String address) {
        super(address);
    }

    // accessors used by the read thread
    public static ByteArrayOutputStream getDataReceiveBuffer(PrinterDriverNativeA1088 driver) {
        return driver.dataReceiveBuffer;
    }

    public static InputStream getSerialInStream(PrinterDriverNativeA1088 driver) {
        return driver.serialInStream;
    }

    public static Object getDataReceiveBufferLockObject() {
        return dataReceiveBufferLockObject;
    }

    /**
     * Any failure is caught and becomes an error status instead of an exception, including a null
     * stream when no connection was made.
     */
    private void writeInternal(byte[] data) {
        try {
            serialOutStream.write(data);
        } catch (Throwable t) {
            deviceStatus = Message2.newError();
            deviceStatus.setText("PrinterDriverNativeA1088: error when writing data. " + t.getClass().toString() + ". " + t.getMessage());
            t.printStackTrace();
        }
    }

    @Override
    public boolean isLocalAccess() {
        return true;
    }

    @Override
    public void checkDeviceStatus(PrinterConnection connection) {
        // Marks the current status as info first, so the later isError tests reflect only failures
        // raised during this check.
        deviceStatus.setInfo();
        connect(false);

        AppLogger.debugSpeedy("checkDeviceStatus: DLE_EOT");
        writeInternal(DLE_EOT);
        if (getDeviceStatus().isError()) {
            deviceStatus.setError();
            deviceStatus.setTextResource(R.string.txt_printerDeviceStatusUnknown);
        } else {
            // The short pause gives the device time to answer before readData starts polling.
            Utility.sleepMillis(50);
            ByteArrayOutputStream statusData = readData(1);
            byte[] statusBytes = statusData.toByteArray();

            if (getDeviceStatus().isError()) {
                deviceStatus.setError();
                deviceStatus.setTextResource(R.string.txt_printerDeviceStatusUnknown);
            } else if (statusBytes != null && statusBytes.length > 0 && (statusBytes[0] & (byte) 0x93) == 0x12 &&
                    (statusBytes[0] & (byte) 0x8) == 0x0) {
                deviceStatus.setInfo();
                deviceStatus.setTextResource(R.string.txt_printerDeviceStatusReady);
            } else {
                deviceStatus.setError();
                deviceStatus.setTextResource(R.string.txt_printerDeviceStatusOffline);
            }
        }
    }

    /**
     * With reconnect false, an existing connection is kept. Otherwise the port is opened again and
     * its streams are replaced.
     */
    public void connect(boolean reconnect) {
        if (isConnected && !reconnect) {
            return;
        }

        AppLogger.debugSpeedy("PrinterDriverNativeA1088: connect...");
        try {
            serialPort = new SerialPort(new File(COM_PORT), COM_BAUD_RATE, 0, false);

            serialInStream = serialPort.getInputStream();
            serialOutStream = serialPort.getOutputStream();

            // A live, uninterrupted read thread is kept. A missing, dead or interrupted one is
            // interrupted if present and replaced by a new thread bound to this driver.
            if (readThread == null || !readThread.isAlive() || readThread.isInterrupted()) {
                AppLogger.debugSpeedy("PrinterDriverNativeA1088: start read thread");
                if (readThread != null) {
                    AppLogger.debugSpeedy("PrinterDriverNativeA1088: interrupt old read thread");
                    readThread.interrupt();
                }
                readThread = new PrinterA1088ReadThread(this);
                readThread.start();
            }
        } catch (Throwable t) {
            AppLogger.error("Speedy","PrinterDriverNativeA1088: error when connecting printer. " +  t.getClass().toString() + ". " + t.getMessage());
            deviceStatus = Message2.newError();
            deviceStatus.setText("Fehler beim Verbinden mit Drucker: " + t.getClass().toString() + ". " + t.getMessage());
            t.printStackTrace();
            return;
        }

        // isConnected becomes true only when both streams were obtained.
        if (serialInStream == null || serialOutStream == null) {
            deviceStatus = Message2.newError();
            deviceStatus.setText("Fehler beim Verbinden mit Drucker.");
        } else {
            deviceStatus = Message2.newInfo();
            isConnected = true;
        }
    }

    @Override
    public void disconnect() {
        AppLogger.debugSpeedy("PrinterDriverNativeA1088: disconnect...");
        try {
            // The read thread is interrupted before the streams and port close. isConnected is
            // cleared on both the success and the failure path.
            if (readThread != null) {
                readThread.interrupt();
            }

            if (serialOutStream != null) {
                serialOutStream.close();
            }
            if (serialInStream != null) {
                serialInStream.close();
            }
            if (serialPort != null) {
                serialPort.close();
            }
        } catch (Throwable ex) {
            deviceStatus = Message2.newError();
            deviceStatus.setText("Fehler beim Abmelden von Drucker: " + ex.getClass().toString() + ". " + ex.getMessage());
            ex.printStackTrace();
            isConnected = false;
            return;
        }
        isConnected = false;
        deviceStatus = Message2.newInfo();
    }

    @Override
    public boolean isDrawerOpen(PrinterConnection connection) {
        connect(false);

        AppLogger.debugSpeedy("");
        writeInternal(DLE_EOT);
        Utility.sleepMillis(50);
        ByteArrayOutputStream statusData = readData(1);
        byte[] statusBytes = statusData.toByteArray();

        // Defaults to open, so any write or read error and any empty reply report the drawer as
        // open.
        boolean result = true;
        if (!getDeviceStatus().isError() &&
                statusBytes != null && statusBytes.length > 0 &&
                ((statusBytes[0] & (byte) 0x93) == 0x12) &&
                ((statusBytes[0] & (byte) 0x4) == 0x4)) {
            result = false;
        }
        return result;
    }

    @Override
    public void kickoutDrawer(PrinterConnection connection) {
        connect(false);

        writeInternal(new byte[]{});
    }

    @Override
    public ByteArrayOutputStream readData(int length) {
        ByteArrayOutputStream baOutStream = new ByteArrayOutputStream();
        try {
            connect(false);

            // read available data from buffer
            int counter = 0;
            // Polls every 100 ms until the read thread has put bytes into the buffer or the 30
            // polls run out. This size check is made outside the lock.
            while (counter < READ_TIMEOUT_SECS * 10 && dataReceiveBuffer.size() <= 0) {
                counter++;
                Utility.sleepMillis(100);
            }

            // Copying and resetting inside one lock keeps bytes the read thread adds from slipping
            // in between the copy and the reset.
            synchronized (dataReceiveBufferLockObject) {
                dataReceiveBuffer.writeTo(baOutStream);
                dataReceiveBuffer.reset();
            }
        } catch (Throwable t) {
            deviceStatus = Message2.newError();
            deviceStatus.setText("PrinterDriverNativeA1088: error when reading data. " + t.getClass().toString() + ". " + t.getMessage());
            t.printStackTrace();
        }
        // Holds whatever the buffer contained, which may be nothing after a timeout.
        return baOutStream;
    }

    @Override
    public void writeData(PrinterConnection connection, ByteArrayMap staticBytes, String dynamicText, boolean pauseUsingRequired) {
        if (connection != null) {
            Printer2 printCfg = (Printer2) connection;
            // check print pause
            if (printCfg.printPause > 0 && pauseUsingRequired) {
                // Example: with printPause 2 and the last write 500 ms ago, pauseSpace is 500 -
                // 2000 = -1500, so the call sleeps 1500 ms. If more than two seconds have passed,
                // the value is positive and nothing sleeps.
                long pauseSpace = System.currentTimeMillis() - lastWriteMillis - (printCfg.printPause * 1000);
                if (pauseSpace < 0) {
                    Utility.sleepMillis(-pauseSpace);
                }
                // The timestamp advances only on paused writes, so unpaused writes do not delay
                // the next paused one.
                lastWriteMillis = System.currentTimeMillis();
            }
        }

        EpsonFormatHelper formater = EpsonFormatHelper.getInstance();
        ByteArrayOutputStream baOutStream = formater.format(connection, dynamicText);

        byte[] mergedByteArray = baOutStream.toByteArray();
        // The connection is ensured only after formatting, right before the bytes are written.
        connect(false);

        writeInternal(mergedByteArray);
    }
}
