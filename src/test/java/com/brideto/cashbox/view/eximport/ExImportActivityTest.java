/*
 * Tests the export/import screen end to end with real files in a temporary folder. Before each
 * test, the export and import folder settings point at that folder with CSV as the file type. A
 * test then opens the screen in export mode (1) or import mode (2), ticks an entry through a
 * simulated row tap, presses execute, and polls the main looper until the file or the imported
 * products appear. The ticked holder's format method supplies the file name to wait for, so test
 * and screen agree on the name. The cases are a product export in both file types, a product
 * import from a hand-written CSV, and an individual turnover export of a paid receipt.
 */
package com.brideto.cashbox.view.eximport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.brideto.cashbox.view.UserTouch;
import com.brideto.cashbox.view.main.AppStarter;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import app.async.ReceiptStatus;
import app.exchange.AbstractHolder;
import app.exchange.ProductPrinterExchange;
import app.exchange.TurnoverIndividualExport;
import app.group.User;
import app.product.Product;
import app.receipt.Receipt;
import app.settings3.SettingKey;

/** The export/import screen: the user ticks an entry, runs it with the execute button and finds the files. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class ExImportActivityTest {

    /**
     * A new temporary folder per test; exports are written here and imports read from here.
     */
    private File dir;

    @Before
    public void startApp() throws Exception {
        AppStarter.start();
        dir = Files.createTempDirectory("eximport").toFile();
        // the save target and this folder, as chosen on an earlier visit
        SettingKey.SELECTED_EXPORT_TARGET.setValue("2", true);
        SettingKey.SELECTED_EXPORT_DIR.setValue(dir.getAbsolutePath(), true);
        SettingKey.SELECTED_EXPORT_FILETYPE.setValue("CSV", true);
        SettingKey.SELECTED_IMPORT_DIR.setValue(dir.getAbsolutePath(), true);
        SettingKey.SELECTED_IMPORT_FILETYPE.setValue("CSV", true);
    }

    @After
    public void leaveNoUnfinishedStart() {
        SettingKey.CASHBOX_STARTED.setBoolean(false);
    }

    /**
     * The "mode" extra picks what the screen offers; the tests pass 1 for export and 2 for import.
     */
    private static ExImportActivity open(int mode) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExImportActivity.class).putExtra("mode", mode);
        return Robolectric.buildActivity(ExImportActivity.class, intent).setup().get();
    }

    /** Ticks the first entry of the list that matches, as a tap on its row (scrolled into view) does. */
    private static AbstractHolder tick(ExImportActivity screen, Predicate<AbstractHolder> which) {
        UserTouch.assertReachable(screen.listView);
        for (int i = 0; i < screen.taskList.size(); i++) {
            if (which.test(screen.taskList.get(i))) {
                // Scrolling first makes the entry's row a child of the list.
                screen.listView.setSelection(i);
                // Lets the list lay out after the scroll, before its children are read.
                UserTouch.idle(screen.listView);
                // Child indexes count from the first visible position: entry 12 with position 9
                // first visible is child 3.
                View row = screen.listView.getChildAt(i - screen.listView.getFirstVisiblePosition());
                // Position and id are both the entry's index, as for a tap on that row.
                screen.listView.performItemClick(row, i, i);
                return screen.taskList.get(i);
            }
        }
        // No entry in the screen's list matches the predicate.
        throw new AssertionError("entry not offered");
    }

    private static boolean isProducts(AbstractHolder holder) {
        // The products entry is told apart from other exchange holders by its class and a kind of
        // 1.
        return holder instanceof ProductPrinterExchange && ((ProductPrinterExchange) holder).kind == 1;
    }

    /**
     * Polls up to 200 rounds of 50 ms, about ten seconds, idling the main looper each round so the
     * task's posted work runs. A missing file has length 0, so the loop waits for the file to
     * exist and have content. After a timeout, only existence is asserted.
     */
    private File waitForFile(String name) throws Exception {
        File file = new File(dir, name);
        for (int i = 0; i < 200 && file.length() == 0; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        assertTrue(name, file.exists());
        // the task ends on the main thread
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        return file;
    }

    /**
     * Waits for the file first, then reads every line as UTF-8.
     */
    private List<String> lines(String name) throws Exception {
        return Files.readAllLines(waitForFile(name).toPath(), StandardCharsets.UTF_8);
    }

    private static Product product(String text, double price) {
        Product product = Product.createNew();
        product.setTextShort(text);
        product.setSalesPrice(price);
        return product;
    }

    @Test
    public void exportOfTwoProductsWritesTheirCsvAndXlsx() throws Exception {
        product("Espresso", 2.5);
        product("Latte", 3.2);
        ExImportActivity screen = open(1);
        // The execute button stays hidden until an entry is ticked.
        assertEquals(View.GONE, screen.executeButton.getVisibility());
        AbstractHolder products = tick(screen, ExImportActivityTest::isProducts);
        assertEquals(View.VISIBLE, screen.executeButton.getVisibility());
        UserTouch.click(screen.executeButton);
        // format(1, null) yields the name of the type 1 file with no date interval; the lines are
        // joined so a failed assertion shows the whole file.
        String csv = String.join("\n", lines(products.format(1, null)));
        assertTrue(csv, csv.contains("Espresso") && csv.contains("Latte"));

        // the file type button switches to Excel
        UserTouch.click(screen.fileTypeButton);
        assertEquals(2, screen.fileType);
        // a run clears the ticks
        tick(screen, ExImportActivityTest::isProducts);
        UserTouch.click(screen.executeButton);
        // The type 2 file has its own name; only that it is non-empty is checked.
        assertTrue(waitForFile(products.format(2, null)).length() > 0);
    }

    @Test
    public void importOfACsvCreatesItsTwoProducts() throws Exception {
        ExImportActivity screen = open(2);
        // an import reads from the folder alone: no email, save or share choice
        assertFalse(screen.saveTargetButton.isShown());
        ProductPrinterExchange products = (ProductPrinterExchange) screen.taskList.stream()
                .filter(ExImportActivityTest::isProducts).findFirst().get();
        // The header uses the holder's own short text and sales price field names joined by
        // semicolons, and rows end in CRLF; the price "3,90" is written with a decimal comma and
        // must be read as 3.9.
        Files.write(new File(dir, products.format(1, null)).toPath(),
                (products.shortTextField + ";" + products.salesPriceField + "\r\nMocha;3,90\r\nChai;2,80\r\n").getBytes(StandardCharsets.UTF_8));
        tick(screen, ExImportActivityTest::isProducts);
        UserTouch.click(screen.executeButton);
        // only a backup restore asks first; a product import runs at once
        Product mocha = null;
        // Polls up to 200 rounds of 50 ms until the imported product can be found.
        for (int i = 0; i < 200 && mocha == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
            mocha = byText("Mocha");
        }
        assertNotNull(mocha);
        assertEquals(3.9, mocha.salesPrice, 1e-9);
        assertNotNull(byText("Chai"));
    }

    /**
     * Linear scan over all products; returns the first with that short text, or null.
     */
    private static Product byText(String text) {
        for (Product product : (List<Product>) Product.getAll()) {
            if (text.equals(product.textShort)) {
                return product;
            }
        }
        return null;
    }

    @Test
    public void turnoverIndividualExportWritesARowPerSoldPosition() throws Exception {
        // The receipt gets 2 × Tea at 2.00 and 1 × Tea cake at 3.00 and is then set to paid and
        // read-only.
        Product tea = product("Tea", 2.0);
        Receipt receipt = Receipt.create(0, "test");
        receipt.addPosition(RuntimeEnvironment.getApplication(), User.currentUser(), 0, tea.productId, 2, 2.0, false);
        receipt.addPosition(RuntimeEnvironment.getApplication(), User.currentUser(), 0, product("Tea cake", 3.0).productId, 1, 3.0, false);
        receipt.setStatus(ReceiptStatus.PAYED_READONLY);

        ExImportActivity screen = open(1);
        AbstractHolder turnover = tick(screen, h -> h instanceof TurnoverIndividualExport);
        // If the execute button is not visible, the assertion message shows the holder's state
        // text.
        assertTrue(turnover.getState().text, screen.executeButton.getVisibility() == View.VISIBLE);
        UserTouch.click(screen.executeButton);
        List<String> rows = new ArrayList<>();
        // The file name also depends on the date interval currently chosen in the screen's date
        // picker.
        for (String line : lines(turnover.format(1, screen.datePicker.getDateInterval()))) {
            if (line.contains("Tea")) {
                rows.add(line);
            }
        }
        // Both "Tea" and "Tea cake" contain "Tea", so two lines are expected: one per position,
        // although Tea was sold twice.
        assertEquals(2, rows.size());
    }
}
