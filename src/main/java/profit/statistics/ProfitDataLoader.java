/*
 * Builds a profit report for a date interval on a background thread. It queries paid receipt
 * positions grouped per product and unit, sorts them by the chosen column and direction, and adds
 * up overall revenue, expense and profit. Consecutive rows sharing a product group form a run, and
 * the run's totals are stored in productTotals under its first row, which the list adapter uses to
 * place group headers.
 */
package profit.statistics;

import android.database.Cursor;

import app.async.BaseAsyncTask;
import app.async.DateIntervalEnum;
import app.async.ReceiptStatus;
import app.database.DBManager;
import app.db.CashboxDbHelper;
import app.report.timerecords.ProfitColumn;
import app.report.timerecords.ProfitItem;
import app.report.timerecords.ProfitTotals;
import app.report.timerecords.ProfitsReport;
import app.report.timerecords.ReportColumn;

import java.util.ArrayList;
import java.util.HashMap;

public final class ProfitDataLoader extends BaseAsyncTask {

    public final DateIntervalEnum dataSource;
    public final ReportColumn filter;
    public final int mode;

    public ProfitDataLoader(DateIntervalEnum dataSource, ReportColumn filter, int mode) {
        this.dataSource = dataSource;
        this.filter = filter;
        this.mode = mode;
    }

    @Override
    public final Object doInBackground() {
        ProfitsReport report = new ProfitsReport(dataSource, filter, mode);
        // Totals and collections are reset first, so the returned report holds only this query's
        // data.
        report.revenueTotal = 0.0;
        report.expenseTotal = 0.0;
        report.profitTotal = 0.0;
        HashMap<ProfitItem, ProfitTotals> totals = report.productTotals;
        totals.clear();
        ArrayList<ProfitItem> rows = report.rows;
        rows.clear();
        DBManager.cleanupCaches();

        String tablePart = "ReceiptPositions AS rp INNER JOIN Receipts AS r ON rp.ReceiptID=r.ReceiptID LEFT JOIN Products AS p ON rp.ProductID=p.ProductID LEFT JOIN ProductGroups AS pg ON p.ProductGroupID=pg.ProductGroupID";
        String[] selectionArgs = {"MIN(p.ProductID) as _id", "MIN(p.ProductTextShort)", "MIN(rp.ProductGroupID)", "MIN(pg.ProductGroupText)", "SUM(rp.Quantity) AS QuantitySum", "SUM(rp.Quantity * rp.SalesPricePerUnit) AS RevenuePriceSum", "SUM(rp.Quantity * rp.PurchasePriceNetPerUnit) AS ExpensePriceSum", "MIN(rp.QuantityUnit)"};
        String where = "rp.ProductGroupID<>-100 AND r.ReceiptStatusID=" + ReceiptStatus.PAYED_READONLY + " AND rp.Status<>" + ReceiptStatus.CANCELED + " AND rp.Status<>" + ReceiptStatus.DELETED + " AND rp.PosType=" + 0 + " AND r.ReceiptDateTime BETWEEN ? AND ?";
        // Both bounds come from the report's period, formatted as millisecond timestamps for the
        // BETWEEN test on r.ReceiptDateTime.
        String[] whereArgs = {report.period.getInterval().getStart().format(CashboxDbHelper.timestampMillisFormat), report.period.getInterval().getEnd().format(CashboxDbHelper.timestampMillisFormat)};
        // Type 2 sorts descending; any other type sorts ascending.
        String order = (report.type == 2 ? "DESC" : "ASC");
        ReportColumn orderField = report.columns;
        // The primary key is the selected column, and anything unmatched falls back to the group
        // sort index. Product sort index and short text break ties in the same direction. Example:
        // PROFIT with type 2 gives "(RevenuePriceSum - ExpensePriceSum) DESC, p.SortIndex DESC,
        // p.ProductTextShort DESC".
        String orderColumn = (
                (orderField == ProfitColumn.QUANTITY ? "QuantitySum " :
                        (orderField == ProfitColumn.REVENUE_NET ? "RevenuePriceSum " :
                                (orderField == ProfitColumn.EXPENSE_NET ? "ExpensePriceSum " :
                                        (orderField == ProfitColumn.PROFIT ? "(RevenuePriceSum - ExpensePriceSum) " : "pg.SortIndex "))))
                        + order
                        + ", p.SortIndex " + order + ", p.ProductTextShort " + order);
        // Grouping by product and unit yields one row per product per quantity unit, and MIN picks
        // one id or text per group. Try-with-resources closes the cursor.
        try (Cursor cursor = CashboxDbHelper.getCheckedDatabase(false).query(
                tablePart, selectionArgs, where, whereArgs, "rp.ProductID, rp.QuantityUnit",
                null, orderColumn)) {

            ProfitItem previousItem = null;
            double groupRevenue = 0.0, groupExpense = 0.0, groupProfit = 0.0, revenue, expense;
            while (cursor.moveToNext()) {
                // Nulls, possible through the left joins, become -1, empty text or zero.
                long productId = (cursor.isNull(0) ? -1L : cursor.getLong(0));
                String productText = (cursor.isNull(1) ? "" : cursor.getString(1));
                long productGroupId = (cursor.isNull(2) ? -1L : cursor.getLong(2));
                String productGroupText = (cursor.isNull(3) ? "" : cursor.getString(3));
                double quantity = (cursor.isNull(4) ? 0.0 : cursor.getDouble(4));
                double revenueTotal = (cursor.isNull(5) ? 0.0 : cursor.getDouble(5));
                double expenseTotal = (cursor.isNull(6) ? 0.0 : cursor.getDouble(6));
                String unit = (cursor.isNull(7) ? "" : cursor.getString(7));
                ProfitItem currentItem = new ProfitItem(productId, productText, productGroupId, productGroupText, quantity, revenueTotal, expenseTotal, unit);
                double profit = currentItem.profit;
                revenue = revenueTotal;
                expense = expenseTotal;
                report.revenueTotal += revenue;
                report.expenseTotal += expense;
                report.profitTotal += profit;
                rows.add(currentItem);
                // A run starts on the first row or when the group id differs from the run's first
                // row. On a change, the finished run's totals go under that first row and the
                // accumulators reset. Runs are contiguous only when ordering starts with the group
                // sort index, so other orders can split one group into several runs. Example: g1
                // revenue 10, g1 revenue 5, g2 revenue 8 store 15 under the first g1 row and 8
                // under the g2 row.
                if (previousItem == null || previousItem.groupId != productGroupId) {
                    totals.put(previousItem, new ProfitTotals(groupRevenue, groupExpense, groupProfit));
                    groupExpense = groupRevenue = groupProfit = 0.0;
                    previousItem = currentItem;
                }
                groupRevenue += revenue;
                groupExpense += expense;
                groupProfit += profit;
            }
            // Stores the last run, which the loop never closes itself.
            if (previousItem != null) {
                totals.put(previousItem, new ProfitTotals(groupRevenue, groupExpense, groupProfit));
            }
        }
        return report;
    }
}
