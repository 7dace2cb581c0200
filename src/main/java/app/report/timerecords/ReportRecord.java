/*
 * Mutable row of public fields: three texts, four amounts, a quantity and an id.
 */
package app.report.timerecords;

public final class ReportRecord {
    public String code;
    public String description;
    public String label;
    public double netAmount;
    public double grossAmount;
    public double taxAmount;
    public double totalAmount;
    public double quantity;
    public long id;
}
