/*
 * Checks ProfitDataLoader for today by loading the report twice, once before and once after
 * creating one product and two receipts, then comparing the totals. Only the paid receipt counts.
 * Its 3 units at 10.0 give revenue 30.0, a purchase price of 4.0 gives expense 12.0, and so profit
 * is 18.0. The open receipt's 5 units add nothing.
 */
package profit.statistics;

import com.brideto.cashbox.view.main.AppStarter;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.provider.Settings;

import com.brideto.cashbox.view.main.ApplicationStartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import app.async.DateIntervalEnum;
import app.async.ReceiptStatus;
import app.group.User;
import app.product.Product;
import app.receipt.Receipt;
import app.report.timerecords.ProfitColumn;
import app.report.timerecords.ProfitsReport;
import app.settings3.SettingKey;

/** The profit statistic: revenue, expense and profit of the products sold on paid receipts. */
@RunWith(RobolectricTestRunner.class)
public class ProfitDataLoaderTest {

    @Test
    public void profitIsRevenueLessPurchaseOfPaidReceipts() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AppStarter.start();
        // Receipts of earlier tests in this JVM stay in the database; only the change counts.
        ProfitsReport before = (ProfitsReport) new ProfitDataLoader(DateIntervalEnum.TODAY, ProfitColumn.PROFIT, 1).doInBackground();
        Product product = Product.createNew();
        product.purchasePrice = 4.0;
        product.save();
        Receipt paid = Receipt.create(0, "test");
        paid.addPosition(context, User.currentUser(), 0, product.productId, 3, 10.0, false);
        // Marking this receipt as paid read-only is what makes it count; the open receipt below
        // stays unpaid.
        paid.setStatus(ReceiptStatus.PAYED_READONLY);
        Receipt open = Receipt.create(0, "test");
        open.addPosition(context, User.currentUser(), 0, product.productId, 5, 10.0, false);

        ProfitsReport report = (ProfitsReport) new ProfitDataLoader(DateIntervalEnum.TODAY, ProfitColumn.PROFIT, 1).doInBackground();
        // Comparing differences with a small tolerance allows for rounding in double arithmetic.
        assertEquals(30.0, report.revenueTotal - before.revenueTotal, 0.001);
        assertEquals(12.0, report.expenseTotal - before.expenseTotal, 0.001);
        assertEquals(18.0, report.profitTotal - before.profitTotal, 0.001);
    }
}
