/*
 * Mutable holder of a time span, its hours, rate and free comment.
 */
package app.receipt;

public final class TimeSlotRecord {
    public long startTime;
    public long endTime;
    public double hours;
    public double rate;
    public String comment;
}
