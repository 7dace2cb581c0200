/*
 * Builds the time records report. queryData reads each user's records from the TimeRecords table
 * and turns every pair of consecutive records into ReportRow spans. It then filters those spans,
 * sums worktime and pause durations, sorts the rows and records group headings. buildRows seeds
 * the chain with the record in force at the start of the interval, and addRow splits spans at
 * business day boundaries and links each row to the one before it, so running sums carry over.
 * sortAndGroup picks the comparator and grouping for the chosen column; rows, groups and the two
 * duration fields are shared state that queryData clears and refills on each call.
 */
package app.report.timerecords;

import time.Clock;
import android.database.Cursor;
import android.util.SparseArray;

import app.async.DateIntervalEnum;
import app.database.DBManager;
import app.db.CashboxDbHelper;
import app.dispatch3.ClockDispatcher;
import app.dispatch3.DisplayDispatcher;
import app.dispatch3.SettingsDispatcher;
import app.files2.Utility;
import app.group.TimeRecordTask;
import app.group.User;
import app.handlers.ItemComparator;
import app.log.AppLogger;
import app.settings3.EntityType;
import app.settings3.SelectableItem;
import app.settings3.SettingKey;
import com.brideto.cashbox.model.printforms.PrintForm;
import com.brideto.cashbox.model.printforms.PrintForm_ReportingTimeRecords;
import com.pepperm.cashbox.demo.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.sqlite.database.sqlite.SQLiteDatabase;

public final class TimeRecordsReport extends ReportDefinition {

    /**
     * queryData compares this value against each row's yearBalance when applyLimit is set.
     */
    public static final vb.k_2 maxShiftDuration = new vb.k_2(DBManager.multiplyExact(60000, 360L)); // 6 hours

    /*
     * Columns queried from the database table TimeRecords
     */
    public static final String TIME_RECORD_COLUMNS[] = {"RecordTimeStampUTC", "RecordTimeZone", "UserID",
            "TaskID",
            "RecordID", "CashboxName"};

    /*
     * The fields used in the report.
     */
    public final SparseArray groups = new SparseArray<>();
    /**
     * Report-wide sums, null until the first queryData call; each call resets both and advances
     * one of them per kept row, chosen by task.worktime. groups maps the index of each group's
     * first row to its ReportGroup.
     */
    public vb.k_2 chargeableDuration = null;
    public vb.k_2 pauseDuration = null;
    /**
     * billableOnly keeps only worktime rows; applyLimit turns on the maxShiftDuration check.
     */
    public final boolean billableOnly;
    public final boolean applyLimit;

    /**
     * items may mix users, tasks and cashboxes; queryData reads type back as the sort direction
     * and columns as the sort column.
     */
    public TimeRecordsReport(DateIntervalEnum period, Collection items, ReportColumn columns, int type, boolean billableOnly, boolean applyLimit) {
        super("", period, items, columns, type);
        this.billableOnly = billableOnly;
        this.applyLimit = applyLimit;
    }

