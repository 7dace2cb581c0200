/*
 * Feeds the rows of a time-records report into a list view, one inflated item layout per row. The
 * report is held in the mutable records field, and the list shows nothing while that field is
 * null. Each row shows cashbox, user, date, interval, task, duration, day sum and month balance,
 * and one column can be hidden depending on records.columns. A group header with a title and two
 * period sums appears above a row only when the report's groups list has an entry at the same
 * index.
 */
package app.ui.tare;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.pepperm.cashbox.demo.R;

import app.files2.Utility;
import app.helper.DbUtility;
import app.report.timerecords.ReportColumn2;
import app.report.timerecords.ReportGroup;
import app.report.timerecords.ReportRow;
import app.report.timerecords.TimeRecordsReport;

import java.util.Locale;

public final class TimeRecordListAdapter extends BaseAdapter {
    public final int layoutId;
    /**
     * Assigned from outside. A new report needs the adapter to be notified before the list shows
     * it.
     */
    public TimeRecordsReport records;

    public TimeRecordListAdapter() {
        super();
        layoutId = R.layout.fragment_statistics_timerecord_listitem;
    }

    @Override
    public final int getCount() {
        // A null report counts as an empty list.
        return records == null ? 0 :records.rows.size();
    }

    @Override
    public final Object getItem(int i) {
        // There is no range check, so an index past the rows throws from the list itself.
        return records != null ? records.rows.get(i) : null;
    }

    @Override
    public final long getItemId(int i) {
        // Every row reports the same ID, so rows can't be told apart by ID.
        return -1;
    }

    @Override
    public final View getView(int pos, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(parent.getContext()).inflate(layoutId, parent, false);
        }

        // A recycled or new view comes back unfilled when no report is set.
        if (records == null) {
            return view;
        }

        ReportRow r = (ReportRow) records.rows.get(pos);

        TextView groupHeaderTextView = view.findViewById(R.id.headerText);
        TextView groupHeaderTextView2 = view.findViewById(R.id.headerText2);
        TextView cashboxTextView = view.findViewById(R.id.cashbox);
        TextView userTextView = view.findViewById(R.id.user);
        TextView dateTextView = view.findViewById(R.id.date);
        TextView interval = view.findViewById(R.id.interval);
        TextView task = view.findViewById(R.id.task);
        TextView duration = view.findViewById(R.id.duration);
        TextView daySum = view.findViewById(R.id.daySum);
        TextView totalSum = view.findViewById(R.id.totalSum);

        // All four optional columns are made visible first, because a recycled view may still have
        // one hidden from the row it showed before.
        cashboxTextView.setVisibility(View.VISIBLE);
        userTextView.setVisibility(View.VISIBLE);
        dateTextView.setVisibility(View.VISIBLE);
        task.setVisibility(View.VISIBLE);

        // At most one column is hidden: the one equal to records.columns. Any other value hides
        // none.
        if(records.columns == ReportColumn2.CASHBOX) {
            cashboxTextView.setVisibility(View.GONE);
        }else if (records.columns == ReportColumn2.USER) {
            userTextView.setVisibility(View.GONE);
        }else if (records.columns == ReportColumn2.DATE) {
            dateTextView.setVisibility(View.GONE);
        }else if (records.columns == ReportColumn2.TASK) {
            task.setVisibility(View.GONE);
        }

        // Headers start hidden and are shown only for rows with a group entry, so recycled views
        // don't keep a stale header.
        groupHeaderTextView.setVisibility(View.GONE);
        groupHeaderTextView2.setVisibility(View.GONE);

