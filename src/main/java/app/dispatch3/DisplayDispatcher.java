/*
 * Another mode-switched bundle of callbacks over a similar set of interfaces, with different
 * branches. check, construct and d switch on mode. The command-list, license-screen, row-matching,
 * group, toggle and path callbacks ignore it. Several of these callbacks write their result
 * straight into SettingKey values.
 */
package app.dispatch3;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Insets;
import android.view.View;

import com.google.gson.internal.ObjectConstructor;
import com.brideto.cashbox.view.basicsettings.LicenseActivity;
import com.brideto.cashbox.view.main.MainActivity;
import com.brideto.cashbox.view.statistics.StatisticsActivity;
import com.brideto.cashbox.view.timeRecording.TimeRecordOverviewActivity;
import com.pepperm.cashbox.demo.R;

import app.log.ContextAction;
import app.files2.FileSettings;
import app.model.tse.BooleanCallback;
import app.model.tse.UIUtility;
import app.imagepicker.PathCallback;
import app.layout.settings.SelectionListener;
import app.settings3.AndroidVersion;
import app.settings3.LicenseManager;
import app.settings3.SettingKey;
import screens.ScreenCompanion;
import app.report.timerecords.GroupFactory;
import app.report.timerecords.ReportGroup;
import app.report.timerecords.ReportRow;
import app.report.timerecords.RowPredicate;
import app.group.PermissionAction;
import app.group.PermissionKey;
import app.group.User;
import app.ui.helpers.AppUtils;

public final class DisplayDispatcher implements v0.m_2, ObjectConstructor, FileSettings, PathCallback, SelectionListener, ContextAction, BooleanCallback, RowPredicate, GroupFactory {
    public final int mode;

    public DisplayDispatcher(int mode) {
        this.mode = mode;
    }

    public static int topInset(Insets insets) {
        return insets.top;
    }

    public static void setColorMode(Configuration configuration, int colorMode) {
        configuration.colorMode = colorMode;
    }

    @Override
    public boolean check() {
        // Modes 5 and 9 both need a count of exactly 2 but differ in minimum version, 4.4 against
        // 3.4.
        switch (this.mode) {
            case 5:
                return LicenseManager.getLicensedCount() == 2 && LicenseManager.getLicenseVersion().isAtLeast(AndroidVersion.VERSION_4_4);
            case 6:
                return LicenseManager.hasLicensedFeature(4);
            case 7:
                return LicenseManager.hasLicensedFeature(7);
            case 8:
                int licensedCount = LicenseManager.getLicensedCount();
                return (licensedCount == 2 || licensedCount == 3) && LicenseManager.getLicenseVersion().isAtLeast(AndroidVersion.VERSION_3_4);
            case 9:
                return LicenseManager.getLicensedCount() == 2 && LicenseManager.getLicenseVersion().isAtLeast(AndroidVersion.VERSION_3_4);
            default:
                // The default mode reports whether Bluetooth is on; a device without an adapter
                // gets false instead of a null dereference.
                BluetoothAdapter defaultAdapter = BluetoothAdapter.getDefaultAdapter();
                if (defaultAdapter == null) {
                    return false;
                }
                return defaultAdapter.isEnabled();
        }
    }

    @Override
    public void onSelectionChanged(String it, boolean is) {
        // Uses the same write order as the other dispatchers, here for the COMMAND_LIST1 keys.
        SettingKey.COMMAND_LIST1_HIDE_INACTIVE.setBoolean(is);
        SettingKey.COMMAND_LIST1.setString(it, true);
    }

    @Override
    public void apply(Context context) {
        // Only users allowed BASICSETTINGS reach the license screen; others get a short toast with
        // the basic-settings label in place of $1.
        if (User.currentUser().hasPermission(PermissionKey.BASICSETTINGS, PermissionAction.ALLOWED)) {
            context.startActivity(new Intent(context, LicenseActivity.class));
            return;
        }
        String obj = context.getString(R.string.lbl_noPermissionFor);
        String it = context.getString(R.string.lbl_basicSettings);
        AppUtils.showToastShort(context, obj.replace("$1", it));
    }

