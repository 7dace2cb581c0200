/*
 * Drives a serial printer through a PrinterDriver built in the constructor, which also registers a
 * battery-change receiver and fills the EpsonFormatHelper's character and tag tables. deviceStatus
 * serves as the connection state: connect opens the port only when the status is not an info
 * message or when forced, and writeData sends data only if the status is info after connecting.
 * Printing, drawer queries and drawer kicks react to a driver result of 100 by forcing a reconnect
 * and retrying once. Print-mode bits are collected in currPrintMode and written directly to the
 * serial port as an ESC ! command.
 */
package com.brideto.cashbox.model.devices.printer;

import android.content.Context;
import android.content.IntentFilter;
import android.util.Log;

import app.cashbox.data.Printer2;
import app.files2.Message2;
import app.files2.Utility;
import app.helper.DbUtility;
import app.log.AppLogger;
import app.timerecord.AppBroadcastReceiver;
import printer.driver.PrinterDriver;

import aavax.xml.stream.a_2;

import com.deviceApi.Injection;
import com.brideto.devicedriverlib.drivers.DeviceDriver;
import com.brideto.devicedriverlib.printer.ByteArrayMap;
import com.brideto.devicedriverlib.printer.EpsonFormatHelper;
import com.brideto.devicedriverlib.printer.PrinterConnection;
import com.brideto.devicedriverlib.printer.PrinterDevice;

import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

public class PrinterDriverNativePAT110 extends DeviceDriver implements PrinterDevice {
    /**
     * Stays null if the constructor failed; formatter then also stays null and deviceStatus holds
     * the error.
     */
    private PrinterDriver printerApi;
    private EpsonFormatHelper formatter = null;
    private long lastWriteMillis = 0L;
    /**
     * Holds the accumulated ESC ! flags. Each setter flips one bit and resends the whole byte, so
     * bits set earlier persist.
     */
    private int currPrintMode = 0;

    public PrinterDriverNativePAT110(String deviceId) {
        super(deviceId);
        // Any Throwable, including Errors, sets an error status and returns before the formatter
        // is created.
        try {
            Object lock = PrinterDriver.lock;
            Context context = DbUtility.getAppContext();
            PrinterDriver driver = new PrinterDriver();
            driver.baudRate = 115200;
            driver.printerState = 0;
            driver.statusText = "";
            AppBroadcastReceiver batteryReceiver = new AppBroadcastReceiver(11, driver);
            IntentFilter filter = new IntentFilter();
            driver.batteryLow = false;
            filter.addAction("android.intent.action.BATTERY_CHANGED");
            // BATTERY_CHANGED is a sticky broadcast, so the receiver, which holds the driver, also
            // gets the current battery state right after registering.
            context.registerReceiver(batteryReceiver, filter);
            printerApi = driver;
        } catch (Throwable t) {
            Message2 message = Message2.newError();
            a_2.w(t, new StringBuilder("Fehler beim Verbinden mit Drucker: "), ". ", message);
            deviceStatus = message;
            t.printStackTrace();
            return;
        }

        // putAll replaces any entries with the same keys in the helper's existing character and
        // tag tables.
        formatter = new EpsonFormatHelper();
        Map<Character, byte[]> unicodeMap = new HashMap<>();
        unicodeMap.put('€', new byte[]{});
        unicodeMap.put('à', new byte[]{});
        unicodeMap.put('á', new byte[]{});
        unicodeMap.put('è', new byte[]{});
        unicodeMap.put('é', new byte[]{});
        unicodeMap.put('ë', new byte[]{});
        unicodeMap.put('ì', new byte[]{});
        unicodeMap.put('í', new byte[]{});
        unicodeMap.put('ò', new byte[]{});
        unicodeMap.put('ó', new byte[]{});
        unicodeMap.put('ù', new byte[]{});
        unicodeMap.put('ú', new byte[]{});
        unicodeMap.put('§', new byte[]{});
        unicodeMap.put('Ä', new byte[]{});
        unicodeMap.put('Ö', new byte[]{});
        unicodeMap.put('Ü', new byte[]{});
        unicodeMap.put('ä', new byte[]{});
        unicodeMap.put('ö', new byte[]{});
        unicodeMap.put('ü', new byte[]{});
        unicodeMap.put('ß', new byte[]{});
        formatter.charCodes.putAll(unicodeMap);
        Map<String, byte[]> tagMap = new HashMap<>();
        tagMap.put("<cut>", new byte[]{});
        tagMap.put("<beep>", null);
        tagMap.put("<size21>", new byte[]{});
        tagMap.put("</size21>", new byte[]{});
        tagMap.put("<size31>", new byte[]{});
        tagMap.put("</size31>", new byte[]{});
        tagMap.put("<size12>", new byte[]{});
        tagMap.put("</size12>", new byte[]{});
        tagMap.put("<size22>", new byte[]{});
        tagMap.put("</size22>", new byte[]{});
        tagMap.put("<size32>", new byte[]{});
        tagMap.put("</size32>", new byte[]{});
        tagMap.put("<size13>", new byte[]{});
        tagMap.put("</size13>", new byte[]{});
        tagMap.put("<size23>", new byte[]{});
        tagMap.put("</size23>", new byte[]{});
        tagMap.put("<size33>", new byte[]{});
        tagMap.put("</size33>", new byte[]{});
        tagMap.put("<center>", new byte[]{});
        tagMap.put("</center>", new byte[]{});
        formatter.tagCodes.putAll(tagMap);
    }

