/*
 * A BiConsumer that takes pairs of a Long key and a Printer2 and appends each printer's driver to
 * the list given at construction, so one pass over many printers collects their drivers in a
 * single list.
 */
package app.cashbox.data;

import com.brideto.devicedriverlib.drivers.DeviceDriver;

import java.util.ArrayList;
import java.util.function.BiConsumer;

public final class DriverCollector implements BiConsumer
{
    /**
     * This is the caller's list, not a copy, and accept adds to it in place.
     */
    public final ArrayList drivers;

    public DriverCollector(ArrayList drivers)
    {
        this.drivers = drivers;
    }

    @Override
    public final void accept(Object object, Object object2)
    {
        ArrayList<DeviceDriver> drivers = (ArrayList<DeviceDriver>) this.drivers;
        Long l = (Long) object;
        Printer2 printer = (Printer2) object2;

        drivers.add((DeviceDriver) printer.getPrinterDriver());
    }
}
