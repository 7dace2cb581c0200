/*
 * Robolectric test of the turnover export. It creates three receipts for one new product, two paid
 * and one left open, and exports a CSV file to the cache directory for all dates. It finds the
 * product's row by its leading id and reads the columns through their header labels.
 */
package app.exchange;

import com.brideto.cashbox.view.main.AppStarter;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.pepperm.cashbox.demo.R;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.async.DateIntervalEnum;
import app.async.ReceiptStatus;
import app.group.User;
import app.product.Product;
import app.receipt.Receipt;

/** The turnover export of the export screen: a CSV file with one row per product sold on paid receipts. */
@RunWith(RobolectricTestRunner.class)
public class TurnoverReceiptsExportTest {

    /**
     * Creates a receipt with one position of the product at the given quantity and price for the
     * current user; only a paid receipt is set to the read-only paid status, the rest keep the
     * status they were created with.
     */
    static Receipt receipt(long productId, double quantity, double price, boolean paid) {
        Receipt receipt = Receipt.create(0, "test");
        receipt.addPosition(RuntimeEnvironment.getApplication(), User.currentUser(), 0, productId, quantity, price, false);
        if (paid) {
            receipt.setStatus(ReceiptStatus.PAYED_READONLY);
        }
        return receipt;
    }

    @Test
    public void csvExportListsTheQuantityAndTurnoverOfPaidReceipts() throws Exception {
        AppStarter.start();
        Context context = RuntimeEnvironment.getApplication();
        long productId = Product.createNew().productId;
        receipt(productId, 2, 10.0, true);
        receipt(productId, 1, 10.0, true);
        receipt(productId, 5, 10.0, false);

        TurnoverReceiptsExport export = new TurnoverReceiptsExport(context);
        export.active = true;
        File dir = context.getCacheDir();
        export.apply(dir.getAbsolutePath(), 1, DateIntervalEnum.ALL, false);
        // The file name comes from format with the same number and interval as the export, so this
        // is the file just written.
        File file = new File(dir, export.format(1, DateIntervalEnum.ALL));
        List<String> lines = Files.readAllLines(file.toPath(), StandardCharsets.UTF_8);
        // Columns are found by their header label instead of a fixed position.
        List<String> header = Arrays.asList(lines.get(0).split(";"));
        String[] row = null;
        // Keeps the last line that begins with the product id and a separator; row stays null if
        // there is none.
        for (String line : lines) {
            if (line.startsWith(productId + ";")) {
                row = line.split(";");
            }
        }
        // The open receipt's five pieces are not turnover.
        assertEquals(3.0, Double.parseDouble(row[header.indexOf(context.getString(R.string.lbl_fieldNameQuantity))]), 0.001);
        // The 2 + 1 paid pieces at 10.00 give 30.00 gross, and the open receipt's 50.00 is left
        // out.
        assertEquals(30.0, Double.parseDouble(row[header.indexOf(export.priceTotalGrossLabel)]), 0.001);
    }
}
