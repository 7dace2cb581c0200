/*
 * Two ReportColumn values, NUMBER and AMOUNT, for credit overview reports.
 */
package app.report.timerecords;

public enum CreditColumn implements ReportColumn {
    NUMBER,
    AMOUNT
}
