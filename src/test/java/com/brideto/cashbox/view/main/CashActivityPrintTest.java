/*
 * Pays a receipt in cash with invoice printing on, and checks what reaches a network printer that
 * is really a local socket. The setup starts the app through AppStarter and drives MainActivity
 * through create, start and postCreate; book then adds two products to its current receipt. The
 * test points the first printer at a LoopbackDevice as an Epson network printer. It opens
 * CashActivity for the receipt, makes sure the print switch is on, types 10 and presses cash. It
 * then waits for the receipt to be paid and searches the captured bytes for the product names and
 * amounts.
 */
package com.brideto.cashbox.view.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import app.async.ItemStatus;
import app.async.ReceiptStatus;
import app.cashbox.data.Printer2;
import app.product.Product;
import app.product.ProductType;
import app.receipt.Receipt;
import app.settings3.SettingKey;
import com.brideto.cashbox.model.devices.printer.PrinterDriverType;
import com.brideto.cashbox.view.UserTouch;
import com.brideto.commonslib.view.ToggleButtonWithScaledImage;
import com.pepperm.cashbox.demo.R;

import java.nio.charset.StandardCharsets;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The cash screen: a receipt paid in cash with the print switch on is printed. */
@RunWith(RobolectricTestRunner.class)
public class CashActivityPrintTest {

    /**
     * The register built in the setup; book and the test both use its current receipt.
     */
    private MainActivity main;

    @Before
    public void startTheRegister() throws Exception {
        Intent next = AppStarter.start();
        main = Robolectric.buildActivity(MainActivity.class, next).create().start().postCreate(null).get();
    }

    @After
    public void leaveTheSettingsAsAFreshInstall() {
        // Clears the started flag after each test, so the next setup's AppStarter.start() begins
        // from the same setting.
        SettingKey.CASHBOX_STARTED.setBoolean(false);
    }

    /**
     * Creates a standard product outside any group (group -1) and books the given quantity of it
     * on the register's receipt.
     */
    private void book(String name, double price, double quantity) {
        Product product = Product.createNew();
        product.setProductType(ProductType.PRODUCT_STANDARD);
        product.setTextShort(name);
        product.setGroup(-1L);
        product.setSalesPrice(price);
        main.addReceiptPosition(product.productId, quantity, null, null, null, false, false, false, false);
        // Runs the work the booking posted to the main looper, so the receipt can be read right
        // after this returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void cashPaymentWithThePrintSwitchOnPrintsTheReceipt() throws Exception {
        // With a null responder the device only records what the printer driver sends and never
        // answers.
        try (LoopbackDevice device = new LoopbackDevice(null)) {
            // the edition without a licence has one printer: the first
            java.util.List<?> printers = Printer2.listPrinters();
            // Reuses the first printer if one exists and creates one only when the list is empty.
            Printer2 printer = printers.isEmpty() ? Printer2.createPrinter() : (Printer2) printers.get(0);
            printer.setPrinterDriver(PrinterDriverType.EPSON_NETWORK.key);
            printer.setPrinterAddress(device.address());
            printer.setStatus(ItemStatus.ACTIVE);
            printer.setInvoicePrintEnabled(true);
            book("Espresso", 2.40, 2.0);
            book("Croissant", 1.85, 1.0);
            Receipt receipt = main.receiptDisplay.getReceipt();
            // 2 × 2.40 + 1 × 1.85 = 4.80 + 1.85 = 6.65.
            assertEquals(6.65, receipt.getAmountSumGross(), 1e-9);

            Intent intent = new Intent(main, CashActivity.class).putExtra("receiptID", receipt.receiptId);
            // The window gains focus as on a device; the screen then focuses the given amount.
            CashActivity cash = Robolectric.buildActivity(CashActivity.class, intent).setup().windowFocusChanged(true).get();
            ToggleButtonWithScaledImage printSwitch = cash.findViewById(R.id.printInvoiceSwitch);
            assertEquals(View.VISIBLE, printSwitch.getVisibility());
            // A click toggles the switch, so it is clicked only when it is off; clicking it while
            // on would turn printing off.
            if (!printSwitch.checked) {
                UserTouch.click(printSwitch);
            }
            assertTrue(printSwitch.checked);
            // Types 10 as the given amount, which covers the 6.65 due.
            RegisterScreen.click(cash.number1Button);
            RegisterScreen.click(cash.number0Button);
            RegisterScreen.click(cash.cashButton);
            // Payment finishes off the test thread: the loop idles the looper and sleeps up to 40
            // times, about 2 s, and stops as soon as the receipt is paid.
            for (int i = 0; i < 40 && receipt.status != ReceiptStatus.PAYED_READONLY; i++) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(50);
            }
            assertEquals(ReceiptStatus.PAYED_READONLY, receipt.status);

            // Waits up to 5 s for at least 300 bytes. ISO-8859-1 turns each byte into one char, so
            // printer control bytes cannot break decoding and the plain texts can be searched.
            String printed = new String(device.awaitBytes(300, 5000), StandardCharsets.ISO_8859_1);
            // 4.80 is the Espresso line (2 × 2.40), 1.85 the Croissant, 6.65 the total.
            for (String expected : new String[] {"Espresso", "Croissant", "4.80", "1.85", "6.65"}) {
                assertTrue(expected + " in:\n" + printed, printed.contains(expected));
            }
        }
    }
}
