/*
 * Holds one product's sold quantity, revenue and expense with its product group, and derives
 * profit once in the constructor.
 */
package app.report.timerecords;

/**
 * One product row of the profit statistics: what was sold of it and what it earned.
 */
public final class ProfitItem {
    public final long productId;
    public final String productText;
    public final long groupId;
    public final String groupText;
    public final double quantity;
    public final double revenue;
    public final double expense;
    public final double profit;
    public final String unit;

    public ProfitItem(long productId, String productText, long groupId, String groupText, double quantity, double revenue,
            double expense, String unit) {
        this.productId = productId;
        this.productText = productText;
        this.groupId = groupId;
        this.groupText = groupText;
        this.quantity = quantity;
        this.revenue = revenue;
        this.expense = expense;
        // Profit is fixed here as revenue minus expense: revenue 120.0 and expense 80.0 give 40.0.
        // The fields are final, so it cannot drift from them later.
        this.profit = revenue - expense;
        this.unit = unit;
    }
}
