/*
 * Builds a group heading from the group's first row and its two sums.
 */
package app.report.timerecords;

public interface GroupFactory {
    ReportGroup createGroup(ReportRow reportRow, vb.k_2 period, vb.k_2 period2);
}
