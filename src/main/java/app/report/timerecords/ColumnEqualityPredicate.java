package app.report.timerecords;

public final class ColumnEqualityPredicate implements RowPredicate {

    public final int column;

    public ColumnEqualityPredicate(int column) {
        this.column = column;
    }

    /**
     * A new row matches to the reference row, iff both start on the same business day.
     */
    @Override
    public final boolean matches(ReportRow p, ReportRow n) {
        // A null row on either side never matches, so groupRows always opens a group at the first
        // row.
        time.Clock f = time.Clock.f();
        return (p != null) && (n != null) &&
                (p.startTime.r(this.column).C(f).B().a(n.startTime.r(this.column).C(f).B())) == 0;
    }
}
