/*
 * One click handler per control, told apart by sortKind: 0 closes, 1 prints and 2 opens a report
 * preview. Values 3 to 6 sort by quantity, product, revenue or expense, and any other value sorts
 * by profit.
 */
package profit.statistics;

import android.view.View;

import app.printing.ReportPreviewTask;
import app.report.timerecords.ProfitColumn;

import com.brideto.cashbox.view.statistics.profit.ProfitStatisticActivity;

public final class ProfitSortListener implements View.OnClickListener {

    public final int sortKind;
    public final ProfitStatisticActivity activity;

    public ProfitSortListener(ProfitStatisticActivity activity, int sortKind) {
        this.sortKind = sortKind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (sortKind) {
            case 0 -> ProfitStatisticActivity.handleCloseClick(activity, view);
            case 1 -> ProfitStatisticActivity.handlePrintClick(activity, view);
            case 2 -> {
                // The preview needs a loaded report, so a click before the first load finishes
                // does nothing.
                if (activity.statisticData != null) {
                    ReportPreviewTask.showPreview(activity, activity.statisticData, null);
                }
            }
            // Each sort case passes the header label to mark and its column, always with the flag
            // true.
            case 3 -> activity.selectSortField(activity.quantityLabel, ProfitColumn.QUANTITY, true);
            case 4 -> activity.selectSortField(activity.productLabel, ProfitColumn.PRODUCT_TEXT, true);
            case 5 ->
                    activity.selectSortField(activity.revenuePriceSumLabel, ProfitColumn.REVENUE_NET, true);
            case 6 ->
                    activity.selectSortField(activity.expensePriceSumLabel, ProfitColumn.EXPENSE_NET, true);
            default ->
                    activity.selectSortField(activity.profitPriceSumLabel, ProfitColumn.PROFIT, true);
        }
    }
}
