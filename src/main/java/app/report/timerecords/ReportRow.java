/*
 * Represents one time span of one user between two time records, and carries running sums chained
 * from the row built just before it. The constructor copies its inputs and takes the duration from
 * the start and end times. It then copies or zeroes each sum pair from previousRow and passes this
 * row's duration into either the worktime fields or the Alt fields, chosen by task.worktime. Rows
 * must therefore be built in time order per user, each with the row added before it, as
 * TimeRecordsReport.addRow does.
 */
package app.report.timerecords;

import app.database.DBManager;
import app.group.TimeRecordTask;
import app.group.User;

public final class ReportRow {

    public final vb.k_2 duration;
    public final vb.k_2 totalSum;
    /**
     * Each Alt field is the counterpart of the field above it and is fed only by rows whose task
     * is not worktime.
     */
    public final vb.k_2 totalSumAlt;
    public final vb.k_2 daySum;
    public final vb.k_2 daySumAlt;
    public final vb.k_2 dayBalance;
    public final vb.k_2 dayBalanceAlt;
    public final vb.k_2 monthBalance;
    public final vb.k_2 monthBalanceAlt;
    public final TimeRecordTask task;
    public final User user;
    public final long userId;
    public final long recordId;
    public final time.DateTime startTime;
    public final time.DateTime endTime;
    public final time.Clock timeZone;
    public final time.Clock endTimeZone;
    /**
     * Carried across every date change, unlike the day and total sums; only a long non-worktime
     * row resets it, at the end of the constructor.
     */
    public final vb.k_2 yearBalance;
    public final String cashboxName;

    /**
     * The values the group factories compare and title groups by: the user (category), the task
     * (entry), the cashbox name (groupKey) and the start of the row's business day (label).
     */
    public final User category;
    public final TimeRecordTask entry;
    public final String groupKey;
    public final time.DateTime label;

    /**
     * offset must be the same business day shift for every row of one chain, because the previous
     * row's start is recomputed here with this row's offset.
     */
    public ReportRow(int offset, long userId, long recordId, User user, String cashboxName, time.DateTime startTime, time.DateTime endTime,
                     time.Clock timeZone, time.Clock endTimeZone, TimeRecordTask task, ReportRow previousRow) {
        // save fields as they are:
        this.userId = userId;
        this.recordId = recordId;
        this.user = user;
        this.cashboxName = cashboxName;
        this.startTime = startTime;
        this.endTime = endTime;
        this.timeZone = timeZone;
        this.endTimeZone = endTimeZone;
        this.task = task;
        this.category = user;
        this.entry = task;
        this.groupKey = cashboxName;
        // Built with the same r, C and B call chain that ColumnEqualityPredicate.matches applies
        // to startTime.
        this.label = startTime.r(offset).C(time.Clock.f()).B();

        // compute duration:
        vb.k_2 duration = new vb.k_2();
        // This is a reference comparison: an equal but distinct end object still goes through the
        // subtraction branch.
        if (startTime == endTime) {
            duration.e = 0L;
        } else {
            long startTimeMs = vb.f_2.c(startTime);
            long endTimeMs = vb.f_2.c(endTime);

            duration.e = DBManager.subtractExact(endTimeMs, startTimeMs);
        }
        this.duration = duration;

        // update totals:
        vb.k_2 zeroDuration = new vb.k_2(0L);
        vb.k_2 totalSum;
        vb.k_2 totalSumAlt;
        vb.k_2 daySum;
        vb.k_2 daySumAlt;
        vb.k_2 dayBalance;
        vb.k_2 dayBalanceAlt;
        vb.k_2 monthBalance;
        vb.k_2 monthBalanceAlt;
        vb.k_2 yearBalance;

        // Without a previous row, every sum starts from zeroDuration, including monthBalance and
        // yearBalance.
        if (previousRow != null) {
            time.DateTime startBusinessDate = startTime.r(offset).C(time.Clock.f());
            time.DateTime previousBusinessDate = previousRow.startTime.r(offset).C(time.Clock.f());

            // carry over the sums of the previous row while the business date fields match:
            if (startBusinessDate.n() == previousBusinessDate.n()) {
                dayBalance = previousRow.dayBalance;
                dayBalanceAlt = previousRow.dayBalanceAlt;
            } else {
                dayBalance = zeroDuration;
                dayBalanceAlt = zeroDuration;
            }

            if (startBusinessDate.l() == previousBusinessDate.l()) {
                totalSum = previousRow.totalSum;
                totalSumAlt = previousRow.totalSumAlt;
            } else {
                totalSum = zeroDuration;
                totalSumAlt = zeroDuration;
            }

            if (startBusinessDate.k() == previousBusinessDate.k()) {
                daySum = previousRow.daySum;
                daySumAlt = previousRow.daySumAlt;
            } else {
                daySum = zeroDuration;
                daySumAlt = zeroDuration;
            }

            // monthBalance and yearBalance are carried over with no date check at all.
            monthBalance = previousRow.monthBalance;
            monthBalanceAlt = previousRow.monthBalanceAlt;
            yearBalance = previousRow.yearBalance;
        } else {
            dayBalance = zeroDuration;
            dayBalanceAlt = zeroDuration;
            totalSum = zeroDuration;
            totalSumAlt = zeroDuration;
            daySum = zeroDuration;
            daySumAlt = zeroDuration;
            monthBalance = zeroDuration;
            monthBalanceAlt = zeroDuration;
            yearBalance = zeroDuration;
        }

        // Only one of the two sets is advanced. Worktime rows feed the plain fields and all other
        // rows feed the Alt fields; the set left untouched keeps its carried or zero value.
        if (task.worktime) {
            dayBalance = dayBalance.b(duration);
            totalSum = totalSum.b(duration);
            daySum = daySum.b(duration);
            monthBalance = monthBalance.b(duration);
        } else {
            dayBalanceAlt = dayBalanceAlt.b(duration);
            totalSumAlt = totalSumAlt.b(duration);
            daySumAlt = daySumAlt.b(duration);
            monthBalanceAlt = monthBalanceAlt.b(duration);
        }

        this.dayBalance = dayBalance;
        this.totalSum = totalSum;
        this.daySum = daySum;
        this.monthBalance = monthBalance;
        this.dayBalanceAlt = dayBalanceAlt;
        this.totalSumAlt = totalSumAlt;
        this.daySumAlt = daySumAlt;
        this.monthBalanceAlt = monthBalanceAlt;

        // sum up working time; a pause of at least 30 minutes resets it:
        if (task.worktime) {
            this.yearBalance = yearBalance.b(duration);
        } else {
            // Example: a pause row whose e is below pauseShiftMs keeps the carried yearBalance, so
            // work before and after a short break adds up. An equal or longer pause resets it to
            // zeroDuration; queryData later compares this value against maxShiftDuration.
            long pauseShiftMs = DBManager.multiplyExact(60000, 30L);

            if (pauseShiftMs > duration.e) {
                this.yearBalance = yearBalance;
            } else {
                this.yearBalance = zeroDuration;
            }
        }
    }

    public final time.DateTime getLocalStart() {
        // Passes startTime through C with the row's own start zone; endTimeZone plays no part
        // here.
        return this.startTime.C(this.timeZone);
    }

    /** The key a group of one user's rows is titled by: the user's name. */
    public final String getKey() {
        return getUserName();
    }

    public final String getUserName() {
        User u = this.user;
        // A userId of -1 skips getName, and that case and a null name both give "-". The result is
        // therefore never null when RowComparator calls compareTo on it.
        String name = (u.userId == -1L) ? null : u.getName();
        return (name == null) ? "-" : name;
    }
}
