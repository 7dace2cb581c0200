/*
 * Bundles many unrelated callbacks in one class, so one instance can be handed to any of the
 * interfaces it implements. The final mode, fixed at construction, picks the branch in check,
 * apply, construct, d and matches. onSelectionChanged, onValueChanged, createGroup and onResponse
 * behave the same for every mode. The static helpers only read framework fields or cast.
 * onResponse is the network callback of the clock sync: it stores a clamped offset in SystemClock2
 * and posts SystemClock2.syncRunnable again, so each response schedules the next request.
 */
package app.dispatch3;

import callbacks.ChangeCallback;
import app.async.SystemClock2;
import app.core.TypedHolder;
import app.files2.FileSettings;
import app.files2.Utility;
import app.helper.CashboxUtils;
import app.layout.settings.SelectionListener;
import app.log.AppLogger;
import app.log.ContextAction;
import app.moneycount.MoneyCountActivity;
import app.moneycount.MoneyCountAdapter;
import app.moneycount.MoneyCountRow;
import app.network.ResponseListener;
import app.pricing.PriceLine;
import screens.ScreenCompanion;
import app.report.timerecords.GroupFactory;
import app.report.timerecords.ReportGroup;
import app.report.timerecords.ReportRow;
import app.report.timerecords.RowPredicate;
import app.settings3.LicenseManager;
import app.settings3.AndroidVersion;
import app.settings3.SettingKey;
import app.model.tse.ValueChangeListener;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Insets;
import android.view.View;
import android.window.OnBackInvokedDispatcher;

import com.google.gson.internal.ObjectConstructor;
import com.brideto.cashbox.model.devices.scale.ScaleDriverNativeSunmiS2;
import com.brideto.cashbox.view.main.LockscreenActivity;
import com.brideto.cashbox.view.main.MainActivity;
import com.brideto.cashbox.view.settings.SettingsActivity;
import com.brideto.cashbox.view.timeRecording.TimeRecordOverviewActivity;
import com.pepperm.cashbox.demo.R;

import java.util.concurrent.atomic.AtomicReference;

public final class ClockDispatcher implements v0.m_2, ObjectConstructor, FileSettings, ResponseListener, SelectionListener, ValueChangeListener, ContextAction, GroupFactory, RowPredicate {
    /**
     * Selects the branch in each switching method; a value without a case falls to default, so no
     * mode throws there.
     */
    public final int mode;

    public ClockDispatcher(int mode) {
        this.mode = mode;
    }

    public static int fontWeightAdjustmentOf(Configuration configuration) {
        return configuration.fontWeightAdjustment;
    }

    public static int getFontWeightAdjustment(Configuration configuration) {
        return fontWeightAdjustmentOf(configuration);
    }

    public static int leftInset(Insets insets) {
        return insets.left;
    }

    public static ComponentName baseActivityOf(ActivityManager.RecentTaskInfo info) {
        return info.baseActivity;
    }

    /**
     * Unchecked cast: throws ClassCastException when o is not an OnBackInvokedDispatcher, and
     * passes null through as null.
     */
    public static OnBackInvokedDispatcher asBackInvokedDispatcher(Object o) {
        return (OnBackInvokedDispatcher) o;
    }

    public static int colorModeOf(Configuration configuration) {
        return configuration.colorMode;
    }

    public static int bottomInset(Insets insets) {
        return insets.bottom;
    }

