package app.report.timerecords;

/**
 * sortAndGroup maps each constant to a comparator column explicitly, so reordering constants does
 * not change sorting.
 */
public enum ReportColumn2 implements ReportColumn {
    // type-safe column names for switching:
    USER,
    DATE,
    TASK,
    CASHBOX,
    DURATION,
    DAY_SUM,
    TOTAL_SUM;

    ReportColumn2() {
    }
}
