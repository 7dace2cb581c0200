package com.brideto.devicedriverlib.printer;

import app.files2.Utility;
import com.brideto.devicedriverlib.drivers.DeviceDriverBluetooth;
import app.cashbox.data.Printer2;
import com.pepperm.cashbox.demo.R;

import java.io.ByteArrayOutputStream;

public class PrinterDriverBluetoothEpson extends DeviceDriverBluetooth implements PrinterDevice
{
    /**
     * DLE EOT 1 is the ESC/POS real-time printer status request; the reply is one status byte.
     */
    private final static byte[] DLE_EOT = new byte[] {0x10, 0x04, 0x01};

    private long lastWriteMillis=0;

    public PrinterDriverBluetoothEpson(String name)
    {
        super(name);
    }


    /**
     * DLE_EOT response for Epson printer.
     * <pre>
     * Bit:
     *    0: Fixed bit with 0
     *    1: Fixed bit with 1
     *    2: Drawer kick-out connector pin 3 signal = high
     *    3: Offline
     *    4: Fixed bit with 1
     *    7: Fixed bit with 0
     * </pre>
     * @param response status bytes returned by the printer
     */
    private void checkDLEEOTStatusResponse(byte[] response)
    {
        // check: read status from device
        boolean responseValid=response.length>0 && ((response[0] & 147) == 18);
        // Mask 147 (0x93) keeps the fixed bits 0, 1, 4 and 7, and 18 (0x12) requires bits 1 and 4
        // set and bits 0 and 7 clear. An empty reply is invalid and reported as offline.
        boolean ok=responseValid;
        if(responseValid)
        {
            // bit3 == 1 -> printer offline
            ok &= (response[0]&0x08) == 0x00;
        }
        else
        {
            ok=false;
        }

        if(ok)
        {
            deviceStatus.setInfo();
            deviceStatus.setResource(R.string.txt_printerDeviceStatusReady);
        }
        else
        {
            deviceStatus.setError();
            deviceStatus.setResource(R.string.txt_printerDeviceStatusOffline);
        }
    }


    @Override
    public void checkDeviceStatus(PrinterConnection conn)
    {
        byte[] response=writeReadData(DLE_EOT, 1, true).toByteArray();
        checkDLEEOTStatusResponse(response);
    }


    @Override
    public boolean isDrawerOpen(PrinterConnection conn)
    {
        byte[] response=writeReadData(DLE_EOT,1, true).toByteArray();
        // check: read status from device
        boolean responseValid=response.length>0 && ((response[0] & 147) == 18);
        // A missing or malformed reply counts as drawer open; otherwise the drawer counts as open
        // while bit 2 (pin 3) is low.
        boolean ok=!responseValid || (response[0]&0x04) == 0x00;
        return ok;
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
            if( poc.printPause>0 && deviceStatusWasOK)
            {
                // dt is negative while fewer than printPause seconds have passed since the last
                // paced write. For example, with a pause of 2 and the last write 500 ms ago, dt is
                // -1500 and the method sleeps 1500 ms.
                long dt = System.currentTimeMillis() - lastWriteMillis - poc.printPause * 1000;
                if (dt < 0)
                {
                    Utility.sleepMillis(-dt);
                }
                // The time is taken after the sleep, so the next pause counts from the end of this
                // wait.
                lastWriteMillis = System.currentTimeMillis();
            }
        }

        ByteArrayOutputStream textData = EpsonFormatHelper.getInstance().format(conn, text);
        writeReadData(textData.toByteArray(), 0, true);
    }

}
