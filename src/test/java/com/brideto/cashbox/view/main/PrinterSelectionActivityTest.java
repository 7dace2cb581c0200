/*
 * Prints a bread and two cola receipt through the printer selection screen onto a socket that
 * stands in for a network printer. A background task accepts one connection and collects bytes
 * until three seconds pass with none. The first printer is named Counter and pointed at that
 * socket. PrinterSelectionActivity is then built from an intent like the print command's, and the
 * test taps Counter in its list. The collected job must contain both line amounts and the total.
 */
package com.brideto.cashbox.view.main;

import static com.brideto.cashbox.view.main.RegisterScreen.idle;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import app.cashbox.data.Printer2;
import app.async.ItemStatus;
import app.settings3.SettingKey;

import com.brideto.cashbox.model.devices.printer.PrinterDriverType;

/** The printer selection prints the receipt on the chosen network printer. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class PrinterSelectionActivityTest {

    @After
    public void leaveTheSettingsAsAFreshInstall() {
        SettingKey.CASHBOX_STARTED.setBoolean(false);
    }

    @Test
    public void theChosenPrinterReceivesTheReceipt() throws Exception {
        RegisterScreen register = new RegisterScreen();
        register.bookBreadAndTwoCola();
        long receiptId = register.main.receiptDisplay.getReceipt().receiptId;

        // Listens on a free loopback port with room for one waiting connection; the 10 s accept
        // timeout ends the task with an error text instead of hanging.
        try (ServerSocket printerPort = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            printerPort.setSoTimeout(10000);
            // Reads on another thread so the test thread can drive the screen that triggers the
            // print.
            CompletableFuture<String> printed = CompletableFuture.supplyAsync(() -> {
                try (Socket connection = printerPort.accept()) {
                    connection.setSoTimeout(3000);
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    InputStream in = connection.getInputStream();
                    byte[] buffer = new byte[4096];
                    try {
                        // Stops at end of stream; a read timeout ends the job in the catch below.
                        for (int n; (n = in.read(buffer)) > 0; ) {
                            bytes.write(buffer, 0, n);
                        }
                    } catch (java.net.SocketTimeoutException endOfJob) {
                        // the driver keeps the connection open after the job
                    }
                    return bytes.toString(StandardCharsets.ISO_8859_1);
                } catch (Exception e) {
                    // Any failure becomes text, so the assertion message shows why nothing was
                    // printed.
                    return "no print: " + e;
                }
            });
            // The demo edition uses the first printer: a fresh install's, set up as a network printer.
            java.util.List<?> printers = Printer2.listPrinters();
            // Reuses the first printer if there is one, otherwise creates it.
            Printer2 printer = printers.isEmpty() ? Printer2.createPrinter() : (Printer2) printers.get(0);
            printer.setPrinterName("Counter");
            printer.setStatus(ItemStatus.ACTIVE);
            printer.setInvoicePrintEnabled(true);
            printer.setPrinterDriver(PrinterDriverType.EPSON_NETWORK.key);
            printer.setPrinterAddress("127.0.0.1:" + printerPort.getLocalPort());

            // As the print command opens it when several printers print invoices.
            Intent intent = new Intent(register.main, PrinterSelectionActivity.class)
                    .putExtra("receiptID", receiptId).putExtra("printInvoice", true);
            PrinterSelectionActivity selection = Robolectric.buildActivity(PrinterSelectionActivity.class, intent).setup().get();
            // Lets the screen fill its list before the printer is looked up by name.
            idle(selection);
            android.widget.ListView list = selection.findViewById(com.pepperm.cashbox.demo.R.id.selectionListView);
            register.tap(list, "Counter");

            // Waits up to 20 s for the task: long enough for its 10 s accept timeout plus the 3 s
            // read timeout.
            String job = printed.get(20, TimeUnit.SECONDS);
            // 3.20 is the bread, 5.00 the two cola, 8.20 the total.
            assertTrue(job, job.contains("3.20") && job.contains("5.00") && job.contains("8.20"));
        }
    }
}