    @Override
    public boolean check() {
        // License gate per mode; default returns true, so any mode without a case is always
        // enabled.
        switch (this.mode) {
            case 5:
                // Mode 5 accepts a licensed count of 1, 2 or 3; mode 8 below drops 1, and mode 9
                // keeps only 2.
                int licensedCount = LicenseManager.getLicensedCount();
                return licensedCount == 1 || licensedCount == 3 || licensedCount == 2;
            case 6:
                int licensedCount2 = LicenseManager.getLicensedCount();
                // Both conditions must hold: a count of 2 or 3 is not enough unless the license
                // version is at least 4.1.
                return (licensedCount2 == 3 || licensedCount2 == 2) && LicenseManager.getLicenseVersion().isAtLeast(AndroidVersion.VERSION_4_1);
            case 7:
                return LicenseManager.hasLicensedFeature(5);
            case 8:
                int licensedCount3 = LicenseManager.getLicensedCount();
                return licensedCount3 == 2 || licensedCount3 == 3;
            case 9:
                return LicenseManager.getLicensedCount() == 2;
            default:
                return true;
        }
    }

    @Override
    public void onSelectionChanged(String it, boolean is) {
        SettingKey.COMMAND_LIST2_HIDE_INACTIVE.setBoolean(is);
        SettingKey.COMMAND_LIST2.setString(it, true);
    }

    @Override
    public void apply(Context context) {
        switch (this.mode) {
            case 19:
                vb.u_2 demoTimer = LicenseManager.getDemoTimer();
                formatting.PeriodFormatter dateAdapter = LicenseManager.dateFormat;
                // Falls back to the timer's toString when no formatter is set, so a null
                // dateFormat still yields text.
                String render = dateAdapter == null ? demoTimer.toString() : dateAdapter.print(demoTimer);
                String obj = context.getString(R.string.helpTxt_editionDemo);
                // String.replace swaps every occurrence of the literal $1 in the help text.
                CashboxUtils.showHelpText(context, obj.replace("$1", render));
                return;
            default:
                // Every mode other than 19 opens the peripheral settings.
                ScaleDriverNativeSunmiS2.openPeripheralSettings(context);
                return;
        }
    }

    @Override
    public Object construct() {
        // gson's default collection and map implementations; which short name stood for which is
        // not recorded, so they follow the order in which gson declares them.
        switch (this.mode) {
            case 2:
                return new java.util.TreeMap();
            case 3:
                return new java.util.TreeSet();
            // Each call returns a new empty instance, so separate deserializations never share a
            // container.
            default:
                return new java.util.concurrent.ConcurrentHashMap();
        }
    }

    @Override
    public v0.f1_2 d(View view, v0.f1_2 insets) {
        // Modes 1 and 17 set the top padding to zero and take the a, c and d values from
        // insets.a.f(519); mode 16 and default apply all four values. Every branch returns the
        // received insets object unchanged.
        switch (this.mode) {
            case 1:
                ScreenCompanion timeRecordCompanion = TimeRecordOverviewActivity.COMPANION;
                o0.c_2 systemInsets = insets.a.f(519);
                view.setPadding(systemInsets.a, 0, systemInsets.c, systemInsets.d);
                return insets;
            case 16:
                ScreenCompanion lockscreenCompanion = LockscreenActivity.COMPANION;
                o0.c_2 systemInsets2 = insets.a.f(519);
                view.setPadding(systemInsets2.a, systemInsets2.b, systemInsets2.c, systemInsets2.d);
                return insets;
            case 17:
                int mainMode = MainActivity.MODE;
                o0.c_2 systemInsets3 = insets.a.f(519);
                view.setPadding(systemInsets3.a, 0, systemInsets3.c, systemInsets3.d);
                return insets;
            default:
                int settingsMode = SettingsActivity.MODE;
                o0.c_2 systemInsets4 = insets.a.f(519);
                view.setPadding(systemInsets4.a, systemInsets4.b, systemInsets4.c, systemInsets4.d);
                return insets;
        }
    }

