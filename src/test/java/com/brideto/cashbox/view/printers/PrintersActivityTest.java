package com.brideto.cashbox.view.printers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import app.cashbox.data.Printer2;
import app.settings3.SettingKey;
import com.brideto.cashbox.model.devices.printer.PrinterDriverType;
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

/** Settings → Printers: the driver list, a network printer's address, the test print. */
@RunWith(RobolectricTestRunner.class)
public class PrintersActivityTest {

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

    private ListView openDriverList() {
        screen.driverSelection.driverSpinner.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return screen.driverSelection.driverSpinner.selectionDialog.selectionListView;
    }

    private static String row(ListView list, int position) {
        return ((TextView) list.getAdapter().getView(position, null, list)).getText().toString();
    }

    @Test
    public void driverListShowsTheDriverNames() {
        ListView list = openDriverList();
        assertEquals(PrinterDriverType.values().length, list.getAdapter().getCount());
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            assertFalse("row " + i, row(list, i).isEmpty());
        }
        assertEquals("Printer driver epson network", row(list, PrinterDriverType.EPSON_NETWORK.ordinal()));
    }

    @Test
    public void typedAddressIsSavedAndTheTestPrintReachesThePrinter() throws Exception {
        try (LoopbackDevice printer = new LoopbackDevice(null)) {
            ListView list = openDriverList();
            int position = PrinterDriverType.EPSON_NETWORK.ordinal();
            list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
            shadowOf(Looper.getMainLooper()).idle();
            screen.driverSelection.addressView.setText(printer.address());
            long id = screen.currentPrinter.id;

            // leaving the screen saves the form
            controller.pause();
            assertEquals("PrinterEpsonTMNetwork", Printer2.findById(id).driverName);
            assertEquals(printer.address(), Printer2.findById(id).address);

            controller.resume();
            screen.findViewById(R.id.printerSendTestDataBtn).performClick();
            String sent = new String(printer.awaitBytes(100, 5000), StandardCharsets.ISO_8859_1);
            assertTrue(sent, sent.contains(screen.getString(R.string.txt_printerTestData)));
        }
    }
}
