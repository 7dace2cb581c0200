/*
 * A third mode-switched callback bundle, adding sync, link and id callbacks. check, construct, d
 * and createGroup switch on mode; the rest do not. onValueChanged works the other way round from
 * ClockDispatcher's: here the entered value is a count, and the total follows from it.
 * Permission-gated navigation opens the settings class returned by CashboxUtils, and onRemoved
 * writes a protocol entry.
 */
package app.dispatch3;

import app.group.PermissionAction;
import app.group.PermissionKey;
import app.group.User;

import callbacks.ChangeCallback;
import logging.ExceptionLogger;
import app.files2.FileSettings;
import app.helper.CashboxUtils;
import app.helper.DbUtility;
import app.layout.settings.SelectionListener;
import app.log.AppContextHolder;
import app.log.ContextAction;
import app.log.IdCallback;
import app.moneycount.MoneyCountActivity;
import app.moneycount.MoneyCountAdapter;
import app.moneycount.MoneyCountRow;
import app.pricing.PriceLine;
import app.cashbox.data.ProtocolEntry;
import screens.ScreenCompanion;
import app.settings3.AndroidVersion;
import app.settings3.EntityType;
import app.settings3.LicenseManager;
import app.settings3.SettingKey;
import app.sync.SyncListener;
import app.report.timerecords.GroupFactory;
import app.report.timerecords.ReportGroup;
import app.report.timerecords.ReportRow;
import app.ui.helpers.AppUtils;
import app.model.tse.LinkCallback;
import app.model.tse.UIUtility;
import app.model.tse.ValueChangeListener;

import android.content.Context;
import android.content.Intent;
import android.graphics.Insets;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.view.View;
import android.view.WindowInsets;

import com.google.gson.internal.ObjectConstructor;
import com.brideto.cashbox.model.devices.barcodescanner.BarcodeScannerDriverCamera;
import com.brideto.cashbox.view.main.MainActivity;
import com.brideto.cashbox.view.settings.SettingsActivity;
import com.brideto.cashbox.view.timeRecording.TimeRecordOverviewActivity;
import com.pepperm.cashbox.demo.R;

public final class SettingsDispatcher implements v0.m_2, ObjectConstructor, FileSettings, ContextAction, SelectionListener, ValueChangeListener, IdCallback, LinkCallback, GroupFactory, SyncListener {
    public final int mode;

    @Override
    public void onValueChanged(View component, double value) {
        // The tag must be a MoneyCountRow. The value is truncated to an int count, then total =
        // quantity × count: a value of 3.7 with a quantity of 2 gives a count of 3 and a total of
        // 6.
        MoneyCountRow row = (MoneyCountRow) component.getTag();
        PriceLine priceLine = row.item;
        priceLine.count = (int) value;
        priceLine.total = priceLine.quantity * priceLine.count;
        ChangeCallback holder = (ChangeCallback) priceLine.item.first;
        // Without a holder the activity total is skipped, but the row is still rebound.
        if (holder != null) {
            ((MoneyCountActivity) holder.target).updateTotal();
        }
        MoneyCountAdapter.bindRow(row);
    }

    public SettingsDispatcher(int mode) {
        this.mode = mode;
    }

    public static int rightInset(Insets insets) {
        return insets.right;
    }

    public static WindowInsets consumedInsets() {
        return WindowInsets.CONSUMED;
    }

    @Override
    public boolean check() {
        // Cases 11 and default share the camera-scanner check; case 12 still matches after
        // default, because switch labels select by value, not by position.
        switch (this.mode) {
            case 6:
                int licensedCount = LicenseManager.getLicensedCount();
                return (licensedCount == 3 || licensedCount == 2) && LicenseManager.getLicenseVersion().isAtLeast(AndroidVersion.VERSION_3_4);
            case 7:
                return LicenseManager.hasLicensedFeature(3);
            case 8:
                // Mode 8 passes outright for a count of 3; a count of 2 also needs version 3.5 or
                // later, and any other count fails.
                if (LicenseManager.getLicensedCount() != 3) {
                    return LicenseManager.getLicensedCount() == 2 && LicenseManager.getLicenseVersion().isAtLeast(AndroidVersion.VERSION_3_5);
                }
                return true;
            case 9:
                int licensedCount2 = LicenseManager.getLicensedCount();
                return licensedCount2 == 3 || licensedCount2 == 2;
            case 10:
                return LicenseManager.getLicensedCount() == 2 && LicenseManager.getLicenseVersion().isAtLeast(AndroidVersion.VERSION_4_3);
            case 11:
            default:
                return BarcodeScannerDriverCamera.isAvailable();
            case 12:
                // Checks only that an NFC adapter exists, not that it is enabled, unlike the
                // Bluetooth check in DisplayDispatcher.
                return NfcAdapter.getDefaultAdapter(AppContextHolder.INSTANCE.getContext()) != null;
        }
    }

