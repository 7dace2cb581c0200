/*
 * Five ReportColumn values: product text, quantity, net revenue, net expense, profit.
 */
package app.report.timerecords;

public enum ProfitColumn implements ReportColumn {
    PRODUCT_TEXT,
    QUANTITY,
    REVENUE_NET,
    EXPENSE_NET,
    PROFIT
}