    @Override
    public Object construct() {
        // gson's default collection and map implementations; which short name stood for which is
        // not recorded, so they follow the order in which gson declares them.
        switch (this.mode) {
            // The mode numbers here are 2 and 3, and each call returns a new empty container.
            case 2:
                return new java.util.ArrayDeque();
            case 3:
                return new java.util.ArrayList();
            default:
                return new java.util.LinkedHashMap();
        }
    }

    @Override
    public v0.f1_2 d(View view, v0.f1_2 insets) {
        switch (this.mode) {
            case 1:
                ScreenCompanion companion = TimeRecordOverviewActivity.COMPANION;
                o0.c_2 systemInsets = insets.a.f(519);
                // Mode 1 changes only the top padding and keeps the view's other padding. The
                // height becomes the command button height plus that same b value, for example 48
                // + 24 = 72.
                view.setPadding(view.getPaddingLeft(), systemInsets.b, view.getPaddingRight(), view.getPaddingBottom());
                // getLayoutParams must be non-null, so the view needs layout params before insets
                // arrive.
                view.getLayoutParams().height = SettingKey.COMMAND_BTN_HEIGHT.getInt() + systemInsets.b;
                return insets;
            case 12:
                // Mode 12 queries with 527 instead of 519 and applies all four values.
                o0.c_2 systemInsets2 = insets.a.f(527);
                view.setPadding(systemInsets2.a, systemInsets2.b, systemInsets2.c, systemInsets2.d);
                return insets;
            case 16:
                int mainMode = MainActivity.MODE;
                o0.c_2 systemInsets3 = insets.a.f(519);
                int barHeight = systemInsets3.b;
                // A zero or negative b is replaced by 2 dp for the padding, while the height below
                // adds the raw b. With b = 0 and a button height of 48, the padding is 2 dp and
                // the height is 48.
                if (barHeight <= 0) {
                    barHeight = UIUtility.dpToPxWithContext(view.getContext(), 2);
                }
                view.setPadding(view.getPaddingLeft(), barHeight, view.getPaddingRight(), view.getPaddingBottom());
                view.getLayoutParams().height = SettingKey.COMMAND_BTN_HEIGHT.getInt() + systemInsets3.b;
                return insets;
            case 17:
                int mainMode2 = MainActivity.MODE;
                o0.c_2 systemInsets4 = insets.a.f(519);
                // Mode 17 matches ClockDispatcher's mode 17, with the top padding at zero.
                view.setPadding(systemInsets4.a, 0, systemInsets4.c, systemInsets4.d);
                return insets;
            default:
                int statisticsMode = StatisticsActivity.MODE;
                o0.c_2 systemInsets5 = insets.a.f(519);
                view.setPadding(systemInsets5.a, systemInsets5.b, systemInsets5.c, systemInsets5.d);
                return insets;
        }
    }

    @Override
    public boolean matches(ReportRow a, ReportRow b) {
        // Rows match by entry id; null on either side never matches.
        return a != null && b != null && a.entry.id == b.entry.id;
    }

    @Override
    public ReportGroup createGroup(ReportRow row, vb.k_2 from, vb.k_2 to) {
        // Only the first slot is filled, with row.getKey().
        return new ReportGroup(row.getKey(), null, null, null, from, to);
    }

    @Override
    public void onToggled(boolean on) {
        // Stores an opaque white ARGB string when on and an opaque black one when off.
        if (on) {
            SettingKey.CUSTOMER_DISPLAY_FONT_COLOR.setString("#ffffffff", true);
        } else {
            SettingKey.CUSTOMER_DISPLAY_FONT_COLOR.setString("#ff000000", true);
        }
    }

    @Override
    public void onPathSelected(String path) {
        // A null path is ignored, and a path equal to the stored one is not written again.
        if (path != null) {
            SettingKey settingKey = SettingKey.BACKGROUND;
            if (!settingKey.getString().equals(path)) {
                settingKey.setString(path, true);
            }
        }
    }
}
