/*
 * Robolectric tests for the printer settings screen at 1280 by 800 landscape. Setup starts the app
 * and builds the screen through a controller, which is kept so a test can pause and resume it. The
 * static helpers openDriverList and pickDriver operate the driver field as a user would, and other
 * tests can reuse them. The first test checks the driver list's rows. The second points an Epson
 * network driver at a LoopbackDevice, checks that pausing saves the form, and checks that the test
 * print reaches that device.
 */
package com.brideto.cashbox.view.printers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.cashbox.data.Printer2;
import app.settings3.SettingKey;
import com.brideto.cashbox.model.devices.printer.PrinterDriverType;
import com.brideto.cashbox.view.UserTouch;
import com.brideto.cashbox.view.main.AppStarter;
import com.brideto.cashbox.view.main.LoopbackDevice;
import com.pepperm.cashbox.demo.R;

import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Settings → Printers: the driver list, a network printer's address, the test print. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class PrintersActivityTest {

    /**
     * Kept so the test can pause the screen, which saves the form, and then resume it.
     */
    private ActivityController<PrintersActivity> controller;
    private PrintersActivity screen;

    @Before
    public void openPrinters() throws Exception {
        AppStarter.start();
        controller = Robolectric.buildActivity(PrintersActivity.class).setup();
        screen = controller.get();
    }

    @After
    public void leaveNoUnfinishedStart() {
        SettingKey.CASHBOX_STARTED.setBoolean(false);
    }

    /** Opens the driver list with the driver field, as a user taps it. */
    static ListView openDriverList(PrintersActivity screen) {
        UserTouch.click(screen.driverSelection.driverSpinner);
        // Clicking the field opens its selection dialog; the list returned is that dialog's list.
        return screen.driverSelection.driverSpinner.selectionDialog.selectionListView;
    }

    /** Scrolls the driver list to the driver and taps its row. */
    public static void pickDriver(PrintersActivity screen, PrinterDriverType driver) {
        ListView list = openDriverList(screen);
        // The row position is the driver's ordinal, which relies on the list showing the drivers
        // in enum order.
        int position = driver.ordinal();
        list.setSelection(position);
        UserTouch.idle(list);
        // getChildAt counts only the rows on screen, so the first visible position is subtracted:
        // for position 7 with row 5 at the top, child 2 is the row.
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        UserTouch.assertReachable(row);
        // The click passes the row, its position and its adapter id, as a real tap on the row
        // does.
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        UserTouch.idle(screen.driverSelection);
    }

    private static String row(ListView list, int position) {
        // Each row is built fresh from the adapter and read as a TextView, whether or not it is on
        // screen.
        return ((TextView) list.getAdapter().getView(position, null, list)).getText().toString();
    }

    @Test
    public void driverListShowsTheDriverNames() {
        ListView list = openDriverList(screen);
        UserTouch.assertReachable(list);
        // One row for each PrinterDriverType value.
        assertEquals(PrinterDriverType.values().length, list.getAdapter().getCount());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            assertFalse("row " + i, row(list, i).isEmpty());
        }
        assertEquals("Printer driver epson network", row(list, PrinterDriverType.EPSON_NETWORK.ordinal()));
    }

    @Test
    public void typedAddressIsSavedAndTheTestPrintReachesThePrinter() throws Exception {
        // try-with-resources closes the loopback device even when an assertion fails.
        try (LoopbackDevice printer = new LoopbackDevice(null)) {
            pickDriver(screen, PrinterDriverType.EPSON_NETWORK);
            UserTouch.type(screen.driverSelection.addressView, printer.address());
            // The printer's id is taken before the pause so the saved record can be loaded back.
            long id = screen.currentPrinter.id;

            // leaving the screen saves the form
            controller.pause();
            // The saved driver name is the driver class's name, not the enum constant's.
            assertEquals("PrinterEpsonTMNetwork", Printer2.findById(id).driverName);
            assertEquals(printer.address(), Printer2.findById(id).address);

            // The screen is resumed before the test print is sent, as a user returns to it.
            controller.resume();
            UserTouch.click(screen.findViewById(R.id.printerSendTestDataBtn));
            // The received bytes are decoded as ISO-8859-1, one character per byte, so the test
            // text can be found among any other bytes sent.
            String sent = new String(printer.awaitBytes(100, 5000), StandardCharsets.ISO_8859_1);
            assertTrue(sent, sent.contains(screen.getString(R.string.txt_printerTestData)));
        }
    }
}
