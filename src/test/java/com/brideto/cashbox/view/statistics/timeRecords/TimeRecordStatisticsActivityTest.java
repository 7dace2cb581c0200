/*
 * Creates time records for a new user and reads the work time from the first group header in the
 * time record statistics. A second test opens the task filter and checks it lists the created
 * task. Both tests use a RegisterSales main activity as the intent's context. The @After resets
 * CASHBOX_STARTED.
 */
package com.brideto.cashbox.view.statistics.timeRecords;

import static com.brideto.cashbox.view.main.RegisterSales.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import app.async.DateIntervalEnum;
import app.group.TimeRecord;
import app.group.TimeRecordTask;
import app.group.User;
import app.notification.SelectionDialog;
import app.settings3.SelectableItem;
import app.settings3.SettingKey;
import com.brideto.cashbox.view.UserTouch;
import com.brideto.cashbox.view.general.SelectionButtonWithLabel;
import com.brideto.cashbox.view.main.RegisterSales;
import com.pepperm.cashbox.demo.R;

/**
 * The time record statistics: the group header of a user's records shows their work time; the
 * task filter offers the tasks.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class TimeRecordStatisticsActivityTest {

    @After
    public void leaveTheSettingsAsAFreshInstall() {
        SettingKey.CASHBOX_STARTED.setBoolean(false);
    }

    @Test
    public void groupHeaderShowsTheCountedTimes() throws Exception {
        RegisterSales register = new RegisterSales();
        // The work and break tasks differ only in the last flag passed to create.
        TimeRecordTask work = TimeRecordTask.create("Work", true, true);
        TimeRecordTask pause = TimeRecordTask.create("Break", true, false);
        // All records are placed relative to three hours before the current clock.
        time.DateTime in = app.async.SystemClock2.now().minusHours(3);
        // A member of staff, as the users screen's New creates one
        User staff = User.createNew();
        TimeRecord.create(staff.userId, work, in);
        // The break starts 150 minutes after the work began, so the work spans 02:30 and the break
        // runs the remaining 30 minutes until now.
        TimeRecord.create(staff.userId, pause, in.plusMinutes(150));

        TimeRecordStatisticsActivity statistics = Robolectric.buildActivity(TimeRecordStatisticsActivity.class,
                new Intent(register.main, TimeRecordStatisticsActivity.class)).setup().get();
        // Three hours back may lie in the month before, so the date filter is set to all dates
        UserTouch.click(statistics.filterBox.dateIntervalPicker.intervalSpinner);
        ListView intervals = statistics.filterBox.dateIntervalPicker.intervalSpinner.selectionDialog.selectionListView;
        // The row index is the enum's ordinal, so this relies on the dialog listing the intervals
        // in DateIntervalEnum's order.
        int row = DateIntervalEnum.ALL.ordinal();
        // Scrolls the list so the ALL row is among the laid-out children that getChildAt can
        // return.
        intervals.setSelection(row);
        UserTouch.assertReachable(intervals);
        View all = intervals.getChildAt(row - intervals.getFirstVisiblePosition());
        // Confirms the computed row really shows the "all dates" label before tapping it.
        assertEquals(statistics.getString(R.string.lbl_dateAll), ((TextView) all).getText().toString());
        intervals.performItemClick(all, row, intervals.getItemIdAtPosition(row));
        waitFor(() -> statistics.dataListView.getAdapter().getCount() > 0);
        UserTouch.assertReachable(statistics.dataListView);
        // The first adapter position is expected to be the new user's group header; a null
        // convertView gives a fresh view.
        View first = statistics.dataListView.getAdapter().getView(0, null, statistics.dataListView);
        String header = ((TextView) first.findViewById(R.id.headerText2)).getText().toString();
        // work 02:30, then the break until now
        assertTrue(header, header.contains("02:30, "));
    }

    @Test
    public void taskFilterOffersTheActiveTasks() throws Exception {
        RegisterSales register = new RegisterSales();
        TimeRecordTask.create("Work", true, true);
        TimeRecordStatisticsActivity statistics = Robolectric.buildActivity(TimeRecordStatisticsActivity.class,
                new Intent(register.main, TimeRecordStatisticsActivity.class)).setup().get();
        // the filters: users, tasks, cashboxes
        UserTouch.click((SelectionButtonWithLabel) statistics.filterBox.selectionButtons.get(1));
        // The latest dialog is the one the filter button's click just opened.
        SelectionDialog tasks = (SelectionDialog) ShadowDialog.getLatestDialog();
        // Exactly one entry is expected, matching the single task this test creates.
        assertEquals(1, tasks.selectionListView.getAdapter().getCount());
        assertEquals("Work", ((SelectableItem) tasks.selectionListView.getAdapter().getItem(0)).getLabel());
    }
}