    /**
     * Create rows for the given user from a time record cursor.
     */
    public static ArrayList buildRows(int offset, User user, app.time.ReceiptFilter filter,
                                      Cursor cursor, Cursor prefix) {
        // The capacity is only a hint, since day splitting in addRow can add more rows than there
        // are records.
        ArrayList rows = new ArrayList<>(cursor.getCount() + 1);

        /* Create initial row from prefix cursor, if available. */
        TimeRecordTask previousTask;
        String previousCashboxName;
        time.DateTime previousTime;
        long previousRecordID;
        time.Clock previousZone;

        // prefix holds at most one record, the latest one at or before filter.b(), because its
        // query ends in "desc limit 1".
        if (prefix.getCount() > 0) {
            prefix.moveToFirst();
            // Cursor positions follow TIME_RECORD_COLUMNS: 3 is TaskID, 4 RecordID and 5
            // CashboxName. Reordering that array breaks these reads.
            previousRecordID = prefix.isNull(4) ? -1L : prefix.getLong(4);
            // The seed row starts at filter.b() rather than at the record's own time, so a record
            // begun before the interval is clipped to it. Its zone is Clock.f(), and its timestamp
            // and zone columns are not read.
            previousTime = filter.b().C(time.Clock.i);
            previousZone = time.Clock.f();
            previousTask = TimeRecordTask.findById(prefix.isNull(3) ? -1L : prefix.getLong(3));
            previousCashboxName = prefix.isNull(5) ? "" : prefix.getString(5);
        } else {
            previousCashboxName = null;
            previousTime = null;
            previousZone = null;
            previousTask = null;
            previousRecordID = -1L;
        }

        /* Add rows from cursor */
        ReportRow lastRow = null;

        // Each record closes the span of the record before it. The previous record's task,
        // cashbox, zone and time describe the row, and this record's time and zone end it.
        while (cursor.moveToNext()) {
            long recordID = cursor.isNull(4) ? -1L : cursor.getLong(4);

            // A null timestamp is passed on as an empty string; if parsing throws, the exception
            // reaches the per-user catch in queryData.
            time.DateTime time = Utility.parseDateTimeDbUtc(cursor.isNull(0) ? "" : cursor.getString(0), false);
            String value = cursor.isNull(1) ? "" : cursor.getString(1);
            time.Clock zone;
            try {
                // A bad zone is logged and replaced by time.Clock.f(), so one record does not abort
                // the user.
                zone = Clock.d(value);
            } catch (Exception ex) {
                AppLogger.wtfTagged("Speedy", "ReportingTimeRecords.parseCursor: Error while reconstructing the timeZone '" + value + "': " + ex.getMessage());
                zone = Clock.f();
            }

            TimeRecordTask task = TimeRecordTask.findById(cursor.isNull(3) ? -1L : cursor.getLong(3));

            // the previous record lasts until this record starts
            if ((previousTime != null) && (previousZone != null)
                    && (previousTask != null)) {
                ReportRow r = new ReportRow(offset, previousRecordID, recordID, user,
                        previousCashboxName, previousTime, time, previousZone, zone,
                        previousTask, lastRow);
                // addRow returns the last row it added, or lastRow unchanged for a hidden task, so
                // hidden spans never enter the sum chain.
                lastRow = addRow(offset, rows, r, lastRow);
            }

            previousCashboxName = cursor.isNull(5) ? "" : cursor.getString(5);
            previousTask = task;
            previousTime = time;
            previousZone = zone;
            previousRecordID = recordID;
        }

        /* Add last open row until endDate. */
        if ((previousTime != null) && (previousZone != null) && (previousTask != null)) {
            // The last record runs until filter.a() with recordId -1 and the same zone at both
            // ends; the returned row is not needed.
            addRow(offset, rows, new ReportRow(offset, previousRecordID, -1L, user, previousCashboxName, previousTime, filter.a(),
                    previousZone, previousZone, previousTask, lastRow), lastRow);
        }

        return rows;
    }

    /**
     * Group the rows according to the match by the provided rowFactory and add the
     * summed durations for each entry.
     */
    public static void groupRows(List list, SparseArray o, RowPredicate rowFactory, GroupFactory rowBy) {
        // These locals are separate from the report fields of the same name and hold only the sums
        // of the group currently open.
        vb.k_2 chargeableDuration = new vb.k_2(0L);
        vb.k_2 pauseDuration = new vb.k_2(0L);
        int c = list.size();
        ReportRow first = null;
        int i;
        int startGroup = -1;

        // Example with a date predicate: rows 0 and 1 match, row 2 does not match row 1. Groups
        // are stored under keys 0 and 2, each with the sums of its own rows.
        for (i = 0; i < c; i++) {
            ReportRow second = (ReportRow) list.get(i);

            // compare the adjacent records
            if (!(rowFactory.matches(first, second))) {
                // create a group until this point
                if (startGroup > -1) {
                    ReportRow s = (ReportRow) list.get(startGroup);
                    // SparseArray.put replaces any group already stored under the same index, so o
                    // should be empty on entry; queryData clears groups first.
                    o.put(startGroup, rowBy.createGroup(s, chargeableDuration, pauseDuration));
                }

                // reset sums and updated pivot
                chargeableDuration = new vb.k_2(0L);
                pauseDuration = new vb.k_2(0L);
                startGroup = i;
            }

            // sum up the durations
            TimeRecordTask r = second.task;
            vb.k_2 d = second.duration;
            if (r.worktime) {
                chargeableDuration = chargeableDuration.b(d);
            } else {
                pauseDuration = pauseDuration.b(d);
            }

            first = second;
        }

        // create group for the remaining (open) entries
        if (startGroup > -1) {
            ReportRow s = (ReportRow) list.get(startGroup);
            o.put(startGroup, rowBy.createGroup(s, chargeableDuration, pauseDuration));
        }
    }

