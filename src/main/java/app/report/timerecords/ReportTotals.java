/*
 * Plain mutable holder for one totals line; every field is public and starts at Java's default
 * value.
 */
package app.report.timerecords;

public final class ReportTotals {
    public long timeStamp;
    public String label;
    public String comment;
    public long durationMillis;
    public String note;
    public double total;
    public double amount;
    public String text;
    public double rate;
}
