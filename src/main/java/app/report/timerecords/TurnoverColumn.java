/*
 * Five ReportColumn values: product text, quantity, net amount, gross amount, tax.
 */
package app.report.timerecords;

public enum TurnoverColumn implements ReportColumn {
    PRODUCT_TEXT,
    QUANTITY,
    AMOUNT_NET,
    AMOUNT_GROSS,
    TAX
}
