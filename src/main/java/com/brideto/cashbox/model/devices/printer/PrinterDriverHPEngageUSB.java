package com.brideto.cashbox.model.devices.printer;

import app.files2.Utility;
import app.log.AppLogger;
import com.brideto.devicedriverlib.printer.EpsonFormatHelper;
import com.brideto.devicedriverlib.printer.FormatHelper;
import com.brideto.devicedriverlib.printer.PrinterDriverUSBEpson;

import java.io.ByteArrayOutputStream;

/**
 * HP Engage printer on USB. It is driven like an EPSON printer, but uses its own init bytes
 * and is switched to windriver mode if needed.
 */
public class PrinterDriverHPEngageUSB extends PrinterDriverUSBEpson  {

    /**
     * Leading bytes sent when initializing the printer.
     */
    protected static final byte[] INIT_HP_ENGAGE = new byte[]{0x1B, 0x40, 0x1C, 0x2E};

    // driver mode check and switch to windriver mode
    private static final byte[] CHECK_DRIVER_MODE = new byte[]{0x1B, 0x6A, 0x70};
    private static final byte[] SWITCH_TO_WINDRIVER_MODE = new byte[]{0x1B, 0x73, 0x42, 0x45, (byte) 0x92, (byte) 0x9A, 0x00, 0x00, 0x70,
            0x1B, 0x01, 0x23};


    private FormatHelper formatHelper = new EpsonFormatHelper();

    public PrinterDriverHPEngageUSB(String deviceAddress) {
        super("ID/1008/3690");

        formatHelper.prefixBytes = INIT_HP_ENGAGE;

        ByteArrayOutputStream baos = writeReadData(CHECK_DRIVER_MODE, 2, false);
        if (baos == null || baos.size() <= 1) {
            return;
        }
        byte[] result = baos.toByteArray();

        if (result[0] != 0) {
            // printer is not in windriver mode: switch it
            AppLogger.warnTagged("Speedy", "PrinterDriverHPEngageUSB: switch printer to windriver mode...");
            writeReadData(SWITCH_TO_WINDRIVER_MODE, 0, false);
            disconnect();
            Utility.sleepMillis(500);
        } else {
            AppLogger.warnTagged("Speedy", "PrinterDriverHPEngageUSB: printer is in windriver mode already.");
        }
    }

    @Override
    public FormatHelper getFormatHelper() {
        return formatHelper;
    }
}