    /**
     * Sort the rows by the given column and direction and create the group headings.
     */
    public static void sortAndGroup(int offset, int dir, ReportColumn2 order, ArrayList rows,
                                    SparseArray groups) {
        // Any dir other than 1, including 0, sorts in descending order.
        final int d = (dir == 1) ? 1 : -1;

        // USER keeps the order queryData built, with users sorted by ItemComparator(3) and each
        // user's rows in time order; descending just reverses the whole list.
        if (order == ReportColumn2.USER) {
            if (d < 0) {
                Collections.reverse(rows);
            }

            groupRows(rows, groups, new ClockDispatcher(23), new DisplayDispatcher(23));
        } else if (order == ReportColumn2.DATE) {
            Collections.sort(rows, new RowComparator(d, 0));
            // The predicate's column field receives the business day shift hours here.
            groupRows(rows, groups, new ColumnEqualityPredicate(offset), new SettingsDispatcher(24));
        } else if (order == ReportColumn2.TASK) {
            Collections.sort(rows, new RowComparator(d, 1));
            groupRows(rows, groups, new DisplayDispatcher(22), new SettingsDispatcher(23));
        } else if (order == ReportColumn2.CASHBOX) {
            Collections.sort(rows, new RowComparator(d, 2));
            groupRows(rows, groups, new ClockDispatcher(24), new ClockDispatcher(22));
        } else if (order == ReportColumn2.DURATION) {
            // These three orders are only sorted, so groups stays empty for them.
            Collections.sort(rows, new RowComparator(d, 3));
        } else if (order == ReportColumn2.DAY_SUM) {
            Collections.sort(rows, new RowComparator(d, 4));
        } else if (order == ReportColumn2.TOTAL_SUM) {
            Collections.sort(rows, new RowComparator(d, 5));
        }
    }

    /**
     * Adds the row of a visible task, split at each business day change.
     */
    public static ReportRow addRow(int offset, ArrayList rows, ReportRow r, ReportRow previous) {
        ReportRow last = previous;
        // Hidden tasks add nothing and return previous, so the caller's chain skips them.
        if (r.task.visible) {
            time.DateTime endTime = r.endTime;
            time.DateTime startTime = r.startTime;

            // create sub-entries until business day changes
            time.DateTime dayStart = startTime.C(time.Clock.f()).r(offset).B();
            time.DateTime nextDay = (offset != 0 ? dayStart.A(dayStart.i.N().a(offset, dayStart.e)) : dayStart)
                    .t(1).C(time.Clock.i);

            // Each loop piece ends at nextDay, and the next piece starts there. Every piece keeps
            // recordId, task and r.timeZone at both ends and links to the piece before it.
            while (nextDay.a(endTime) < 0) {
                last = new ReportRow(offset, r.userId, r.recordId, r.user, r.cashboxName, startTime, nextDay, r.timeZone, r.timeZone, r.task,
                        last);
                rows.add(last);
                startTime = nextDay;
                nextDay = nextDay.t(1);
            }

            // create the last one
            last = new ReportRow(offset, r.userId, r.recordId, r.user, r.cashboxName, startTime, r.endTime, r.timeZone,
                    r.endTimeZone, r.task, last);
            rows.add(last);
        }
        return last;
    }

    /**
     * returns the resource id of the export file name
     */
    @Override
    public final int getFileNameResId() {
        return R.string.lbl_fileNameTimeRecords;
    }

    @Override
    public final PrintForm createPrintForm() {
        // Each call returns a new print form.
        return new PrintForm_ReportingTimeRecords();
    }

    /**
     * returns the resource id of the mail subject
     */
    @Override
    public final int getSubjectResId() {
        return (R.string.txt_subject_time_records_report);
    }

    /**
     * returns the resource id of the mail text
     */
    @Override
    public final int getMailTextResId() {
        return (R.string.txt_mail_text_time_records_report);
    }

    @Override
    public final boolean isPeriodBased() {
        return true;
    }

