/*
 * Robolectric tests of time records. Each test starts the app, creates a work task and a break
 * task, and books records for user 7 at chosen times. The tests check that the latest record of a
 * user is the one with the latest time, not the one created last. They also check that changed
 * times and cancellations show in the next look-up, and that a user without records gets null.
 */
package app.group;

import com.brideto.cashbox.view.main.AppStarter;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;

import app.async.SystemClock2;
import app.settings3.SettingKey;
import com.brideto.cashbox.view.main.ApplicationStartActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Time recording as the overview screen does it: a record per clock-in/out task, the latest one per user. */
@RunWith(RobolectricTestRunner.class)
public class TimeRecordTest {

    /**
     * User 7 is built from its id only; user 8 below has no records.
     */
    private final User user = new User(7L);
    private TimeRecordTask work;
    private TimeRecordTask pause;

    @Before
    public void startApp() throws Exception {
        AppStarter.start();
        // Both tasks are created anew before each test; the flags passed differ only in the third,
        // true for work and false for the break.
        work = TimeRecordTask.create("Work", true, true);
        pause = TimeRecordTask.create("Break", true, false);
    }

    @After
    public void leaveNoUnfinishedStart() {
        // the settings outlive the test: leave no unfinished start for the next one
        SettingKey.CASHBOX_STARTED.setBoolean(false);
    }

    @Test
    public void clockInThenOutMakesTheLaterRecordTheLatest() {
        // Times lie three hours back, so both records are in the past, with out 150 minutes after
        // in.
        time.DateTime in = SystemClock2.now().minusHours(3);
        time.DateTime out = in.plusMinutes(150);
        TimeRecord clockIn = TimeRecord.create(user.userId, work, in);
        TimeRecord clockOut = TimeRecord.create(user.userId, pause, out);

        TimeRecord latest = TimeRecord.findLatestForUser(user);
        assertEquals(clockOut.recordId, latest.recordId);
        assertEquals(pause.id, latest.task.id);
        TimeRecord stored = TimeRecord.findById(clockIn.recordId);
        assertEquals(work.id, stored.task.id);
        // 150 minutes are 150 × 60,000 = 9,000,000 ms, the gap between the two stored times.
        assertEquals(150L * 60_000L, latest.timeZoneTime.getMillis() - stored.timeZoneTime.getMillis());
        // A user with no records gets null.
        assertNull(TimeRecord.findLatestForUser(new User(8L)));
    }

    @Test
    public void editedAndDeletedRecordsAreWrittenBeforeTheNextLookUp() {
        time.DateTime in = SystemClock2.now().minusHours(3);
        TimeRecord clockIn = TimeRecord.create(user.userId, work, in);
        TimeRecord clockOut = TimeRecord.create(user.userId, pause, in.plusMinutes(60));

        // moving the clock-in after the clock-out makes it the latest again
        clockIn.setTimeZoneTime(in.plusMinutes(90));
        // Clock-in at in + 90 minutes now lies after the clock-out at in + 60, so it is the
        // latest, and its stored time reads back changed.
        assertEquals(clockIn.recordId, TimeRecord.findLatestForUser(user).recordId);
        assertEquals(in.plusMinutes(90).getMillis(), TimeRecord.findById(clockIn.recordId).timeZoneTime.getMillis());

        // A cancelled record is no longer found by id, and the latest record falls back to the
        // clock-out.
        clockIn.cancel();
        assertNull(TimeRecord.findById(clockIn.recordId));
        assertEquals(clockOut.recordId, TimeRecord.findLatestForUser(user).recordId);
    }
}
