package com.brideto.devicedriverlib.printer;

import app.files2.Message2;

/**
 * Control interface for printer devices.
 */
public interface PrinterDevice {
    /**
     * Returns the current device status.
     */
    Message2 getDeviceStatus();


    /**
     * Check the driver status of the print device. This command should trigger an update to the
     * {@link #getDeviceStatus()} result.
     */
    void checkDeviceStatus(PrinterConnection connection);

    /**
     * Checks if the cash drawer connected to the printer device is currently open.
     */
    boolean isDrawerOpen(PrinterConnection connection);

    /**
     * Kicks out the cash drawer
     */
    void kickoutDrawer(PrinterConnection connection);

    /**
     * Writes print data to the printer device.
     */
    void writeData(PrinterConnection connection, ByteArrayMap linePaddings, String printData, boolean cutPaper);
}
