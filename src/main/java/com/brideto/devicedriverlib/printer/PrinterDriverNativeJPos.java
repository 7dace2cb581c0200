/*
 * Handles printing and the cash drawer through a JPosPrinterHelper that is created on the first
 * connect and then reused. The drawer and write methods each call connect(false) first, which the
 * state field guards: a call while CONNECTING is rejected, and a call while CONNECTED returns
 * early. Text goes through the shared EpsonFormatHelper, and the bytes are turned into a string
 * with one char per byte before the helper prints it. checkDeviceStatus does nothing here.
 */
package com.brideto.devicedriverlib.printer;

import com.brideto.devicedriverlib.drivers.DeviceDriver;

import app.files2.Message2;
import app.log.AppLogger;
import jaldaza.control.JposException;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;

/**
 * Printer interface via JPOS.
 */
public class PrinterDriverNativeJPos extends DeviceDriver implements PrinterDevice
{
    /**
     * Guards connect(); within this class it is only set to CONNECTING or NOT_CONNECTED.
     */
    protected ConnectionState state=ConnectionState.NOT_CONNECTED;

    private JPosPrinterHelper jPosHelper=null;
    private EpsonFormatHelper formatter=null;

    public PrinterDriverNativeJPos(String name)
    {
        super(name);
        formatter = EpsonFormatHelper.getInstance();
    }


    /**
     * Connects via the JPOS helper unless a connection is already established or in progress.
     */
    private void connect(boolean resetRequired)
    {
        // Rejecting a second connect while one is running keeps two helper connects from
        // overlapping.
        if(state==ConnectionState.CONNECTING)
        {
            AppLogger.errorTagged("Speedy", "PrinterDriverNativeHPEngage.connect: reject second connect. Already connecting...");
            return;
        }

        // resetRequired true forces a reconnect even when connected; every caller here passes
        // false.
        if(state==ConnectionState.CONNECTED && !resetRequired )
        {
            // already connected
            return;
        }

        AppLogger.debugSpeedy("PrinterDriverNativeHPEngage: connect...");

        state=ConnectionState.CONNECTING;

        // The helper is built once and kept across disconnects, so a reconnect reuses the same
        // instance.
        if(jPosHelper==null)
        {
            jPosHelper=new JPosPrinterHelper(this);
        }
        jPosHelper.connect();
    }


    @Override
    public void disconnect()
    {
        if(jPosHelper !=null )
        {
            jPosHelper.disconnect();
            state=ConnectionState.NOT_CONNECTED;
            // deviceStatus is reset to a fresh info message only when a helper exists.
            deviceStatus = Message2.newInfo();
        }
        state=ConnectionState.NOT_CONNECTED;
    }


    @Override
    public boolean isDrawerOpen(PrinterConnection conn)
    {
        boolean result=false;
        connect(false);
        if(jPosHelper!=null)
        {
            // Both devices must be present; otherwise the result stays false.
            if(jPosHelper.cashDrawerPrinter!=null && jPosHelper.dockingCashDrawer!=null)
            {
                try
                {
                    result=jPosHelper.cashDrawerPrinter.isAvailable();
                    boolean dockingCashDrawer=jPosHelper.dockingCashDrawer !=null && jPosHelper.dockingCashDrawer.isAvailable();
                    // True if either device reports available. If the docking call throws, the
                    // result keeps the printer's value.
                    result=result || dockingCashDrawer;
                }
                catch (JposException e)
                {
                    AppLogger.warnTagged("Speedy", "PrinterDriverNativeHPEngage.JPosHelper: cashdrawer exception: "+e.errorCode+" "+JposException.class.toString()+" "+e.getMessage());
                }
            }
        }
        return result;
    }


    @Override
    public void kickoutDrawer(PrinterConnection conn)
    {
        connect(false);
        if(jPosHelper!=null )
        {
            if(jPosHelper.cashDrawerPrinter!=null && jPosHelper.dockingCashDrawer!=null)
            {
                try
                {
                    // If enabling the printer drawer throws, the docking drawer is not enabled and
                    // the exception is only logged.
                    jPosHelper.cashDrawerPrinter.enable();
                    if(jPosHelper.dockingCashDrawer !=null)
                    {
                        jPosHelper.dockingCashDrawer.enable();
                    }
                }
                catch (JposException e)
                {
                    AppLogger.warnTagged("Speedy", "PrinterDriverNativeHPEngage.JPosHelper: cashdrawer exception: "+e.errorCode+" "+JposException.class.toString()+" "+e.getMessage());
                }
            }
        }
    }


    @Override
    public void checkDeviceStatus(PrinterConnection connection)
    {
    }


    @Override
    public void writeData(PrinterConnection conn, ByteArrayMap extraMap, String text, boolean deviceStatusWasOK)
    {
        connect(false);
        if(jPosHelper!=null )
        {
            ByteArrayOutputStream textData = formatter.format(conn, text);
            String textDataStr;
            try
            {
                // ISO-8859-1 maps each byte 0 to 255 to the char of the same value, so the
                // formatted bytes survive the conversion unchanged. Java always supports this
                // charset, so the catch is not expected to run.
                textDataStr = new String(textData.toByteArray(), "ISO-8859-1");
                jPosHelper.printData(textDataStr);
            }
            catch (UnsupportedEncodingException e)
            {
                AppLogger.errorTagged("Speedy", "PrinterDriverNativeHPEngage.writeData: unsupported encoding");
            }
        }
    }


    @Override
    public boolean isLocalAccess()
    {
        return true;
    }

}
