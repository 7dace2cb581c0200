/*
 * Adapts the Bluetooth Epson printer driver to a device whose cash drawer is handled through
 * AppStartup with the application context. The status check sends STATUS_CHECK through the
 * inherited writeReadData. It maps the first reply byte to ready, cover open, overheating, paper
 * end or unknown. Writes are skipped on some device models.
 */
package com.brideto.cashbox.model.devices.printer;

import android.os.Build;

import com.brideto.devicedriverlib.printer.ByteArrayMap;
import com.brideto.devicedriverlib.printer.PrinterConnection;
import com.brideto.devicedriverlib.printer.PrinterDriverBluetoothEpson;
import com.pepperm.cashbox.demo.R;

import app.files2.Message2;
import app.helper.DbUtility;
import app.log.AppLogger;
import app.startup2.AppStartup;

public class PrinterDriverNativeImin extends PrinterDriverBluetoothEpson {

    private static final byte[] STATUS_CHECK = new byte[] {};

    /**
     * Ignores deviceAddress and passes the superclass one fixed address, so every instance is
     * built the same way whatever the caller gives.
     */
    public PrinterDriverNativeImin(String deviceAddress) {
        // die übergebene Adresse wird nicht verwendet
        super("00:11:22:33:44:55 / BluetoothPrinter");
    }

    /**
     * An empty reply counts as a failure only if deviceStatus is already an error; its text is
     * then appended under 'status unknown'. An empty reply without an error gives a plain info
     * status with no ready text. One or two bytes are decoded from the first byte: {114} gives
     * paper end and {86, 0} cover open, while three or more bytes count as unknown.
     */
    private void checkStatusResponse(byte[] response) {
        if (response.length == 0) {
            if (deviceStatus.isError()) {
                AppLogger.wtfTagged("DevLog", "PrinterDriverNativeImin.checkStatusResponse: Error getting status from printer. "
                        + deviceStatus.text);
                Message2 ds = Message2.newError();
                ds.setResource(R.string.txt_printerDeviceStatusUnknown);
                ds.appendNewline();
                ds.appendText(deviceStatus.text);
                deviceStatus = ds;
            }
            else {
                AppLogger.wtfTagged("DevLog", "PrinterDriverNativeImin.checkStatusResponse: No response from printer.");
                deviceStatus = Message2.newInfo();
            }
        }
        else if (response.length <= 2) {
            // nur das erste Byte wird ausgewertet

            byte statusByte = response[0];
            AppLogger.warnTagged("DevLog", "PrinterDriverNativeImin.checkStatusResponse: Printer status '" + statusByte + "'");

            switch (statusByte) {
                case 18: // printer ready
                    deviceStatus = Message2.newInfo();
                    deviceStatus.setResource(R.string.txt_printerDeviceStatusReady);
                    break;

                case 86: // V = cover open
                case 118: // v = cover open
                    deviceStatus = Message2.newError();
                    deviceStatus.setResource(R.string.txt_printerDeviceStatusCoverOpen);
                    break;

                case 82: // R = printer overheat
                    deviceStatus = Message2.newError();
                    deviceStatus.setResource(R.string.txt_printerDeviceStatusOverheating);
                    break;

                case 114: // r = paper end
                    deviceStatus = Message2.newError();
                    deviceStatus.setResource(R.string.txt_printerDeviceStatusPaperEnd);
                    break;

                default:
                    deviceStatus = Message2.newError();
                    deviceStatus.setResource(R.string.txt_printerDeviceStatusUnknown);
                    break;
            }
        }
        else {
            AppLogger.wtfTagged("DevLog", "PrinterDriverNativeImin.checkStatusResponse: Invalid response length '" + response.length
                    + "'");
            deviceStatus = Message2.newError();
            deviceStatus.setResource(R.string.txt_printerDeviceStatusUnknown);
        }
    }

    /**
     * Starts from a fresh info status so that only this check's result remains. Any exception from
     * the write, the read or the decoding ends as 'status unknown'.
     */
    @Override
    public void checkDeviceStatus(PrinterConnection printer) {
        deviceStatus = Message2.newInfo();
        try {
            byte[] responseBytes = writeReadData(STATUS_CHECK, 1, true).toByteArray();
            // Antwort wird direkt als Bytes ausgewertet
            checkStatusResponse(responseBytes);
        }
        catch (Exception t) {
            AppLogger.wtfTagged("DevLog", "PrinterDriverNativeImin.checkDeviceStatus: " + t.getClass() + " " + t.getMessage());
            deviceStatus = Message2.newError();
            deviceStatus.setResource(R.string.txt_printerDeviceStatusUnknown);
        }
    }

    /**
     * Unlike the serial drivers, a failure here reports the drawer as closed (false).
     */
    @Override
    public boolean isDrawerOpen(PrinterConnection printer) {
        try {
            return AppStartup.isCashBoxOpen(DbUtility.appContext);
        }
        catch (Exception e) {
            AppLogger.wtfException("PrinterDriverNativeImin.isDrawerOpen: " + e.getClass() + ".", e);
        }
        return false;
    }

    /**
     * Exceptions are only logged and deviceStatus is left unchanged, so callers see no failure.
     */
    @Override
    public void kickoutDrawer(PrinterConnection printer) {
        try {
            AppStartup.openCashBox(DbUtility.appContext);
        }
        catch (Exception e) {
            AppLogger.wtfException("PrinterDriverNativeImin.kickoutDrawer: " + e.getClass() + ".", e);
        }
    }

    /**
     * On models whose name starts with "Swan", or equals the other value tested, nothing is sent
     * and the status is set to info, so callers see success. All other models print through the
     * inherited Bluetooth Epson path.
     */
    @Override
    public void writeData(PrinterConnection printer, ByteArrayMap printerByteMap, String data, boolean verifyTextEncoding) {
        if (Build.MODEL.startsWith("Swan") || "".equals(Build.MODEL)) {
            deviceStatus = Message2.newInfo();
        }
        else {
            super.writeData(printer, printerByteMap, data, verifyTextEncoding);
        }
    }
}
