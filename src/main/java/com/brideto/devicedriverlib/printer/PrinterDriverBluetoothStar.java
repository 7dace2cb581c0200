/*
 * Drives a Star-style printer through the Bluetooth base driver. Status and drawer queries send a
 * three-byte request, read the reply and test bits of its third byte, and status checks store the
 * result in the inherited deviceStatus. Printing formats the text with StarFormatHelper and writes
 * the bytes. Drawer kickout reuses writeData with a markup tag and deviceStatusWasOK false, so
 * kickouts are never paced, while lastWriteMillis is shared by all paced writes.
 */
package com.brideto.devicedriverlib.printer;

import app.files2.Utility;
import app.log.AppLogger;
import com.brideto.devicedriverlib.drivers.DeviceDriverBluetooth;
import app.cashbox.data.Printer2;
import com.pepperm.cashbox.demo.R;

import java.io.ByteArrayOutputStream;

public class PrinterDriverBluetoothStar extends DeviceDriverBluetooth implements PrinterDevice
{
    private final static byte[] REQUEST_STATUS = new byte[] {0x1B, 0x06, 0x01};
    /**
     * Epoch milliseconds of the last paced write; starting at 0 means the first paced write never
     * waits.
     */
    private long lastWriteMillis=0;

    public PrinterDriverBluetoothStar(String name)
    {
        super(name);
    }


    /**
     * @param response status bytes returned by the printer
     */
    private void checkStatusResponse(byte[] response)
    {
        AppLogger.warnTagged("Speedy", "PrinterDriverBluetoothStar.checkStatusResponse: response " +Utility.bytesToHex(response));

        // A reply shorter than three bytes, including an empty one, has no usable status and is
        // reported as offline.
        if(response.length>=3)
        {
            // bit 5 == 1 -> cover open
            // bit 3 == 1 -> offline
            if( (response[2] & 0x20 )>0 )
            {
                deviceStatus.setWarning();
                deviceStatus.setResource(R.string.txt_printerDeviceStatusCoverOpen);
            }
            else if ( (response[2] & 0x08)>0 )
            {
                if(response.length>=6)
                {
                    // With the offline bit set, any nonzero sixth byte is reported as paper end;
                    // zero, or a reply without a sixth byte, stays plain offline.
                    int printerStatus =response[5] & 0xFF;
                    if( printerStatus>0 )
                    {
                        deviceStatus.setWarning();
                        deviceStatus.setResource(R.string.txt_printerDeviceStatusPaperEnd);
                    }
                    else
                    {
                        deviceStatus.setWarning();
                        deviceStatus.setResource(R.string.txt_printerDeviceStatusOffline);
                    }
                }
                else
                {
                    deviceStatus.setWarning();
                    deviceStatus.setResource(R.string.txt_printerDeviceStatusOffline);
                }
            }
            else
            {
                deviceStatus.setInfo();
                deviceStatus.setResource(R.string.txt_printerDeviceStatusReady);
            }
        }
        else
        {
            deviceStatus.setWarning();
            deviceStatus.setResource(R.string.txt_printerDeviceStatusOffline);
        }
    }


    @Override
    public void checkDeviceStatus(PrinterConnection conn)
    {
        byte[] response=writeReadData(REQUEST_STATUS, 1, true).toByteArray();
        checkStatusResponse(response);
    }


    @Override
    public boolean isDrawerOpen(PrinterConnection conn)
    {
        byte[] response=writeReadData(REQUEST_STATUS, 1, true).toByteArray();
        // A short reply counts as drawer open; otherwise bit 0x04 decides, so a third byte of 0x04
        // means open and 0x00 means closed.
        return response.length<3 || (response[2] & 0x04)!=0;
    }


    @Override
    public void kickoutDrawer(PrinterConnection connection)
    {
        writeData(connection, null,"<kickdrawer>", false);
    }


    @Override
    public void writeData(PrinterConnection conn, ByteArrayMap extraMap, String text, boolean deviceStatusWasOK)
    {
        if(conn!=null)
        {
            // conn must be a Printer2, or this cast throws.
            Printer2 poc = (Printer2) conn;
            if (poc.printPause > 0  && deviceStatusWasOK)
            {
                // printPause is in seconds. Example: printPause 2 and a last write 500 ms ago give
                // dt = 500 - 2000 = -1500, so the write sleeps 1500 ms.
                long dt = System.currentTimeMillis() - lastWriteMillis - poc.printPause * 1000;
                if (dt < 0)
                {
                    Utility.sleepMillis(-dt);
                }
                lastWriteMillis = System.currentTimeMillis();
            }
        }

        ByteArrayOutputStream textData = StarFormatHelper.getInstance().format(conn, text);
        writeReadData(textData.toByteArray(), 0, true);
    }
}
