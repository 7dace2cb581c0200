/*
 * Holds one group heading for the sorted report: key, start, label, title and two sums, all final
 * and set only by the constructor.
 */
package app.report.timerecords;

/**
 * immutable period sums for grouped rows
 */
public final class ReportGroup {

    public final String groupKey;
    public final time.DateTime groupStart;
    public final String groupLabel;
    public final String groupTitle;
    public final vb.k_2 groupDuration;
    public final vb.k_2 groupTotal;

    /**
     * groupRows in TimeRecordsReport stores each instance in a SparseArray under the index of the
     * group's first row.
     */
    public ReportGroup(String groupKey, time.DateTime groupStart, String groupLabel, String groupTitle,
                       vb.k_2 groupDuration, vb.k_2 groupTotal) {
        this.groupKey = groupKey;
        this.groupStart = groupStart;
        this.groupLabel = groupLabel;
        this.groupTitle = groupTitle;
        this.groupDuration = groupDuration;
        this.groupTotal = groupTotal;
    }

}