    @Override
    public void onValueChanged(View view, double value) {
        // The view's tag must hold a MoneyCountRow, or the cast throws ClassCastException.
        MoneyCountRow row = (MoneyCountRow) view.getTag();
        row.item.total = value;
        PriceLine priceLine = row.item;
        // Derives the count from the entered total: a total of 7.5 with a quantity of 2.5 gives
        // 3.0, which goes through Utility.roundTo with 0 places and is cast to int.
        priceLine.count = (int) Utility.roundTo(priceLine.total / priceLine.quantity, 0);
        ChangeCallback holder = (ChangeCallback) row.item.item.first;
        // With no holder the activity total is not refreshed, but the row is still rebound below.
        if (holder != null) {
            ((MoneyCountActivity) holder.target).updateTotal();
        }
        MoneyCountAdapter.bindRow(row);
    }

    @Override
    public boolean matches(ReportRow a, ReportRow b) {
        switch (this.mode) {
            case 23:
                // Null on either side never matches; mode 23 compares category ids, and every
                // other mode compares groupKey, which must be non-null on a.
                return a != null && b != null && a.category.id == b.category.id;
            default:
                return a != null && b != null && a.groupKey.equals(b.groupKey);
        }
    }

    @Override
    public ReportGroup createGroup(ReportRow row, vb.k_2 from, vb.k_2 to) {
        // Only the fourth slot is filled, with the row's groupKey; from and to pass through
        // unchanged.
        return new ReportGroup(null, null, null, row.groupKey, from, to);
    }

    @Override
    public void onResponse(int responseCode, String responseMessage, String responseContent) {
        if (responseCode == 200) {
            // The client time is captured before the server text is parsed.
            time.DateTime clientTimeUTC = new time.DateTime(time.Clock.i);
            time.DateTime serverTimeUTC = Utility.parseDateTimeDbUtc(responseContent, false);
            // An unparsable response throws here, before any offset is stored or the next sync is
            // posted.
            if (serverTimeUTC == null) {
                throw new IllegalArgumentException("ReadableInstant objects must not be null");
            }
            // Integer division truncates toward zero: a difference of 1999 in the e values yields
            // 1, and one of -1999 yields -1.
            int diffSecs = (int) ((serverTimeUTC.e - clientTimeUTC.e) / 1000L);
            // the applied correction is limited to +/- 900 seconds
            if (diffSecs > 900) {
                // For example, a diff of 1200 stores 900 and one of -2000 stores -900; the log
                // still shows the unclamped diff.
                SystemClock2.offsetSeconds.set(900);
            } else if (diffSecs < -900) {
                SystemClock2.offsetSeconds.set(-900);
            } else {
                SystemClock2.offsetSeconds.set(diffSecs);
            }
            AppLogger.warn("SystemClock.networkRequestListener: got server result. serverTimeUTC: " + Utility.formatDateTimeMillisUtc(serverTimeUTC)
                    + ", clientTimeUTC: " + Utility.formatDateTimeMillisUtc(clientTimeUTC) + ", diff = " + diffSecs + " secs, corrected by " + SystemClock2.offsetSeconds
                    + " secs (max 900 secs), corrected clientTimeUTC: " + Utility.formatDateTimeMillisUtc(SystemClock2.getCurrentUtcTime()) + " (local: "
                    + SystemClock2.getCurrentTime().j(Utility.dotDateTimeSeconds) + ")");
            // Success reschedules after the full configured interval, converted from seconds to
            // milliseconds.
            SystemClock2.handler.postDelayed(SystemClock2.syncRunnable, SettingKey.SERVICE_SYSTEM_CLOCK_SYNCINTERVAL_SECS.getInt() * 1000L);
            return;
        }
        AppLogger.wtf("SystemClock.networkRequestListener: could not get server time. Do not adjust client clock. Network error " + responseCode + " " + responseMessage);
        // Any code other than 200 leaves the stored offset as it was and retries sooner: one
        // sixtieth of the interval, but never below 60000 ms. For example, 3600 s gives 60000 ms
        // and 7200 s gives 120000 ms.
        SystemClock2.handler.postDelayed(SystemClock2.syncRunnable, Math.max(60000L, SettingKey.SERVICE_SYSTEM_CLOCK_SYNCINTERVAL_SECS.getInt() * 1000L / 60L));
    }
}
