/*
 * Supplies the current local and UTC time as DateTime values and checks whether the device clock
 * looks plausible. Both time getters first call startSyncIfConfigured, which posts a sync runnable
 * to the main thread at most once, guarded by an atomic flag. They then pass the shared
 * offsetSeconds value to w only when it is nonzero. The local zone is resolved lazily and cached
 * in a static field. checkClientTime returns either an error Message2 built from the
 * txt_clockWarning resource or Message2.OK.
 */
package app.async;

import android.os.Handler;
import android.os.Looper;

import androidx.emoji2.text.m_2;

import com.pepperm.cashbox.demo.R;

import java.time.ZoneId;

import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import app.dispatch3.ClockDispatcher;
import app.files2.Message2;
import app.files2.Utility;
import app.helper.DbUtility;
import app.log.AppLogger;
import app.receipt.DaldaFen;
import app.settings3.SettingKey;
import time.DateTime;
import time.Clock;

public abstract class SystemClock2 {

    /**
     * Bound to the main looper, so the posted runnable runs on the main thread whichever thread
     * read the time.
     */
    public static final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Nothing in this class sets it back to false, so after the first post later reads schedule
     * nothing more.
     */
    public static final AtomicBoolean syncScheduled = new AtomicBoolean(false);
    /**
     * checkClientTime treats an absolute value of 900 or more as an error; zero, the initial
     * value, returns the plain clock reading.
     */
    public static final AtomicInteger offsetSeconds = new AtomicInteger(0);

    // lazily set to the system's time zone
    public static Clock zone = null;

    public static final m_2 syncRunnable = new m_2(1);
    public static final ClockDispatcher timeCache = new ClockDispatcher(10);


    /**
     * The offset is read once into a local, so the zero test and the value used agree even if
     * another thread changes it between them.
     */
    public static DateTime getCurrentTime() {
        startSyncIfConfigured();
        int offset = offsetSeconds.get();
        if (offset == 0) {
            return new DateTime(getZone());
        }
        return new DateTime(getZone()).w(offset);
    }

    public static DateTime now() {
        return getCurrentTime();
    }

    public static Message2 checkSystemTime() {
        return checkClientTime();
    }

    public static DateTime getCurrentUtcTime() {
        startSyncIfConfigured();
        int offset = offsetSeconds.get();
        if (offset == 0) {
            return new DateTime(Clock.i);
        }
        return new DateTime(Clock.i).w(offset);
    }

    /**
     * The system default ZoneId is read only on the first call, so a later change of the device
     * zone is not picked up.
     */
    public static Clock getZone() {
        Clock zone2 = zone;
        if (zone2 == null) {
            String timeZone = ZoneId.systemDefault().getId();
            zone = Clock.d(timeZone);
            AppLogger.warn("SystemClock.getSystemTimeZone: timezone = " + timeZone);
        }
        return zone;
    }

    public static void startSyncIfConfigured() {
        // schedule the clock sync only once and only if the service is configured
        if (SettingKey.SERVICE_SERVER_BASEURL != null &&
                SettingKey.SERVICE_SYSTEM_CLOCK_SYNCINTERVAL_SECS != null &&
                SettingKey.APP_UUID != null) {
            if (syncScheduled.compareAndSet(false, true)) {
                handler.post(syncRunnable);
            }
        }
    }

    /**
     * Runs three checks in order and returns the first error: a year outside the accepted range,
     * an offset of 15 minutes or more, then the comparison with the latest closing run. The year
     * check uses the local time without the offset.
     */
    public static Message2 checkClientTime() {
        final DateTime clientLocal = new DateTime(getZone());
        if (clientLocal.n() < 2026 || clientLocal.n() > 2050) {
            AppLogger.error("SystemClock.isClientTimeReasonable: client time (year!) '" + clientLocal.j(Utility.dotDateTimeMinutes) + "' is obviously wrong!");
            final Message2 message = Message2.newError();
            final String text = DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_clockWarning).replace("$1", clientLocal.j(Utility.dotDateTimeMinutes)).replace("$2", getZone().e).replace("$3", "");
            message.setText(text);
            return message;
        }

        // Example: an offset of -900 gives 900 and fails, while 899 passes.
        long epsilon = Math.abs(offsetSeconds.get());
        long minutesEpsilon15 = 15 * 60;
        if (epsilon >= minutesEpsilon15) {
            AppLogger.error("SystemClock.isClientTimeReasonable: client time '" + clientLocal.j(Utility.dotDateTimeMinutes) + "' differs very much from server time (more than 900 secs)!");
            final Message2 message = Message2.newError();
            final String text = DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_clockWarning).replace("$1", clientLocal.j(Utility.dotDateTimeMinutes)).replace("$2", getZone().e).replace("$3", "");
            message.setText(text);
            return message;
        }

        // Check if the current time is earlier than the start of the latest closing run.
        final DaldaFen run = DaldaFen.findById(SettingKey.LAST_CLOSING_RUN_ID.getLong());
        if(run.id == -1) {
            // No closing run exists
            return Message2.OK;
        } else if(run.currentDay.e(clientLocal.w(offsetSeconds.get()))) {
            // The client time lies before the latest closing run
            AppLogger.error("SystemClock.isClientTimeReasonable: client time '" + clientLocal.j(Utility.dotDateTimeMinutes) + "' is obviously wrong! Last closing run is of " + Utility.formatDateTimeOrNull(run.currentDay, Utility.dotDateTimeMinutes, false));
            // Only this error fills $3, with a hint naming the closing run's time; the other two
            // errors replace $3 with an empty string.
            final Message2 message = Message2.newError();
            final String text = DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_clockWarning).replace("$1", clientLocal.j(Utility.dotDateTimeMinutes)).replace("$2", getZone().e).replace("$3", DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_clockWarningHint).replace("$1", Utility.formatDateTimeOrNull(run.currentDay, Utility.dotDateTimeMinutes, false)));
            message.setText(text);
            return message;
        } else {
            return Message2.OK;
        }
    }

}
