/*
 * Sells coffee and cake, leaves one receipt open, then runs the closing wizard from the closing
 * overview: open receipts, preview, cash count, payment out. The printer's address points at a
 * local ServerSocket, so the printed report can be read from it. A single-thread executor reads
 * what each print sends. Back at the overview, pause and resume reload the list, and the run's
 * display prints the report again.
 */
package com.brideto.cashbox.view.closingruns;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.brideto.cashbox.view.main.RegisterSales.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import app.async.ItemStatus;
import app.async.ReceiptStatus;
import app.cashbox.data.Printer2;
import app.daldafen.DaldaFenCountCashFragment;
import app.daldafen.DaldaFenPaymentFragment;
import app.daldafen.DaldaFenPreviewFragment;
import app.daldafen.OpenReceiptsPrereqFragment;
import app.model.tse.AlertDialog;
import app.model.tse.SimpleAlertDialog;
import app.product.Product;
import app.receipt.Receipt;
import app.settings3.SettingKey;
import com.brideto.cashbox.view.UserTouch;
import com.brideto.cashbox.view.main.MainActivity;
import com.brideto.cashbox.view.main.RegisterSales;
import com.pepperm.cashbox.demo.R;

/**
 * The closing run as a user starts it: statistics menu, closing overview, New, then the wizard's
 * steps; its report goes to a network printer (a listener on this machine). Back at the overview
 * the run is listed, and its display prints it again.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class DaldaFenOverviewActivityTest {

    @After
    public void leaveTheSettingsAsAFreshInstall() {
        // Clears the started flag so the next test starts the app again.
        SettingKey.CASHBOX_STARTED.setBoolean(false);
    }

    /**
     * Returns the wizard step shown in the fragment container.
     */
    private static Fragment shown(DaldaFenCreateActivity wizard) {
        return wizard.getSupportFragmentManager().findFragmentById(R.id.fragmentContainer);
    }

    /**
     * Waits until the step enables Forward, so clicking too early does not fail the reachability
     * check.
     */
    private static void forward(DaldaFenCreateActivity wizard) throws InterruptedException {
        waitFor(() -> wizard.forwardButton.isEnabled());
        UserTouch.click(wizard.forwardButton);
    }

    @Test
    public void closingRunFromTheOverviewListsOpenReceiptsCountsCashAndPrintsItsReport() throws Exception {
        // sellCoffeeAndCake returns the sold products; the first is the coffee.
        RegisterSales register = new RegisterSales();
        MainActivity main = register.main;
        Product coffee = register.sellCoffeeAndCake()[0];
        // Books one coffee and leaves the receipt open; the wizard's first step must list it.
        Receipt open = register.book(coffee, 1.0);
        assertEquals(ReceiptStatus.OPEN, open.status);

        try (ServerSocket printer = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Waits up to 60 seconds for the printer connection.
            printer.setSoTimeout(60000);
            // The install's printer, set up as the printers screen does: network, plain text, on
            Printer2 p = (Printer2) Printer2.listPrinters().get(0);
            p.setPrinterDriver("PrinterNetworkPlainText");
            p.setPrinterAddress("127.0.0.1:" + printer.getLocalPort());
            p.setStatus(ItemStatus.ACTIVE);
            p.setDaldaFenPrintEnabled(true);
            p.save();
            // Reads on its own thread so accept does not block the main thread while the wizard
            // drives the print.
            ExecutorService reader = Executors.newSingleThreadExecutor();
            // Accepts one connection and reads until the sender closes it. ISO-8859-1 maps each
            // byte to one char, so no byte is lost or merged.
            Callable<String> print = () -> {
                try (Socket s = printer.accept(); InputStream in = s.getInputStream()) {
                    s.setSoTimeout(60000);
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    in.transferTo(bytes);
                    return bytes.toString(StandardCharsets.ISO_8859_1.name());
                }
            };
            // Submitted before the print starts, so the reader is already waiting to accept.
            Future<String> printed = reader.submit(print);

            // Closing overview (the statistics menu's closing button is there with a licensed edition only) -> New
            Intent overviewIntent = new Intent(main, DaldaFenOverviewActivity.class);
            // The controller is kept so the overview can be paused and resumed later to reload its
            // list.
            ActivityController<DaldaFenOverviewActivity> back = Robolectric.buildActivity(DaldaFenOverviewActivity.class, overviewIntent).setup();
            DaldaFenOverviewActivity overview = back.get();
            UserTouch.click(overview.createDaldaFenBtn);
            // The wizard is started for a result; its intent is built into a real activity below.
            Intent wizardIntent = shadowOf(overview).getNextStartedActivityForResult().intent;
            assertEquals(DaldaFenCreateActivity.class.getName(), wizardIntent.getComponent().getClassName());
            DaldaFenCreateActivity wizard = Robolectric.buildActivity(DaldaFenCreateActivity.class, wizardIntent).setup().get();

            // Open receipts: only the open one is listed
            waitFor(() -> shown(wizard) instanceof OpenReceiptsPrereqFragment
                    && ((OpenReceiptsPrereqFragment) shown(wizard)).receiptsListView.getAdapter().getCount() > 0);
            ListAdapter openList = ((OpenReceiptsPrereqFragment) shown(wizard)).receiptsListView.getAdapter();
            assertEquals(1, openList.getCount());
            // The list's item id is the open receipt's id.
            assertEquals(open.receiptId, openList.getItemId(0));
            UserTouch.click(((OpenReceiptsPrereqFragment) shown(wizard)).cancelToggle);
            forward(wizard);

            // The closing display shows the products and the cash
            waitFor(() -> shown(wizard) instanceof DaldaFenPreviewFragment);
            // Replaces HTML tags with spaces so each name and its amount are split only by
            // whitespace, which \s+ matches.
            String display = ((DaldaFenPreviewFragment) shown(wizard)).displayText.replaceAll("<[^>]*>", " ");
            assertTrue(display, Pattern.compile("Coffee\\s+7\\.00").matcher(display).find());
            assertTrue(display, Pattern.compile("Cake\\s+8\\.40").matcher(display).find());
            // 7.00 for coffee plus 8.40 for cake gives a cash gross of 15.40.
            assertTrue(display, Pattern.compile("cash gross\\s+15\\.40").matcher(display).find());
            forward(wizard);

            // Cash count: 15.00 counted against 15.40; no payment out; finishing prints the report
            waitFor(() -> shown(wizard) instanceof DaldaFenCountCashFragment);
            DaldaFenCountCashFragment count = (DaldaFenCountCashFragment) shown(wizard);
            // The calculated cash equals the cash gross from the preview.
            assertEquals("15.40", count.calcField.getText().toString());
            UserTouch.type(count.setField, "15.00");
            // 15.00 counted minus 15.40 calculated gives -0.40.
            assertEquals("-0.40", count.diffField.getText().toString());
            forward(wizard);
            waitFor(() -> shown(wizard) instanceof DaldaFenPaymentFragment);
            UserTouch.type(((DaldaFenPaymentFragment) shown(wizard)).paymentAmountField, "0");
            forward(wizard);
            // The run is finalized and printed; its success message stays until closed
            waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                    && !(ShadowDialog.getLatestDialog() instanceof SimpleAlertDialog) && ShadowDialog.getLatestDialog().isShowing());
            AlertDialog done = (AlertDialog) ShadowDialog.getLatestDialog();
            // Waits up to 10 seconds for the printer thread's text.
            String report = printed.get(10, TimeUnit.SECONDS);
            // 32 columns: the product names are cut, the figures are not
            for (String figures : new String[] {"7\\.00\\s+7\\.00", "8\\.40\\s+8\\.40", "balance calc\\s+15\\.40", "balance diff\\s+-0\\.40"}) {
                // Each amount appears twice in a row, as in the report's columns.
                assertTrue(report, Pattern.compile(figures).matcher(report).find());
            }
            // No '<' may reach the printer, so the printed report holds no HTML tags.
            assertFalse(report, report.contains("<"));
            UserTouch.click(done.closeButton);
            // Closing the success message must finish the wizard.
            waitFor(wizard::isFinishing);

            // Back at the overview the run is listed; a tap opens its display, which prints it again
            printed = reader.submit(print);
            // Pausing and resuming the overview makes it load its list again, now with the new
            // run.
            back.pause().resume();
            ListView runs = overview.overviewListView;
            waitFor(() -> runs.getAdapter().getCount() == 1);
            UserTouch.assertReachable(runs);
            // The run moved into the install's new number range; the next run starts after it
            assertEquals(SettingKey.LAST_CLOSING_RUN_ID.getLong(), runs.getItemIdAtPosition(0));
            // Taps the first row; the overview starts the run's display activity, built from that
            // intent below.
            runs.performItemClick(runs.getChildAt(0), 0, runs.getItemIdAtPosition(0));
            DaldaFenDisplayActivity run = Robolectric.buildActivity(DaldaFenDisplayActivity.class, shadowOf(overview).getNextStartedActivity()).setup().get();
            UserTouch.click(run.findViewById(R.id.printBtn));
            // The assert's message waits up to 10 seconds for the reprint. The get() after it then
            // returns the finished text at once.
            assertTrue(printed.get(10, TimeUnit.SECONDS), Pattern.compile("balance diff\\s+-0\\.40").matcher(printed.get()).find());
            // Stops the reader thread; the try block then closes the printer socket.
            reader.shutdownNow();
        }
    }
}
