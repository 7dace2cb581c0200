/*
 * Prints on a Bluetooth printer by formatting text with its own EpsonFormatHelper and sending the
 * bytes through the base class's writeReadData. Each driver's formatter gets a shared table of
 * replacement bytes for accented and special characters, plus a mode that suppresses the line feed
 * after each image line. Writes can be spaced out by the configured print pause, and the drawer
 * state is read from a single status byte.
 */
package com.brideto.cashbox.model.devices.printer;

import com.brideto.devicedriverlib.drivers.DeviceDriverBluetooth;
import com.brideto.devicedriverlib.printer.ByteArrayMap;
import com.brideto.devicedriverlib.printer.EpsonFormatHelper;
import com.brideto.devicedriverlib.printer.PrinterConnection;
import com.brideto.devicedriverlib.printer.PrinterDevice;
import com.brideto.devicedriverlib.printer.PrinterImageMode;

import app.cashbox.data.Printer2;
import app.log.AppLogger;
import app.files2.Utility;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

public class PrinterDriverNativeBluetooth extends DeviceDriverBluetooth implements PrinterDevice {
    private static final byte[] TRANSMIT_STATUS = new byte[]{};

    private static final byte[] KICKOUT_DRAWER = new byte[]{};
    /**
     * Built once when the class loads and copied into each formatter in the constructor, so
     * entries added to the map later do not reach drivers that already exist.
     */
    private static Map<Character, byte[]> charMap = initCharMap();
    /**
     * A separate formatter per driver, configured in the constructor.
     */
    EpsonFormatHelper formatter = null;

    private long lastWriteMillis = 0;

    public PrinterDriverNativeBluetooth(String address) {
        super(address);
        formatter = new EpsonFormatHelper();
        formatter.charCodes.putAll(charMap);
        formatter.lineBuffer.add(PrinterImageMode.NO_LINEFEED_AFTER_EACH_IMAGE_LINE);
    }

    private static Map<Character, byte[]> initCharMap() {
        Map<Character, byte[]> tempCharMap = new HashMap<Character, byte[]>();
        tempCharMap.put('€', new byte[]{});
        tempCharMap.put('ø', new byte[]{});
        tempCharMap.put('à', new byte[]{});
        tempCharMap.put('á', new byte[]{});
        tempCharMap.put('è', new byte[]{});
        tempCharMap.put('é', new byte[]{});
        tempCharMap.put('ò', new byte[]{});
        tempCharMap.put('ó', new byte[]{});
        tempCharMap.put('ù', new byte[]{});
        tempCharMap.put('ú', new byte[]{});
        tempCharMap.put('§', new byte[]{});
        tempCharMap.put('Ä', new byte[]{});
        tempCharMap.put('Ö', new byte[]{});
        tempCharMap.put('Ü', new byte[]{});
        tempCharMap.put('ä', new byte[]{});
        tempCharMap.put('ö', new byte[]{});
        tempCharMap.put('ü', new byte[]{});
        tempCharMap.put('ß', new byte[]{});
        tempCharMap.put('|', new byte[]{});
        tempCharMap.put('´', new byte[]{});
        tempCharMap.put('®', new byte[]{});

        // NO-BREAK SPACE
        tempCharMap.put('\u00A0', new byte[]{});
        return tempCharMap;
    }

    @Override
    public boolean isDrawerOpen(PrinterConnection connection) {
        // Sends the status request and asks for one byte back. The third argument is false here
        // and for the drawer kick, while print data uses true.
        byte[] outputBuffer = writeReadData(TRANSMIT_STATUS, 1, false).toByteArray();
        AppLogger.warnTagged("Speedy","PrinterDriverNativeV1.isDrawerOpen: read " + Utility.bytesToHex(outputBuffer));

        // Reports open unless the first reply byte gives 0x12 under mask 0x93 and has bit 0x4 set.
        // For example, 0x16 yields false, and an empty reply counts as open.
        boolean result = true;
        if (outputBuffer.length > 0 &&
            ((outputBuffer[0] & (byte)0x93) == 0x12) &&
            ((outputBuffer[0] & (byte)0x4) == 0x4)) {
            result = false;
        }
        return result;
    }

    @Override
    public void kickoutDrawer(PrinterConnection connection) {
        // No reply is expected, so the read length is zero.
        writeReadData(KICKOUT_DRAWER, 0, false);
    }

    @Override
    public void checkDeviceStatus(PrinterConnection connection) {
    }

    @Override
    public void writeData(PrinterConnection connection, ByteArrayMap staticBytes, String dynamicText, boolean pauseUsingRequired) {
        if (connection != null) {
            Printer2 printCfg = (Printer2) connection;
            // check print pause
            if (printCfg.printPause > 0 && pauseUsingRequired) {
                // Same spacing as the serial driver: with printPause 2 and 500 ms since the last
                // paused write, the call sleeps 1500 ms; lastWriteMillis starts at zero, so the
                // first paused write does not wait.
                long pauseSpace = System.currentTimeMillis() - lastWriteMillis - (printCfg.printPause * 1000);
                if (pauseSpace < 0) {
                    Utility.sleepMillis(-pauseSpace);
                }
                lastWriteMillis = System.currentTimeMillis();
            }
        }

        // The connection is requested before formatting and sending.
        connect(false);
        // Adds a <br> tag after every closing qrcode tag before formatting; for example,
        // "<qrcode>x</qrcode>Total" becomes "<qrcode>x</qrcode><br>Total".
        dynamicText = dynamicText.replace("</qrcode>","</qrcode><br>");
        ByteArrayOutputStream outputStream = formatter.format(connection, dynamicText);
        // The formatted bytes are written with a read length of zero, so no reply is read, and the
        // third argument is true, unlike in the status and drawer calls.
        writeReadData(outputStream.toByteArray(), 0, true);
    }
}