    @Override
    public void onSelectionChanged(String it, boolean is) {
        // Writes the COMMAND_LIST3 keys.
        SettingKey.COMMAND_LIST3_HIDE_INACTIVE.setBoolean(is);
        SettingKey.COMMAND_LIST3.setString(it, true);
    }

    @Override
    public void apply(Context context) {
        if (User.currentUser().hasPermission(PermissionKey.BASICSETTINGS, PermissionAction.ALLOWED)) {
            Class<?> cls = CashboxUtils.getSettingsActivityClass();
            // When the class is null, an allowed user's tap does nothing. Denied users get the
            // same toast as in DisplayDispatcher.
            if (cls != null) {
                context.startActivity(new Intent(context, cls));
            }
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
            // The mode numbers here are 3 and 4; default yields gson's own LinkedTreeMap.
            case 3:
                return new java.util.concurrent.ConcurrentSkipListMap();
            case 4:
                return new java.util.LinkedHashSet();
            default:
                return new com.google.gson.internal.LinkedTreeMap();
        }
    }

    @Override
    public v0.f1_2 d(View view, v0.f1_2 insets) {
        switch (this.mode) {
            case 2:
                ScreenCompanion companion = TimeRecordOverviewActivity.COMPANION;
                o0.c_2 systemInsets = insets.a.f(519);
                // Mode 2 sets only the height, to the raw b value, which may be 0; the padding
                // stays as it was.
                view.getLayoutParams().height = systemInsets.b;
                return insets;
            case 13:
                // Mode 13 pads with all four values from the 527 query.
                o0.c_2 systemInsets2 = insets.a.f(527);
                view.setPadding(systemInsets2.a, systemInsets2.b, systemInsets2.c, systemInsets2.d);
                return insets;
            default:
                int mainMode = MainActivity.MODE;
                o0.c_2 systemInsets3 = insets.a.f(519);
                int barHeight = systemInsets3.b;
                // Default replaces a zero or negative b with 2 dp, so a missing inset still gives
                // a 2 dp height.
                if (barHeight <= 0) {
                    barHeight = UIUtility.dpToPxWithContext(view.getContext(), 2);
                }
                view.getLayoutParams().height = barHeight;
                return insets;
        }
    }

    @Override
    public void onLinkClicked(String it) {
        // The argument is ignored; the intent opens the system overlay-permission screen for this
        // app's own package, using a package: URI.
        Intent intent = new Intent("android.settings.action.MANAGE_OVERLAY_PERMISSION", Uri.parse("package:" + DbUtility.requireContext().getPackageName()));
        DbUtility.requireContext().startActivity(intent);
    }

    @Override
    public ReportGroup createGroup(ReportRow row, vb.k_2 from, vb.k_2 to) {
        // Mode 23 fills the third slot with the entry's name; every other mode fills the second
        // slot with the row's label.
        switch (this.mode) {
            case 23:
                return new ReportGroup(null, null, row.entry.name, null, from, to);
            default:
                return new ReportGroup(null, row.label, null, null, from, to);
        }
    }

    @Override
    public void onRemoved(String id) {
        StringBuilder builder = aavax.xml.stream.a_2.o(id, ": ");
        // Logs the removed id with the dismissed-by-user text as a protocol entry with -1, an
        // empty string and EntityType.NONE.
        ProtocolEntry.log(-1L, "", ExceptionLogger.appendResource(DbUtility.appContext, R.string.lbl_notificationDismissedByUser, builder), EntityType.NONE);
    }

    @Override
    public void onSyncEvent(int syncStatus) {
        int settingsMode = SettingsActivity.MODE;
    }
}
