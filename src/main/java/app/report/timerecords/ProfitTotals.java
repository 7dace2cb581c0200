package app.report.timerecords;

/**
 * The sums of one product group of the profit statistics.
 */
public final class ProfitTotals {
    public final double revenue;
    public final double expense;
    public final double profit;

    public ProfitTotals(double revenue, double expense, double profit) {
        this.revenue = revenue;
        this.expense = expense;
        this.profit = profit;
    }
}
