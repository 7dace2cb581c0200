package app.report.timerecords;

/**
 * In groupRows, previous is null for the first row. matches must return false then, or rows before
 * the first mismatch get no group.
 */
public interface RowPredicate {
    boolean matches(ReportRow previous, ReportRow now);
}
