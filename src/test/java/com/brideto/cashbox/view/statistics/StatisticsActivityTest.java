/*
 * Checks the statistics menu's button labels, then records a sale through RegisterSales and reads
 * the products turnover list and the profit totals. Each test makes a RegisterSales and uses its
 * main activity as the context for the menu's intent. The turnover screen is built from the intent
 * the menu click recorded. The profit screen is built directly from an intent. waitFor holds each
 * check back until its condition on the loaded data is true. The @After resets CASHBOX_STARTED for
 * the next test.
 */
package com.brideto.cashbox.view.statistics;

import static com.brideto.cashbox.view.main.RegisterSales.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.HashMap;
import java.util.Map;

import app.settings3.SettingKey;
import com.brideto.cashbox.view.main.RegisterSales;
import com.brideto.cashbox.view.statistics.profit.ProfitStatisticActivity;
import com.brideto.cashbox.view.statistics.turnover.ProductsTurnoverActivity;
import com.pepperm.cashbox.demo.R;
import com.brideto.cashbox.view.UserTouch;
import org.robolectric.annotation.Config;

/** The statistics menu and the turnover and profit statistics of the day's sales. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class StatisticsActivityTest {

    @After
    public void leaveTheSettingsAsAFreshInstall() {
        SettingKey.CASHBOX_STARTED.setBoolean(false);
    }

    @Test
    public void menuButtonsShowTheirLabels() throws Exception {
        RegisterSales register = new RegisterSales();
        StatisticsActivity menu = Robolectric.buildActivity(StatisticsActivity.class, new Intent(register.main, StatisticsActivity.class)).setup().get();
        assertEquals(menu.getString(R.string.lbl_cmdClosingRun), menu.cashClosingButton.getText().toString());
        assertEquals(menu.getString(R.string.lbl_statisticsProductTurnover), menu.productsTurnoverButton.getText().toString());
        assertEquals(menu.getString(R.string.lbl_statisticsProfit), menu.profitStatisticButton.getText().toString());
        assertEquals(menu.getString(R.string.lbl_statisticsTimeRecording), menu.timeRecordingStatisticsButton.getText().toString());
        // For the other buttons, any non-empty text passes. Each view is cast to
        // ButtonWithScaledImage, so an id bound to another view type throws here.
        for (int id : new int[] {R.id.cashClosingSimUserBtn, R.id.cashClosingSimBtn, R.id.productsTurnoverMonthlyBtn, R.id.productsTurnoverYearlyBtn,
                R.id.couponOverviewBtn, R.id.creditOverviewBtn, R.id.warehouseInventoryBtn, R.id.userTimeRecordingStatusBtn, R.id.closeBtn}) {
            assertTrue(((com.brideto.commonslib.view.ButtonWithScaledImage) menu.findViewById(id)).getText().length() > 0);
        }
    }

    @Test
    public void turnoverListsTheProductsAndProfitTotalsReadRevenueExpensesAndProfit() throws Exception {
        RegisterSales register = new RegisterSales();
        register.sellCoffeeAndCake();
        StatisticsActivity menu = Robolectric.buildActivity(StatisticsActivity.class, new Intent(register.main, StatisticsActivity.class)).setup().get();

        UserTouch.click(menu.productsTurnoverButton);
        ProductsTurnoverActivity turnover = Robolectric.buildActivity(ProductsTurnoverActivity.class, shadowOf(menu).getNextStartedActivity()).setup().get();
        // Exactly two rows are expected, one for each product sold.
        waitFor(() -> turnover.dataListView.getAdapter().getCount() == 2);
        ListAdapter rows = turnover.dataListView.getAdapter();
        Map<String, String> shown = new HashMap<>();
        for (int i = 0; i < rows.getCount(); i++) {
            // A null convertView makes the adapter inflate a fresh row for each position.
            View row = rows.getView(i, null, turnover.dataListView);
            // Maps product text to the first word of the quantity, then " -> ", then the gross
            // amount. A row with quantity text starting "2" and gross "7.00" becomes "2 -> 7.00".
            shown.put(text(row, R.id.turnoverProductText), text(row, R.id.turnoverQuantity).split(" ")[0] + " -> " + text(row, R.id.amountGross));
        }
        assertEquals("2 -> 7.00", shown.get("Coffee"));
        assertEquals("3 -> 8.40", shown.get("Cake"));

        // Profit is opened straight from the menu context, not through a button click.
        ProfitStatisticActivity profit = Robolectric.buildActivity(ProfitStatisticActivity.class, new Intent(menu, ProfitStatisticActivity.class)).setup().get();
        waitFor(() -> profit.revenueSum.getText().length() > 0);
        // 7.00 + 8.40 from the two turnover rows gives revenue 15.40. Minus 5.40 expenses, that
        // leaves the profit of 10.00. startsWith leaves anything after the number unchecked.
        assertTrue(profit.revenueSum.getText().toString().startsWith("15.40"));
        assertTrue(profit.expenseSum.getText().toString().startsWith("5.40"));
        assertTrue(profit.profitSum.getText().toString().startsWith("10.00"));
    }

    /**
     * Reads the text of the TextView with that id inside one list row.
     */
    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