    private int setDoubleHeight(boolean enabled) {
        return setPrintMode(4, enabled);
    }

    private int setDoubleWidth(boolean enabled) {
        return setPrintMode(5, enabled);
    }

    private int setEmphasized(boolean enabled) {
        return setPrintMode(3, enabled);
    }

    /**
     * Example: enabling emphasized (bit 3, mask 8) and then double width (bit 5, mask 32) gives 40
     * and the command {27, 33, 40}; disabling emphasized afterwards gives 40 & ~8 = 32. The bit is
     * stored even when nothing is sent, so the next successful send includes it.
     */
    private int setPrintMode(int bit, boolean enabled) {
        int mask = 1 << bit;
        if (enabled) {
            currPrintMode |= mask;
        } else {
            currPrintMode &= ~mask;
        }

        PrinterDriver driver = printerApi;
        // ESC ! n: select print mode
        byte[] command = new byte[]{27, 33, (byte) currPrintMode};
        // The method returns 0 when the write reports more than zero bytes, 1 otherwise, -1 on an
        // exception, and 100 when the port is not open or the driver is not connected.
        if (PrinterDriver.opened) {
            if (driver.connected) {
                try {
                    int written = Injection.SerialPortwrite(command);
                    return written > 0 ? 0 : 1;
                } catch (Exception e) {
                    Log.d(PrinterDriver.TAG, "setPrintMode " + e.getMessage());
                    return -1;
                }
            }
        }

        return 100;
    }

    private int setSmallCharacterFont(boolean enabled) {
        return setPrintMode(0, enabled);
    }

    @Override
    public void checkDeviceStatus(PrinterConnection printerConnection) {
    }

    public void connect(boolean force) {
        // An info status means the port is already open. Because shutdown also leaves an info
        // status, only connect(true) reopens the port after it.
        if (deviceStatus.isInfo() && !force) {
            return;
        }

        int result;
        try {
            AppLogger.warnTagged("Speedy", "PrinterDriverNativePAT110: connecting...");
            result = printerApi.open();
        } catch (Throwable t) {
            Message2 message = Message2.newError();
            a_2.w(t, new StringBuilder("Fehler beim Verbinden mit Drucker: "), ". ", message);
            deviceStatus = message;
            t.printStackTrace();
            return;
        }

        // An open result of 0 means success. Any other result sets an error status, so the next
        // connect(false) tries again.
        if (result == 0) {
            AppLogger.warnTagged("Speedy", "PrinterDriverNativePAT110: connecting successfully done");
            deviceStatus = Message2.newInfo();
            deviceStatus.setText("Verbunden");
        } else {
            AppLogger.warnTagged("Speedy", "PrinterDriverNativePAT110: connecting error");
            deviceStatus = Message2.newError();
            deviceStatus.setText("Fehler beim Verbinden mit Drucker");
        }
    }

    @Override
    public void disconnect() {
    }

    @Override
    public boolean isDrawerOpen(PrinterConnection printerConnection) {
        // Each query is delayed by 900 ms before the driver is asked.
        Utility.sleepMillis(900L);
        AppLogger.warnTagged("Speedy", "PrinterDriverNativePAT110: isDrawerOpen called...");

        int status;
        try {
            status = printerApi.checkStatus();
            // A status of 100 triggers a forced reconnect and one more query. The method returns
            // true only for status 1, and false on any exception.
            if (status == 100) {
                connect(true);
                status = printerApi.checkStatus();
            }
        } catch (Exception e) {
            AppLogger.errorTagged("Speedy", "PrinterDriverNativePAT110.isDrawerOpen: " + e.getClass().toString() + " " + e.getMessage());
            return false;
        }

        return status == 1;
    }

