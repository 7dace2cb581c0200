/*
 * Three ReportColumn values for coupon reports: number, validity date, amount.
 */
package app.report.timerecords;

public enum CouponColumn implements ReportColumn {
    NUMBER,
    VALIDITY_DATE,
    AMOUNT
}