    /**
     * Queries the time records of the selected users within the report interval,
     * filters them, sums up the durations and groups them by the sort column.
     */
    public final void queryData() {
        /* clear the previous results */
        rows.clear();
        // Cleared first so that a repeated call does not append to old rows or keep stale group
        // indexes.
        groups.clear();
        chargeableDuration = new vb.k_2(0L);
        pauseDuration = new vb.k_2(0L);

        DBManager.cleanupCaches();

        try {
            app.time.ReceiptFilter filter;

            /* Setup query parameters */
            app.time.ReceiptFilter interval = period.getInterval();
            filter = new app.time.ReceiptFilter(interval.getStart(), interval.getEnd());

            // If filter.a().e(now) holds, the filter is rebuilt as (b(), now) when now.e(b()) also
            // holds. Otherwise only an error is logged and the filter stays as it was.
            if (filter.a().e(new time.DateTime())) {
                if (new time.DateTime().e(filter.b())) {
                    filter = new app.time.ReceiptFilter(filter.b(), new time.DateTime());
                } else {
                    AppLogger.errorTagged("Speedy", "ReportingTimeRecords.exportData: Time record report interval starts in the future.");
                }
            }

            ArrayList users = new ArrayList<>();
            ArrayList tasks = new ArrayList<>();
            ArrayList cashboxes = new ArrayList<>();
            // Selected items are split by getKind, and cashboxes are kept as label text to match
            // against each row's cashboxName.
            for (SelectableItem it : (Collection<SelectableItem>) items) {
                if (it.getKind() == EntityType.USER) {
                    users.add((User) it);
                } else if (it.getKind() == EntityType.TASK) {
                    tasks.add((TimeRecordTask) it);
                } else if (it.getKind() == EntityType.CASHBOX) {
                    cashboxes.add(it.getLabel());
                }
            }

            // This shift is the offset passed to every buildRows, addRow and ReportRow call, so
            // all rows split and compare days on the same basis.
            int shiftHours = SettingKey.BUSINESS_DAY_SHIFT_HOURS.getIntValue();

            // collect record for each user separately
            if (users.isEmpty()) {
                users = User.listUsers(false);
            }

            // Sorting users here fixes the row order the USER column relies on, because that
            // branch does not sort.
            Collections.sort(users, new ItemComparator(3));
            Iterator iterator = users.iterator();
            User user;

            while (iterator.hasNext()) {
                user = (User) iterator.next();
                long userId = user.userId;

                // Both queries exclude records with Status 3.
                StringBuilder selection = new StringBuilder();
                selection.append("UserID=").append(userId);
                selection.append(" and ").append("RecordTimeStampUTC").append("<= '").append(filter.b().x(time.Clock.i).j(CashboxDbHelper.timestampMillisFormat))
                        .append("'");
                selection.append(" and ").append("Status").append("<>").append(3);

                // create cursor for the preceding record as seed row
                SQLiteDatabase database = CashboxDbHelper.getCheckedDatabase(false);
                // "limit 1" is appended to the orderBy text, so the seed query returns only the
                // latest record at or before filter.b().
                Cursor worktask = database.query("TimeRecords", TIME_RECORD_COLUMNS,
                        selection.toString(), null, null, null, "RecordTimeStampUTC desc limit 1");
                selection = new StringBuilder();
                selection.append("UserID=").append(userId);
                selection.append(" and ").append("RecordTimeStampUTC").append(">= '").append(filter.b().x(time.Clock.i).j(CashboxDbHelper.timestampMillisFormat))
                        .append("'");
                selection.append(" and ").append("RecordTimeStampUTC").append("<= '").append(filter.a().x(time.Clock.i).j(CashboxDbHelper.timestampMillisFormat))
                        .append("'");
                selection.append(" and ").append("Status").append("<>").append(3);

                // query the records within the interval
                Cursor source = CashboxDbHelper.getCheckedDatabase(false).query("TimeRecords", TIME_RECORD_COLUMNS,
                        selection.toString(), null, null, null, "RecordTimeStampUTC asc");

                try {
                    // create report rows
                    ArrayList recordsTmp = buildRows(shiftHours, user, filter, source, worktask);
                    ReportRow r;

                    for (Object row : recordsTmp) {
                        r = (ReportRow) row;

                        // enforce filters
                        if (r.task.visible && r.duration.e > 0) {
                            // restrict task
                            if (!tasks.isEmpty() && !tasks.contains(r.task)) {
                                continue;
                            }

                            // restrict cashbox
                            if (!cashboxes.isEmpty()) {
                                if (!cashboxes.contains(r.cashboxName)) {
                                    continue;
                                }
                            }

                            // billable check
                            if ((billableOnly && r.task.worktime) || (!billableOnly)) {
                                // apply limit
                                if (!applyLimit || maxShiftDuration.a(r.yearBalance) < 0) {
                                    rows.add(r);

                                    if (r.task.worktime) {
                                        chargeableDuration = chargeableDuration.b(r.duration);
                                    } else {
                                        pauseDuration = pauseDuration.b(r.duration);
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception ex) {
                    AppLogger.warnTagged("Speedy", "ReportingTimeRecords.queryData: Check if DB entries are formatted correctly. " + ex.getClass() + " "
                            + ex.getMessage());
                } finally {
                    // Once the try is entered, both cursors are closed, even after a failure; new
                    // cursors are opened for every user.
                    source.close();
                    worktask.close();
                }
            }

            // create sub-headings depending on column order:
            sortAndGroup(shiftHours, type, (ReportColumn2) columns, rows, groups);
        } catch (Exception exc) {
            // Any failure here is only logged, and the fields keep whatever they held before it.
            AppLogger.warnTagged("Speedy", "ReportingTimeRecords.queryData:" + exc.getClass() + " " + exc.getMessage());
        }
    }
}
