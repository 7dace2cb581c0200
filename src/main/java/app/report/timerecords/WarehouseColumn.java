/*
 * Five ReportColumn values, from warehouse and product text to net value.
 */
package app.report.timerecords;

public enum WarehouseColumn implements ReportColumn {
    WAREHOUSE_TEXT,
    PRODUCT_TEXT,
    PURCHASE_PRICE_NET,
    QUANTITY,
    VALUE_NET
}
