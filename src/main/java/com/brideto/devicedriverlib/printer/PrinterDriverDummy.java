/*
 * No-op printer: status checks leave deviceStatus untouched, the drawer always reads as closed,
 * and kickouts and writes are dropped without output.
 */
package com.brideto.devicedriverlib.printer;

import com.brideto.devicedriverlib.drivers.DeviceDriver;

public class PrinterDriverDummy extends DeviceDriver implements PrinterDevice
{

    public PrinterDriverDummy(String name)
    {
        super(name);
    }

    @Override
    public void checkDeviceStatus(PrinterConnection conn)
    {
    }

    @Override
    public boolean isDrawerOpen(PrinterConnection conn)
    {
        return false;
    }

    @Override
    public void kickoutDrawer(PrinterConnection connection)
    {
    }

    @Override
    public void writeData(PrinterConnection conn, ByteArrayMap extraMap, String text, boolean deviceStatusWasOK)
    {
    }
}
