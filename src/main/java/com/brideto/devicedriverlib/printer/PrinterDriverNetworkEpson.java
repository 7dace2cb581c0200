/*
 * Drives a network receipt printer through the connection inherited from DeviceDriverNetwork,
 * turning tagged text into bytes with EpsonFormatHelper and sending them with writeReadData.
 * Status queries write GSr1 and read one byte, which checkGSR1StatusResponse maps onto the shared
 * deviceStatus message. For a bidirectional printer, writeData checks status first and sends the
 * job only if no error was found. A per-printer pause, measured from lastWriteMillis, spaces out
 * consecutive jobs.
 */
package com.brideto.devicedriverlib.printer;

import com.brideto.devicedriverlib.drivers.DeviceDriverNetwork;
import com.pepperm.cashbox.demo.R;

import appcontext.AppContext;
import app.cashbox.data.Printer2;
import app.log.AppLogger;
import app.files2.Utility;

import java.io.ByteArrayOutputStream;

public class PrinterDriverNetworkEpson extends DeviceDriverNetwork implements PrinterDevice {
    
    private static final byte[] GSr1 = new byte[] {};
    private final static byte[] DLE_EOT = new byte[] {};
    /**
     * Time of the last throttled write; starting at 0 means the first job never waits.
     */
    private long                lastWriteMillis;
    
    public PrinterDriverNetworkEpson(String address) {
        super(address);
        lastWriteMillis = 0;
    }
    
    @Override
    public void checkDeviceStatus(PrinterConnection printer) {
        ByteArrayOutputStream response = writeReadData(GSr1, 1, true);
        checkGSR1StatusResponse(response.toByteArray());
    }
    
    @Override
    public boolean isDrawerOpen(PrinterConnection printer) {
        ByteArrayOutputStream response = writeReadData(DLE_EOT, 1, true);
        byte[] status = response.toByteArray();
        if (status.length > 0) {
            // Returns false only when a byte came back whose 0x93 bits equal 0x12 and whose bit 2
            // is set: 0x16 gives false, 0x12 gives true, and an empty reply counts as open.
            boolean errorCondition = (status[0] & 0x93) == 0x12 && (status[0] & 4) == 4;
            if (errorCondition) {
                return false;
            }
        }
        return true;
    }
    
    @Override
    public void kickoutDrawer(PrinterConnection printer) {
        // updateStatus is false, so the drawer kick skips the print pause.
        writeData(printer, null, "<kickdrawer>", false);
    }
    
    @Override
    public void writeData(PrinterConnection printer, ByteArrayMap byteArrayMap, String content, boolean updateStatus) {
        if (content == null || content.length() == 0 || printer == null) {
            return;
        }
        AppLogger.debugSpeedy("Print to " + getDeviceAddress() + "...");
        
        Printer2 p = (Printer2) printer;
        if (p.printPause > 0 && updateStatus) {
            // Remaining wait: with printPause 3 and the last write 1000 ms ago, t is 1000 - 3000 =
            // -2000, so the thread sleeps 2000 ms.
            long t = System.currentTimeMillis() - lastWriteMillis - p.printPause * 1000;
            if (t < 0) {
                Utility.sleepMillis(-t);
            }
            lastWriteMillis = System.currentTimeMillis();
        }
        
        FormatHelper formatHelper = EpsonFormatHelper.getInstance();
        ByteArrayOutputStream sendBuffer = formatHelper.format(printer, content);
        
        if (!p.bidirectionalEnabled) {
            // Without a back channel no status is queried first and no reply bytes are expected.
            writeReadData(sendBuffer.toByteArray(), 0, true);
            return;
        }
        
        ByteArrayOutputStream buffer = writeReadData(GSr1, 1, true);
        byte[] response = buffer.toByteArray();
        checkGSR1StatusResponse(response);
        if (!deviceStatus.isError()) {
            response = writeReadData(sendBuffer.toByteArray(), 0, true).toByteArray();
            // The hint is appended below the error text set during the write.
            if (deviceStatus.isError()) {
                deviceStatus.appendNewline();
                deviceStatus.appendNewline();
                deviceStatus.appendText(AppContext.context.getAppContext().getString(R.string.txt_printerDeviceStatusHint));
            }
        }
    }
    
    /**
     * The tests run in order, so a byte passing the first never reaches the paper tests; 0x12
     * fails every mask and ends as unknown error, and an empty reply means offline.
     */
    private void checkGSR1StatusResponse(byte[] data) {
        if (data.length == 0) {
            deviceStatus.setError();
            deviceStatus.setTextResource(R.string.txt_printerDeviceStatusOffline);
        } else {
            
            if ((data[0] & 0x0F) == 0) {
                deviceStatus.setOk();
                deviceStatus.setTextResource(R.string.txt_printerDeviceStatusReady);
            } else if ((data[0] & 0x03) == 0x03) {
                deviceStatus.setWarning();
                deviceStatus.setTextResource(R.string.txt_printerDeviceStatusPaperNearEnd);
            } else if ((data[0] & 0x0C) == 0x0C) {
                deviceStatus.setError();
                deviceStatus.setTextResource(R.string.txt_printerDeviceStatusPaperEnd);
            } else {
                deviceStatus.setError();
                deviceStatus.setTextResource(R.string.txt_printerDeviceStatusUnknown);
            }
        }
    }
}
