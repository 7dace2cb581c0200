/*
 * Sync adapter for the Printers table, always supported and ready, syncing the Printer2 columns
 * keyed by PrinterID. After a record syncs, saveSyncedRecord looks the printer up in the Printer2
 * cache under Printer2.lock. Outside the lock it re-reads the row from the database when the sync
 * date is newer, then compares the printer's driver before and after that reload, shutting the old
 * one down if it changed.
 */
package app.sync;

import android.database.Cursor;
import org.sqlite.database.sqlite.SQLiteDatabase;

import java.util.Objects;

import org.json.JSONObject;

import app.cashbox.data.Printer2;
import app.db.CashboxDbHelper;
import app.files2.Utility;
import com.brideto.devicedriverlib.drivers.DeviceDriver;
import com.brideto.devicedriverlib.printer.PrinterDevice;
import time.DateTime;

public final class PrinterSyncHandler extends GenericDataSyncAdapter {
    public PrinterSyncHandler() {
    }

    @Override
    public String getDescription() {
        return "Printers";
    }

    @Override
    public String getLabel() {
        return "sd_printers";
    }

    @Override
    public boolean isSupported() {
        return true;
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public String[] getSyncColumns() {
        return Printer2.columnNames;
    }

    @Override
    public String[] getKeyColumns() {
        return new String[]{"PrinterID"};
    }

    @Override
    public void saveSyncedRecord(final String[] keys, final DateTime checkDate, final JSONObject returnValue) {
        // A key that does not parse becomes -1.
        long printerId = Utility.parseLongOrDefault(-1L, keys[0]);
        Printer2 printer;

        synchronized (Printer2.lock) {
            // With no loaded cache there is nothing to refresh, so the call returns.
            if (!Printer2.cacheLoaded) {
                return;
            }
            printer = (Printer2) Printer2.cache.get(printerId);

            if (printer == null) {
                printer = Printer2.missingPrinter;
            }

            // Clearing cacheLoaded marks the whole cache as not loaded, and this call skips the
            // refresh.
            if (printer.id == -1L) {
                Printer2.cacheLoaded = false;
                return;
            }
        }

        // The refresh runs only when checkDate is after the cached stamp; the query and driver
        // handling happen outside the lock.
        if (checkDate.compareTo(printer.getStamp()) > 0L) {
            // The driver is captured before readFromCursor updates the printer so it can be
            // compared with the one afterwards.
            final PrinterDevice oldDriver = printer.getPrinterDriver();
            final SQLiteDatabase db = CashboxDbHelper.getCheckedDatabase(false);
            final Cursor cursor = db.query("Printers", Printer2.columnNames, "PrinterID=?",
                    new String[]{Long.toString(printerId)}, null, null, null);
            PrinterDevice newDriver;
            try {
                if (cursor.moveToFirst()) {
                    printer = Printer2.readFromCursor(cursor, printer);
                    newDriver = printer.getPrinterDriver();
                }
                else {
                    // With no row, newDriver stays null, so a non-null old driver counts as
                    // changed and is shut down below.
                    newDriver = null;
                }
            } catch (Throwable throwable) {
                // On failure the cursor is closed, any error from close is attached as suppressed,
                // and the original error is rethrown; the normal path closes it after the try.
                if (cursor != null) {
                    try {
                        cursor.close();
                    } catch (Throwable suppressed) {
                        throwable.addSuppressed(suppressed);
                    }
                }
                throw throwable;
            }
            cursor.close();

            // An equal driver, such as the same instance after reload, keeps running; only a
            // replaced or removed old driver is shut down.
            if (!Objects.equals(oldDriver, newDriver) && oldDriver != null) {
                ((DeviceDriver) oldDriver).shutdown();
            }
        }
    }
}
