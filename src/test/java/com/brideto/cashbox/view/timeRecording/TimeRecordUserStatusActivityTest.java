/*
 * Starts the app, gives a new user a Work record that has been running for a little over two and a
 * half hours, and opens the user status screen. It then checks that the user's grid cell shows the
 * task name and the elapsed time. The @After resets CASHBOX_STARTED.
 */
package com.brideto.cashbox.view.timeRecording;

import com.brideto.cashbox.view.main.AppStarter;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import app.async.SystemClock2;
import app.group.TimeRecord;
import app.group.TimeRecordTask;
import app.group.User;
import app.settings3.SettingKey;
import com.brideto.cashbox.view.main.ApplicationStartActivity;
import com.pepperm.cashbox.demo.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import com.brideto.cashbox.view.UserTouch;
import org.robolectric.annotation.Config;

/** The user status screen shows each user's current task and how long it has been running. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land-mdpi")
public class TimeRecordUserStatusActivityTest {

    @Before
    public void startApp() throws Exception {
        AppStarter.start();
    }

    @After
    public void leaveNoUnfinishedStart() {
        // the settings outlive the test: leave no unfinished start for the next one
        SettingKey.CASHBOX_STARTED.setBoolean(false);
    }

    @Test
    public void showsTheRunningTaskAndItsDuration() {
        User user = User.createNew();
        // without a picture (the default pictogram's asset isn't in the project)
        user.setImagePath("");
        TimeRecordTask work = TimeRecordTask.create("Work", true, true);
        // (2 * 60 + 30) * 60,000 ms is 9,000,000 ms, or 150 minutes. The extra 5,000 ms keep the
        // elapsed time just past 2h 30m when the screen reads the clock.
        TimeRecord.create(user.userId, work, SystemClock2.now().minusMillis((2 * 60 + 30) * 60_000L + 5_000L));

        TimeRecordUserStatusActivity screen = Robolectric.buildActivity(TimeRecordUserStatusActivity.class).setup().get();
        GridView grid = screen.findViewById(R.id.userGridView);
        UserTouch.assertReachable(grid);
        int position = 0;
        // The adapter's item ids are compared with user ids, and the scan from 0 finds the new
        // user's cell among all users.
        while (grid.getAdapter().getItemId(position) != user.userId) {
            position++;
        }
        // A null convertView inflates a fresh cell for that position.
        View cell = grid.getAdapter().getView(position, null, grid);
        assertEquals("Work", ((TextView) cell.findViewById(R.id.timeRecordTaskText)).getText().toString());
        String duration = ((TextView) cell.findViewById(R.id.timeRecordTimeText)).getText().toString();
        // contains tolerates any text around the duration, such as seconds.
        assertTrue(duration, duration.contains("2h 30m"));
    }
}
