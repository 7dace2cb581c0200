/*
 * Robolectric tests of the closing run. They create paid receipts for a new product, open a run
 * through DaldaFenOpenTask with -1 as id, and compare its counts and sums. The first test
 * subtracts a simulated run made before its receipts, because paid receipts left by earlier tests
 * are counted too. The second finalizes a run and checks that the next run links to it and starts
 * at the first later receipt.
 */
package app.receipt;

import com.brideto.cashbox.view.main.AppStarter;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;

import com.brideto.cashbox.view.closingruns.DaldaFenCreateActivity;
import com.brideto.cashbox.view.main.ApplicationStartActivity;
import com.brideto.cashbox.view.main.MyApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.async.ReceiptStatus;
import app.daldafen.DaldaFenFinalizationTask;
import app.daldafen.DaldaFenOpenTask;
import app.group.User;
import app.product.Product;
import app.settings3.SettingKey;

/** The closing run: a run created the way the closing wizard opens it sums the paid receipts since the last run. */
@RunWith(RobolectricTestRunner.class)
public class DaldaFenTest {

    static void startApp() throws Exception {
        AppStarter.start();
    }

    static long newProduct() {
        return Product.createNew().productId;
    }

    /**
     * One position at the given quantity and price, then set to the paid read-only status so a
     * closing run counts it.
     */
    static Receipt paidReceipt(long productId, double quantity, double price) {
        Receipt receipt = Receipt.create(0, "test");
        receipt.addPosition(RuntimeEnvironment.getApplication(), User.currentUser(), 0, productId, quantity, price, false);
        receipt.setStatus(ReceiptStatus.PAYED_READONLY);
        return receipt;
    }

    @Test
    public void closingRunSumsThePaidReceipts() throws Exception {
        startApp();
        // Paid receipts of earlier tests in this JVM may still be unclosed; a simulation measures them.
        DaldaFen before = DaldaFen.create(-1L, true);
        before.prepareFromPrevious();
        long productId = newProduct();
        Receipt a = paidReceipt(productId, 2, 10.0);
        Receipt b = paidReceipt(productId, 1, 5.0);

        // doInBackground does the task's work on the test thread and returns the new run's id.
        long runId = (Long) new DaldaFenOpenTask(-1L).doInBackground();
        DaldaFen run = DaldaFen.findById(runId);
        // Two sales: 2 × 10.00 + 1 × 5.00 = 25.00 net, while gross is checked against the
        // receipts' own gross sums.
        assertEquals(2, run.countSales - before.countSales);
        assertEquals(25.0, run.sumSalesNet - before.sumSalesNet, 0.001);
        assertEquals(a.getAmountSumGross() + b.getAmountSumGross(), run.sumSalesGross - before.sumSalesGross, 0.001);
    }

    @Test
    public void finalizedRunIsFollowedByARunOverTheLaterReceiptsOnly() throws Exception {
        startApp();
        long productId = newProduct();
        Receipt a = paidReceipt(productId, 2, 10.0);
        // The wizard's step 2 opens the run; the finalization step only needs the wizard as context.
        DaldaFen first = DaldaFen.findById((Long) new DaldaFenOpenTask(-1L).doInBackground());
        DaldaFenCreateActivity wizard = Robolectric.buildActivity(DaldaFenCreateActivity.class).get();
        // Finalizing closes the run's receipts, so receipt a read back has its closing status set.
        new DaldaFenFinalizationTask(wizard, first.id).doInBackground();
        assertTrue(Receipt.getById(a.receiptId).closingStatus);

        Receipt b = paidReceipt(productId, 1, 5.0);
        // The next run links back to the first, starts at receipt b and counts only b: one sale of
        // 5.00.
        DaldaFen next = DaldaFen.findById((Long) new DaldaFenOpenTask(-1L).doInBackground());
        assertEquals(first.id, next.previousId);
        assertEquals(b.receiptId, next.receiptIdFrom);
        assertEquals(1, next.countSales);
        assertEquals(5.0, next.sumSalesGross, 0.001);
    }
}