        // groups is read at the row's position, so it must be at least as long as rows. A null
        // entry means no header.
        ReportGroup groupAtRow = (ReportGroup) records.groups.get(pos);
        if (groupAtRow != null) {
            String groupTitle = groupAtRow.groupKey;
            // The title falls back in order: groupKey, then groupStart rendered as a date in the
            // device zone, then groupLabel, then groupTitle, then an empty string.
            if (groupTitle == null) {
                time.DateTime groupDay = groupAtRow.groupStart != null ? groupAtRow.groupStart.C(time.Clock.f()) : null;
                if (groupDay != null) {
                    time.DateTime militaryPresentedDay = (groupAtRow.groupStart == null ? null : groupAtRow.groupStart.C(time.Clock.f())).B();
                    // The date template's $1, $2 and $3 placeholders are filled from the same day
                    // value, using the default locale and the dotDate format.
                    groupTitle = DbUtility.getResourceStringFor(view.getContext(), R.string.txt_timeRecordDateTemplate)
                            .replace("$1", String.valueOf(militaryPresentedDay.m()))
                            .replace("$2", militaryPresentedDay.p().b(Locale.getDefault()))
                            .replace("$3", militaryPresentedDay.j(Utility.dotDate));
                } else if (groupAtRow.groupLabel != null) {
                    groupTitle = groupAtRow.groupLabel;
                } else if (groupAtRow.groupTitle != null) {
                    groupTitle = groupAtRow.groupTitle;
                } else {
                    groupTitle = "";
                }
            }
            groupHeaderTextView.setText(groupTitle);
            // The second header line puts the group's duration in $1 and its total in $2, both in
            // short period form.
            groupHeaderTextView2.setText(
                    DbUtility.getResourceStringFor(view.getContext(), R.string.txt_timeRecordCountsTemplate)
                            .replace("$1", Utility.formatPeriodShort(groupAtRow.groupDuration))
                            .replace("$2", Utility.formatPeriodShort(groupAtRow.groupTotal))
            );

            groupHeaderTextView.setVisibility(View.VISIBLE);
            groupHeaderTextView2.setVisibility(View.VISIBLE);
        }

        cashboxTextView.setText(r.cashboxName);
        userTextView.setText(r.getUserName());

        // Each row's date uses the same template as a day header, built from the row's local
        // start.
        dateTextView.setText(
                DbUtility.getResourceStringFor(view.getContext(),R.string.txt_timeRecordDateTemplate)
                .replace("$1", String.valueOf(r.getLocalStart().m()))
                .replace("$2", r.getLocalStart().p().b(Locale.getDefault()))
                .replace("$3", r.getLocalStart().j(Utility.dotDate))
        );

        String start = r.getLocalStart().j(Utility.timeMinutes);
        // The end is rendered in its own endTimeZone, which can differ from the start's zone.
        String end = r.endTime.C(r.endTimeZone).j(Utility.timeMinutes);
        // A midnight end shows as end of day, so 22:00 to 00:00 reads "22:00 - 24:00". An end of
        // 00:00 therefore never appears.
        if ("00:00".equals(end)){
            end = "24:00";
        }

        // append the zone name when it differs from the device's zone
        if (!r.timeZone.equals(time.Clock.f())) {
            // The start and end suffixes are decided separately, so a span that crosses zones can
            // show a zone name on one side only.
            start += " (" + r.timeZone.m(r.startTime.e,null)+")";
        }
        if (!r.endTimeZone.equals(time.Clock.f())) {
            end += " (" + r.endTimeZone.m(r.endTime.e,null)+")";
        }
        interval.setText(start + " - " + end);

        String formattedDuration = Utility.formatPeriodShort(r.duration);
        // " !" is added when maxShiftDuration.a(yearBalance) is negative. The mark depends on the
        // yearly balance, not on this row's duration.
        if (TimeRecordsReport.maxShiftDuration.a(r.yearBalance) < 0) {
            formattedDuration = formattedDuration + " !";
        }

        task.setText(r.task.name);
        duration.setText(formattedDuration);

        daySum.setText(Utility.formatPeriodShort(r.daySum));
        // The totalSum field shows the month balance.
        totalSum.setText(Utility.formatPeriodShort(r.monthBalance));

        return view;
    }
}