    @Override
    public boolean isLocalAccess() {
        return true;
    }

    @Override
    public void kickoutDrawer(PrinterConnection printerConnection) {
        AppLogger.warnTagged("Speedy", "PrinterDriverNativePAT110: openCashDrawer called...");
        byte[] data = new byte[0];

        // Not guarded by a try, so driver exceptions, including a null printerApi, reach the
        // caller. The retry after reconnecting happens once and its result is only logged.
        int result = printerApi.printData(5, data);
        if (result == 100) {
            connect(true);
            result = printerApi.printData(5, data);
        }

        AppLogger.warnTagged("Speedy", "PrinterDriverNativePAT110: openCashDrawer done with result " + result);
    }

    @Override
    public void shutdown() {
        int result;
        try {
            AppLogger.warnTagged("Speedy", "PrinterDriverNativePAT110: disconnecting...");
            // A Throwable sets an error status. Otherwise the status becomes info whether or not
            // closePort returned 0.
            result = printerApi.closePort();
        } catch (Throwable t) {
            Message2 message = Message2.newError();
            a_2.w(t, new StringBuilder("Fehler beim Abmelden von Drucker: "), ". ", message);
            deviceStatus = message;
            t.printStackTrace();
            return;
        }

        if (result == 0) {
            AppLogger.warnTagged("Speedy", "PrinterDriverNativePAT110: disconnecting done");
        } else {
            AppLogger.warnTagged("Speedy", "PrinterDriverNativePAT110: disconnecting error");
        }

        deviceStatus = Message2.newInfo();
    }

    @Override
    public void writeData(PrinterConnection printerConnection, ByteArrayMap charsetMap, String printData, boolean waitForPause) {
        AppLogger.warnTagged("Speedy", "PrinterDriverNativePAT110: writeData called");
        if (printerConnection != null) {
            Printer2 printer = (Printer2) printerConnection;
            // Pacing applies only when a connection is given. Example: with printPause 3 and the
            // last write 1000 ms ago, 1000 - 3000 = -2000, so the call sleeps 2000 ms.
            if (printer.printPause > 0 && waitForPause) {
                long remainingTime = System.currentTimeMillis() - lastWriteMillis - (long) (printer.printPause * 1000);
                if (remainingTime < 0L) {
                    Utility.sleepMillis(-remainingTime);
                }

                lastWriteMillis = System.currentTimeMillis();
            }
        }

        try {
            AppLogger.warnTagged("Speedy", "PrinterDriverNativePAT110: convertToByteCode...");
            // Formatting runs before connecting, so a formatting failure is reported without
            // touching the port.
            ByteArrayOutputStream output = formatter.format(printerConnection, printData);
            connect(false);
            // If connect left an error status, nothing is sent and the method returns quietly.
            if (deviceStatus.isInfo()) {
                AppLogger.warnTagged("Speedy", "PrinterDriverNativePAT110: setCharacterCode...");
                PrinterDriver driver = printerApi;
                // This direct serial write is attempted only on an opened, connected driver; a
                // failure is logged and printing continues.
                if (PrinterDriver.opened) {
                    if (driver.connected) {
                        byte[] characterCode = new byte[0];
                        try {
                            Injection.SerialPortwrite(characterCode);
                        } catch (Exception writeException) {
                            Log.d(PrinterDriver.TAG, "setCharacterCode " + writeException.getMessage());
                        }
                    }
                }

                AppLogger.warnTagged("Speedy", "PrinterDriverNativePAT110: print data...");
                driver = printerApi;

                byte[] data = output.toByteArray();

                // On 100, the port is reopened by force and the same bytes are sent once more; the
                // retry's result is ignored.
                if (driver.printData(output.size(), data) == 100) {
                    connect(true);
                    PrinterDriver retryDriver = printerApi;

                    byte[] retryData = output.toByteArray();

                    retryDriver.printData(output.size(), retryData);
                }

                AppLogger.warnTagged("Speedy", "PrinterDriverNativePAT110: print data done");
            }
        } catch (Exception e) {
            // Any failure becomes an error status, so the next writeData's connect(false) tries to
            // reopen the port.
            Message2 message = Message2.newError();
            a_2.t(e, new StringBuilder("Fehler beim Schreiben auf Drucker: "), ". ", message);
            deviceStatus = message;
            AppLogger.wtfTagged("Speedy", "PrinterDriverNativeTS7002: writeData(): exception " + e.getClass().toString() + ". " + e.getMessage());
            e.printStackTrace();
        }
    }
}
