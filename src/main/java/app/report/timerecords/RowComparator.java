/*
 * Orders ReportRow objects for the report sort. column picks the main key, and ties fall back to
 * the user name and then the raw startTime. direction, which sortAndGroup passes as 1 or -1,
 * multiplies every step, so -1 reverses the main key and both tie-breakers alike.
 */
package app.report.timerecords;

import java.util.Comparator;

public final class RowComparator implements Comparator {

    /**
     * Column 0 uses startTime.C(Clock.f()).B(), 1 the task, 2 cashboxName, 3 duration and 4
     * daySum; 5 and any other value use totalSum.
     */
    public final int column;
    public final int direction;

    public RowComparator(int direction, int column) {
        this.column = column;
        this.direction = direction;
    }

    /**
     * Compares by the selected column first, then by user name and start time.
     */
    @Override
    public final int compare(Object o1, Object o2) {
        // The raw Comparator accepts any Object, so anything but a ReportRow fails here with
        // ClassCastException.
        ReportRow row1 = (ReportRow) o1;
        ReportRow row2 = (ReportRow) o2;

        int result;
        switch (this.column) {
            case 0:
                time.Clock zone = time.Clock.f();
                // No business day offset is applied here. ColumnEqualityPredicate, by contrast,
                // first shifts by its column value with r before the same C and B chain.
                result = row1.startTime.C(zone).B().a(row2.startTime.C(zone).B());
                result *= this.direction;

                if (result == 0) {
                    // Example with direction -1: equal keys, users "Ann" and "Bob".
                    // "Ann".compareTo("Bob") is negative, and multiplied by -1 it becomes
                    // positive, so Bob sorts first.
                    result = row1.getUserName().compareTo(row2.getUserName()) * this.direction;

                    if (result == 0) {
                        result = row1.startTime.a(row2.startTime) * this.direction;
                    }
                }
                return result;

            case 1:
                // Tasks order by sortIndex and then by name, before the shared user and start
                // tie-breakers.
                result = Integer.compare(row1.task.sortIndex, row2.task.sortIndex);
                result *= this.direction;

                if (result == 0) {
                    result = row1.task.name.compareTo(row2.task.name) * this.direction;

                    if (result == 0) {
                        result = row1.getUserName().compareTo(row2.getUserName()) * this.direction;

                        if (result == 0) {
                            result = row1.startTime.a(row2.startTime) * this.direction;
                        }
                    }
                }
                return result;

            case 2:
                result = row1.cashboxName.compareTo(row2.cashboxName);
                result *= this.direction;

                if (result == 0) {
                    result = row1.getUserName().compareTo(row2.getUserName()) * this.direction;

                    if (result == 0) {
                        result = row1.startTime.a(row2.startTime) * this.direction;
                    }
                }
                return result;

            case 3:
                result = row1.duration.a(row2.duration);
                result *= this.direction;

                if (result == 0) {
                    result = row1.getUserName().compareTo(row2.getUserName()) * this.direction;

                    if (result == 0) {
                        result = row1.startTime.a(row2.startTime) * this.direction;
                    }
                }
                return result;

            case 4:
                result = row1.daySum.a(row2.daySum);
                result *= this.direction;

                if (result == 0) {
                    result = row1.getUserName().compareTo(row2.getUserName()) * this.direction;

                    if (result == 0) {
                        result = row1.startTime.a(row2.startTime) * this.direction;
                    }
                }
                return result;

            // Covers TOTAL_SUM (5) and any column number not listed above.
            default:
                result = row1.totalSum.a(row2.totalSum);
                result *= this.direction;

                if (result == 0) {
                    result = row1.getUserName().compareTo(row2.getUserName()) * this.direction;

                    if (result == 0) {
                        result = row1.startTime.a(row2.startTime) * this.direction;
                    }
                }
                return result;
        }
    }
}
