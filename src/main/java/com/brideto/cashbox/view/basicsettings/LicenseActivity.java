/*
 * Shows the license popup of the cash register app and lets the user buy, activate or deactivate a
 * license and start or end per-feature demo periods. onCreate binds the views and attaches indexed
 * switch and button listeners. refreshLicenseViews rebuilds every text, visibility and switch
 * state from the static state in LicenseManager; it runs on each onResume and at the end of
 * setFeatureDemoPeriod. setFeatureDemoPeriod changes that shared state (the demo feature list, the
 * one-hour demo timer, the status listeners and a notification), so other screens see the change
 * through those listeners. Closing with an empty key field clears the stored license data before
 * the activity finishes.
 */
package com.brideto.cashbox.view.basicsettings;

import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.emoji2.text.m_2;
import androidx.fragment.app.p_2;

import aavax.xml.stream.a_2;

import app.notification.ThemedActivity;
import adapter.DeviceListAdapter;
import app.pelsavio.BackPressCallback;
import app.async.SystemClock2;
import app.db.CommonUtils;
import time.DateTime;
import app.helper.DbUtility;
import app.dispatch3.ClockDispatcher;
import formatting.PeriodFormatter;
import app.ui.helpers.AppUtils;
import app.settings3.BrandConfig;
import app.settings3.EntityType;
import app.settings3.FlagListener;
import app.settings3.IntPair;
import app.settings3.LicenseManager;
import app.settings3.SettingKey;
import app.settings4.LicenseActivationListener;
import app.settings4.LicenseButtonListener;
import app.settings4.LicenseSwitchListener;
import app.log.Notification2;
import app.log.NotificationCenter;
import app.log.NotificationManager2;
import app.cashbox.data.ProtocolEntry;
import app.model.tse.AlertDialog;
import app.model.tse.UIUtility;
import app.files2.Utility;
import app.dialogs.ActivityTextWatcher;

import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.commonslib.view.EditTextWithLabel;
import com.brideto.commonslib.view.ListViewWithoutScrolling;
import com.brideto.commonslib.view.SwitchWithLabel;
import com.pepperm.cashbox.demo.R;

import org.json.JSONObject;

import java.util.ArrayList;

/**
 * View fields are filled once in onCreate and read by refreshLicenseViews and updateActionButtons,
 * which must therefore only run after onCreate.
 */
@SuppressWarnings("Convert2Diamond")
public class LicenseActivity extends ThemedActivity {

    public static final int defaultFlag = 0;

    public ButtonWithScaledImage buyButton;
    public ButtonWithScaledImage activateButton;
    public ButtonWithScaledImage deactivateButton;
    public TextView appTitleTextView;
    public TextView appVersionTextView;
    public TextView deviceIdText;
    public TextView deviceSerialNrText;
    public TextView deviceListTitleView;
    public ListViewWithoutScrolling deviceListView;
    public TextView licenseStatusText;
    public TextView licenseInfoText;
    public TextView licenseTypeText;
    public TextView partnerInfoText;
    public EditTextWithLabel licenseKeyInput;
    public SwitchWithLabel ecrSwitch;
    public SwitchWithLabel proSwitch;
    public SwitchWithLabel clubSwitch;
    public SwitchWithLabel cloudSignatureSwitch;
    public SwitchWithLabel scaleSwitch;
    public SwitchWithLabel userMgmtSwitch;
    public SwitchWithLabel networkSwitch;
    public SwitchWithLabel balanceSwitch;
    public SwitchWithLabel paymentSwitch;
    public View demoImageView;
    public TextView demoInfoText;
    public LinearLayout licenseTextsContainer;
    public LinearLayout deviceListContainer;
    public View purchaseUpgradeInfoView;
    public TextView validTillTextView;
    public TextView validToVersionText;
    public AlertDialog dialog;
    /**
     * Kept as one final instance because onPause removes this exact object; a watcher created anew
     * on each resume would not match in removeTextChangedListener.
     */
    public final ActivityTextWatcher licenseKeyWatcher = new ActivityTextWatcher(17, this);
    public final LicenseActivationListener deviceListRefresher = new LicenseActivationListener(this, 0);
    public final LicenseActivationListener licenseRefresher = new LicenseActivationListener(this, 1);
    /**
     * Posted from onCreate through demoInfoText with a one-second delay, so it runs on the UI
     * thread after the first layout pass.
     */
    public final p_2 delayedRefresh = new p_2(22, this);

    /**
     * Static entry point that lets outside code trigger the same close path as the close button.
     */
    public static void closeFromView(LicenseActivity license, View view) {
        license.onCloseBtnClick(view);
    }

    /**
     * Passing null is harmless because onCloseBtnClick never reads its view argument.
     */
    public static void closeWithoutView(LicenseActivity license) {
        license.onCloseBtnClick(null);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the flag is already in place when ThemedActivity's onCreate
        // runs.
        useLocalTheme = true;
        super.onCreate(savedInstanceState);
        // Must come before the findViewById calls below, which would otherwise find no views and
        // return null.
        this.setContentView(R.layout.activity_basicsettings_license_popup);

        licenseKeyInput = findViewById(R.id.licenseKeyInput);
        licenseStatusText = findViewById(R.id.licenseStatusText);
        licenseInfoText = findViewById(R.id.licenseInfoText);
        partnerInfoText = findViewById(R.id.partnerInfoText);
        licenseTypeText = findViewById(R.id.licenseTypeText);
        // The view id says from-to: refreshLicenseViews writes both the start and the end of
        // validity into this one view.
        validTillTextView = findViewById(R.id.validFromToText);
        validToVersionText = findViewById(R.id.validToVersionText);
        deviceListTitleView = findViewById(R.id.deviceListTitleView);
        deviceListView = findViewById(R.id.deviceListView);
        // Kept local because the icon is set once below and never changed afterwards.
        ImageView appIconView = findViewById(R.id.appIconImageView);
        appTitleTextView = findViewById(R.id.appTitleTextView);
        appVersionTextView = findViewById(R.id.appVersionTextView);
        deviceIdText = findViewById(R.id.deviceIDText);
        deviceSerialNrText = findViewById(R.id.deviceSerialNrText);
        clubSwitch = findViewById(R.id.featureSwitch_Club);
        ecrSwitch = findViewById(R.id.featureSwitch_Ecr);
        proSwitch = findViewById(R.id.featureSwitch_Pro);
        scaleSwitch = findViewById(R.id.featureSwitch_Scale);
        userMgmtSwitch = findViewById(R.id.featureSwitch_UserMgmt);
        networkSwitch = findViewById(R.id.featureSwitch_Network);
        balanceSwitch = findViewById(R.id.featureSwitch_Balance);
        paymentSwitch = findViewById(R.id.featureSwitch_Payment);
        cloudSignatureSwitch = findViewById(R.id.featureSwitch_Cloudsignature);

        activateButton = findViewById(R.id.licenseActivateBtn);
        deactivateButton = findViewById(R.id.licenseDeactivateBtn);
        buyButton = findViewById(R.id.buyBtn);
        purchaseUpgradeInfoView = findViewById(R.id.purchaseUpgradeInfoText);
        demoImageView = findViewById(R.id.demoImageView);
        demoInfoText = findViewById(R.id.demoInfoText);
        licenseTextsContainer = findViewById(R.id.licenseTextsContainer);
        deviceListContainer = findViewById(R.id.deviceListContainer);
        ButtonWithScaledImage closeBtn = findViewById(R.id.closeBtn);

        appIconView.setImageResource(BrandConfig.APP_ICON_LARGE);
        // The buy button is shown only when a non-null, non-empty order URL is configured.
        if (BrandConfig.ORDER_URL != null && BrandConfig.ORDER_URL.length() > 0) {
            buyButton.setVisibility(View.VISIBLE);
        } else {
            buyButton.setVisibility(View.GONE);
        }

        // Pre-fills the stored key, so an empty stored key leaves the field empty, which puts
        // updateActionButtons in its buy-only state and lets onCloseBtnClick clear the license
        // data.
        licenseKeyInput.setText(LicenseManager.getLicenseKey());

        demoInfoText.postDelayed(delayedRefresh, 1000L);

        // Each switch gets its own index: ecr 1, pro 2, scale 3, user management 4, network 5,
        // balance 6, payment 7, cloud signature 0. clubSwitch gets no listener here.
        ecrSwitch.setOnCheckedChangeListener(new LicenseSwitchListener(this, 1));
        proSwitch.setOnCheckedChangeListener(new LicenseSwitchListener(this, 2));
        scaleSwitch.setOnCheckedChangeListener(new LicenseSwitchListener(this, 3));
        userMgmtSwitch.setOnCheckedChangeListener(new LicenseSwitchListener(this, 4));
        networkSwitch.setOnCheckedChangeListener(new LicenseSwitchListener(this, 5));
        balanceSwitch.setOnCheckedChangeListener(new LicenseSwitchListener(this, 6));
        paymentSwitch.setOnCheckedChangeListener(new LicenseSwitchListener(this, 7));
        cloudSignatureSwitch.setOnCheckedChangeListener(new LicenseSwitchListener(this, 0));

        // Button indices: buy 0, activate 1, deactivate 2, close 3; one listener class tells the
        // actions apart by this number.
        buyButton.setOnClickListener(new LicenseButtonListener(this, 0));
        activateButton.setOnClickListener(new LicenseButtonListener(this, 1));
        deactivateButton.setOnClickListener(new LicenseButtonListener(this, 2));
        closeBtn.setOnClickListener(new LicenseButtonListener(this, 3));
        // Back presses go to this callback on the activity's dispatcher instead of being handled
        // only by the default behaviour.
        BackPressCallback backPressCallback = new BackPressCallback(23, this);
        getOnBackPressedDispatcher().addCallback(backPressCallback);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Runs on every return to the foreground, so a license activated or a demo changed
        // elsewhere shows up without recreating the activity.
        refreshLicenseViews();
        licenseKeyInput.textWatcher = licenseKeyWatcher;
    }

    @Override
    public final void onPause() {
        // Removed before super.onPause so key edits made while paused cannot reach the watcher.
        licenseKeyInput.removeTextChangedListener(licenseKeyWatcher);
        super.onPause();
    }

    /**
     * Starts (demoRequested true) or ends (false) the demo of one feature number by editing the
     * shared LicenseManager.licensedFeatures list of (feature, days) pairs. Both paths write a
     * protocol entry, tell every status listener with onChanged(false) and finish by redrawing
     * this screen. The start path also restarts the one-hour timer and adds the demo notification
     * once.
     */
    public final void setFeatureDemoPeriod(int feature, int days, boolean demoRequested) {
        // The same NONE entity type tags both the started and the ended protocol entries.
        EntityType entityType = EntityType.NONE;
        if (demoRequested) {
            boolean overrideExisting = false;
            // Read once so that the same runnable object is both removed and re-posted;
            // removeCallbacks only matches that identical instance.
            m_2 demoRunnable = LicenseManager.demoRunnable;
            ArrayList<IntPair> features = LicenseManager.licensedFeatures;
            // Only the first pair with this feature is updated; break stops the scan, so any later
            // duplicate keeps its old day count.
            for (IntPair pair : features) {
                if (pair.first == feature) {
                    pair.second = days;
                    overrideExisting = true;
                    break;
                }
            }
            // Example: with the list [(2,30)], a call for feature 2 with 14 days gives [(2,14)],
            // while a call for feature 3 appends to give [(2,30),(3,14)].
            if(!overrideExisting) {
                IntPair period = new IntPair();
                period.first = feature;
                period.second = days;
                features.add(period);
            }

            // The template holds a "$1" placeholder that is replaced further down with the
            // localized label of the feature.
            String txtPeriodStarted = DbUtility.resolveResourceString(DbUtility.context, R.string.txt_demoPeriodStarted);
            int txtResId;
            // Feature numbers 1 to 7 each map to a label resource. Any other number throws here,
            // after the list above has already been changed and before anything is logged.
            switch (feature) {
                case 1:
                    txtResId = R.string.lbl_feature_Cashbox;
                    break;
                case 2:
                    txtResId = R.string.lbl_feature_Scale;
                    break;
                case 3:
                    txtResId = R.string.lbl_feature_UserMgmt;
                    break;
                case 4:
                    txtResId = R.string.lbl_feature_Network;
                    break;
                case 5:
                    txtResId = R.string.lbl_feature_Balance;
                    break;
                case 6:
                    txtResId = R.string.lbl_feature_Payment;
                    break;
                case 7:
                    txtResId = R.string.lbl_feature_Cloudsignature;
                    break;
                default:
                    throw new NullPointerException();
            }
            txtPeriodStarted = txtPeriodStarted.replace(
                "$1", DbUtility.resolveResourceString(DbUtility.context, txtResId)
            );
            // Logged with -1 and an empty string as the first two arguments, the same as the ended
            // entry in the other branch.
            ProtocolEntry.log(-1L, "", txtPeriodStarted, entityType);

            // Created on first use with the calling thread's Looper, so the demo runnable later
            // runs on that thread; this requires a caller on a Looper thread such as the UI
            // thread.
            if (LicenseManager.demoHandler == null) {
                LicenseManager.demoHandler = new Handler();
            }
            // Cancelling the pending run first makes a repeated start restart the full hour
            // instead of keeping the earlier deadline alongside the new one.
            if (LicenseManager.demoTimerActive) {
                LicenseManager.demoHandler.removeCallbacks(demoRunnable);
            }

            // the demo period timer fires after one hour
            LicenseManager.demoTimerActive = true;
            LicenseManager.demoHandler.postDelayed(demoRunnable, 60L * 60L * 1000L);
            // Stores the current SystemClock2 time in the shared field at the moment the timer is
            // restarted.
            LicenseManager.demoEndTime = SystemClock2.getCurrentTime();

            final ArrayList<FlagListener> listeners = LicenseManager.statusListeners;
            if (listeners != null) {
                // Iterates over a copy so listeners may add or remove themselves inside onChanged
                // without a ConcurrentModificationException on the shared list.
                for (FlagListener fl : new ArrayList<>(listeners)) {
                    fl.onChanged(false);
                }
            }

            // Created only while none exists, so starting a second feature's demo does not stack
            // notifications; the stored reference is what the end path dismisses.
            if (LicenseManager.userMessageNotice == null) {
                LicenseManager.userMessageNotice = NotificationCenter.instance.addNotificationWithAction(
                    10,
                    true,
                    R.drawable.key,
                    DbUtility.resolveResourceString(DbUtility.context, R.string.lbl_demo),
                    "",
                    new ClockDispatcher(19),
                    R.string.lbl_info
                );
            }
        } else {
            // Removal followed by an immediate break is required: continuing the for-each after
            // remove would throw a ConcurrentModificationException. If the feature is absent,
            // nothing is removed but the end is still logged and the listeners are still notified.
            ArrayList<IntPair> features = LicenseManager.licensedFeatures;
            for (IntPair pair : features) {
                if (pair.first == feature) {
                    features.remove(pair);
                    break;
                }
            }
            String txtPeriodStarted = DbUtility.resolveResourceString(DbUtility.context, R.string.txt_demoPeriodEnded);
            ProtocolEntry.log(-1L, "", txtPeriodStarted, entityType);
            // The shared timer and notification are only torn down after the last demo ends.
            // Example: [(2,14),(3,14)], ending 2 leaves one entry and the timer keeps running;
            // ending 3 empties the list and cancels it.
            if (features.size() == 0) {
                Handler demoHandler = LicenseManager.demoHandler;
                if (demoHandler != null && LicenseManager.demoTimerActive) {
                    demoHandler.removeCallbacks(LicenseManager.demoRunnable);
                }
                // Cleared even when no handler existed, so the next start does not try to remove a
                // run that was never posted.
                LicenseManager.demoTimerActive = false;
                NotificationManager2 nc = NotificationCenter.instance;
                nc.dismiss(LicenseManager.userMessageNotice);
                LicenseManager.userMessageNotice = null;
            }
            final ArrayList<FlagListener> listeners = LicenseManager.statusListeners;
            if (listeners != null) {
                for (FlagListener fl : new ArrayList<>(listeners)) {
                    fl.onChanged(false);
                }
            }
        }
        // Redraws after the shared state change so the switches show the new demo state at once.
        refreshLicenseViews();
    }

    /**
     * Returns the field text trimmed, with null read as "": "  AB12 \n" gives "AB12", and a field
     * of only spaces counts as empty.
     */
    public final String getLicenseKey() {
        CharSequence licenseKey = licenseKeyInput.getText();
        if (licenseKey == null) {
            licenseKey = "";
        }
        return licenseKey.toString().trim();
    }

    /**
     * Three states: empty key shows only buy; a key with an active license shows only deactivate;
     * a key without one shows only activate.
     */
    public final void updateActionButtons() {
        if (getLicenseKey().isEmpty()) {
            buyButton.setVisibility(View.VISIBLE);
            activateButton.setVisibility(View.GONE);
            deactivateButton.setVisibility(View.GONE);
            return;
        }
        buyButton.setVisibility(View.GONE);
        if (LicenseManager.isLicensed()) {
            activateButton.setVisibility(View.GONE);
            deactivateButton.setVisibility(View.VISIBLE);
        } else {
            activateButton.setVisibility(View.VISIBLE);
            deactivateButton.setVisibility(View.GONE);
        }
    }

    /**
     * With an empty (or whitespace-only) key field, both stored license settings are overwritten
     * with "" and the license is reloaded before finishing, so leaving the field blank and closing
     * drops the stored license.
     */
    private void onCloseBtnClick(View v) {
        if (getLicenseKey().isEmpty()) {
            Notification2 inactiveNotice = LicenseManager.inactiveNotice;
            SettingKey.LICENSE_DATA.setValue("", true);
            SettingKey.LICENSE_DATA_CHK.setValue("", true);
            LicenseManager.reloadLicense();
        }
        finish();
    }

    /**
     * Rebuilds the whole screen from LicenseManager in fixed order: header and device data,
     * key-dependent detail block, validity line, edition switches, feature switches, demo notice,
     * and finally the action buttons.
     */
    public final void refreshLicenseViews() {
        appTitleTextView.setText(LicenseManager.getEditionName());

        StringBuilder versionSb = new StringBuilder();
        // Fills versionSb from the two label resources and the literal between them, which holds a
        // newline; the licensed version name is then appended, giving two lines in the view.
        CommonUtils.appendLicenseText(
                this,
                R.string.lbl_versionInstalled,
                versionSb,
                ": 4.4.20\n",
                R.string.lbl_versionLicensed
        );
        versionSb.append(": ").append(LicenseManager.getLicenseVersion().getVersionName());
        appVersionTextView.setText(versionSb.toString());

        deviceIdText.setText(getString(R.string.lbl_deviceID) + ": " + LicenseManager.getDeviceId());
        deviceSerialNrText.setText(getString(R.string.lbl_deviceSerialNr) + ": " + LicenseManager.getDeviceSerial());
        if (deviceSerialNrText.getText().length() == 0) {
            deviceSerialNrText.setHeight(0);
        }

        // A fresh adapter is built on every refresh; its device list also supplies the count shown
        // in the device list title.
        DeviceListAdapter adapter = new DeviceListAdapter(0);
        ArrayList devices = (ArrayList) adapter.devices;
        deviceListView.setAdapter(adapter);

        // Decided by the stored key, not the input field; updateActionButtons at the end goes by
        // the field, so the final buy button visibility follows what is typed.
        if (LicenseManager.getLicenseKey().length() > 0) {
            purchaseUpgradeInfoView.setVisibility(View.GONE);
            buyButton.setVisibility(View.GONE);

            licenseStatusText.setVisibility(View.VISIBLE);
            licenseInfoText.setVisibility(View.VISIBLE);
            partnerInfoText.setVisibility(View.VISIBLE);
            licenseTypeText.setVisibility(View.VISIBLE);
            validTillTextView.setVisibility(View.VISIBLE);
            validToVersionText.setVisibility(View.VISIBLE);
            deviceListTitleView.setVisibility(View.VISIBLE);
            deviceListContainer.setVisibility(View.VISIBLE);
            licenseTextsContainer.setVisibility(View.VISIBLE);

            licenseStatusText.setText(LicenseManager.licenseStatus.text);
            licenseTypeText.setText(LicenseManager.contractTypeLong);
            licenseInfoText.setText(LicenseManager.getCustomerAddress());
            // Read as "" when no license data is loaded; the partner row is hidden whenever the
            // address is empty.
            final String vendorAddress = LicenseManager.licenseData == null
                    ? "" : AppUtils.getStringOrDefault(LicenseManager.licenseData, "vendorAddress", "");
            if (vendorAddress != null && vendorAddress.length() > 0) {
                StringBuilder sb = new StringBuilder();
                sb.append(getString(R.string.lbl_supportContact))
                        .append("\n")
                        .append(LicenseManager.licenseData == null
                                ? "" : AppUtils.getStringOrDefault(LicenseManager.licenseData, "vendorAddress", ""));
                partnerInfoText.setText(sb.toString());
            } else {
                partnerInfoText.setVisibility(View.GONE);
            }
            // A missing or zero maxDeviceCount drops the first title part. Example: limit 3 with
            // no devices gives title1 with "3", a space, title2 with "0", then a space and the
            // "none" label; limit 0 gives only the title2 part.
            final int deviceCount = LicenseManager.licenseData == null
                    ? 0 : LicenseManager.licenseData.optInt("maxDeviceCount", 0);
            StringBuilder sb = new StringBuilder();
            sb.append((deviceCount > 0) ? (getString(R.string.txt_licenseInfoDeviceListTitle1).replace("$1", Integer.toString(LicenseManager.licenseData == null ? 0 : LicenseManager.licenseData.optInt("maxDeviceCount", 0))) + " ") : "")
                    .append(getString(R.string.txt_licenseInfoDeviceListTitle2).replace("$1", Integer.toString(devices.size())))
                    .append((devices.size() == 0) ? (" " + getString(R.string.lbl_none)) : "");
            deviceListTitleView.setText(sb.toString());
            // A licensed key is shown in green and locked against editing; otherwise it is red and
            // editable so a different key can be entered.
            if (LicenseManager.isLicensed()) {
                licenseStatusText.setTextColor(UIUtility.getColorSafe(this, R.color.ppm_green_normal));
                licenseKeyInput.setIsReadonly(true);
            } else {
                licenseStatusText.setTextColor(UIUtility.getColorSafe(this, R.color.ppm_red_normal));
                licenseKeyInput.setIsReadonly(false);
            }
        } else {
            // Without a stored key every detail row is hidden and the purchase info and buy button
            // take their place.
            deviceListContainer.setVisibility(View.GONE);
            licenseTextsContainer.setVisibility(View.GONE);

            purchaseUpgradeInfoView.setVisibility(View.VISIBLE);
            buyButton.setVisibility(View.VISIBLE);

            licenseStatusText.setVisibility(View.GONE);
            licenseInfoText.setVisibility(View.GONE);
            partnerInfoText.setVisibility(View.GONE);
            licenseTypeText.setVisibility(View.GONE);
            validTillTextView.setVisibility(View.GONE);
            validToVersionText.setVisibility(View.GONE);
            deviceListTitleView.setVisibility(View.GONE);
        }
        // An empty or missing start date leaves validFromDate null rather than parsing an empty
        // string.
        final String validFrom = AppUtils.getStringOrDefault(LicenseManager.licenseData, "validFromDateTime", "");
        DateTime validFromDate = null;
        if (validFrom != null && validFrom.length() > 0) {
            validFromDate = Utility.parseDateTime(validFrom, Utility.isoDate, true);
        }
        DateTime validTo = LicenseManager.getValidToDate();
        // With neither date known the row is hidden, even after the licensed branch above made it
        // visible.
        if (validFromDate == null && validTo == null) {
            validTillTextView.setVisibility(View.GONE);
        } else {
            // The text starts with the valid label; each known date adds its from or to label and
            // the date in Utility.validityDateFormat, for example valid, from, start date, to, end
            // date.
            validTillTextView.setVisibility(View.VISIBLE);
            String text = getString(R.string.lbl_valid);
            if (validFromDate != null) {
                StringBuilder sb = a_2.o(text, " ")
                        .append(getString(R.string.lbl_dateFrom))
                        .append(" ");
                text = a_2.k(validFromDate, Utility.validityDateFormat, sb);
            }
            if (validTo != null) {
                StringBuilder sb = a_2.o(text, " ")
                        .append(getString(R.string.lbl_dateTo))
                        .append(" ");
                text = a_2.k(validTo, Utility.validityDateFormat, sb);
            }
            validTillTextView.setText(text);
        }
        validToVersionText.setText(getString(R.string.lbl_versionLicensed) + ": " + LicenseManager.getLicenseVersion().getVersionName());

        // All three edition switches start hidden; each one below is shown only if its branch
        // matches.
        clubSwitch.setVisibility(View.GONE);
        ecrSwitch.setVisibility(View.GONE);
        proSwitch.setVisibility(View.GONE);

        // Editions use getLicensedQuantity for a demo (shown, clickable, labelled demo) and
        // getLicensedCount for a bought edition (shown, not clickable, labelled licensed); the
        // value 1 stands for club, 3 for ecr and 2 for pro.
        if (LicenseManager.getLicensedQuantity() == 1) {
            clubSwitch.setVisibility(View.VISIBLE);
            clubSwitch.setClickable(true);
            clubSwitch.setChecked(true, true);
            StringBuilder sb = new StringBuilder();
            CommonUtils.appendLicenseText(this,
                    BrandConfig.APP_NAME_RES,
                    sb,
                    " ",
                    R.string.lbl_editionClub
            );
            sb.append(" (").append(getString(R.string.lbl_demo)).append(")");
            clubSwitch.setLabel(sb.toString());
        } else if (LicenseManager.getLicensedCount() == 1) {
            clubSwitch.setVisibility(View.VISIBLE);
            clubSwitch.setClickable(false);
            clubSwitch.setChecked(true, true);
            StringBuilder sb = new StringBuilder();
            CommonUtils.appendLicenseText(this,
                    BrandConfig.APP_NAME_RES,
                    sb,
                    " ",
                    R.string.lbl_editionClub
            );
            sb.append(" (").append(getString(R.string.lbl_licensed)).append(")");
            clubSwitch.setLabel(sb.toString());
        }
        if (LicenseManager.getLicensedQuantity() == 3) {
            ecrSwitch.setVisibility(View.VISIBLE);
            ecrSwitch.setClickable(true);
            ecrSwitch.setChecked(true, true);
            StringBuilder sb = new StringBuilder();
            CommonUtils.appendLicenseText(this,
                    BrandConfig.APP_NAME_RES,
                    sb,
                    " ",
                    R.string.lbl_editionEcr
            );
            sb.append(" (").append(getString(R.string.lbl_demo)).append(")");
            ecrSwitch.setLabel(sb.toString());
        } else if (LicenseManager.getLicensedCount() == 3) {
            ecrSwitch.setVisibility(View.VISIBLE);
            ecrSwitch.setClickable(false);
            ecrSwitch.setChecked(true, true);
            StringBuilder sb = new StringBuilder();
            CommonUtils.appendLicenseText(this,
                    BrandConfig.APP_NAME_RES,
                    sb,
                    " ",
                    R.string.lbl_editionEcr
            );
            sb.append(" (").append(getString(R.string.lbl_licensed)).append(")");
            ecrSwitch.setLabel(sb.toString());
        } else if (!LicenseManager.hasLicensedFeature(1)) {
            ecrSwitch.setVisibility(View.GONE);
            ecrSwitch.setClickable(true);
            ecrSwitch.setChecked(false, true);
            StringBuilder sb = new StringBuilder();
            CommonUtils.appendLicenseText(this,
                    BrandConfig.APP_NAME_RES,
                    sb,
                    " ",
                    R.string.lbl_editionEcr
            );
            sb.append(" (").append(getString(R.string.lbl_notLicensed)).append(")");
            ecrSwitch.setLabel(sb.toString());
        }
        if (LicenseManager.getLicensedQuantity() == 2) {
            proSwitch.setVisibility(View.VISIBLE);
            proSwitch.setClickable(true);
            proSwitch.setChecked(true, true);
            StringBuilder sb = new StringBuilder();
            CommonUtils.appendLicenseText(this,
                    BrandConfig.APP_NAME_RES,
                    sb,
                    " ",
                    R.string.lbl_editionPro
            );
            sb.append(" (").append(getString(R.string.lbl_demo)).append(")");
            proSwitch.setLabel(sb.toString());
        } else if (LicenseManager.getLicensedCount() == 2) {
            proSwitch.setVisibility(View.VISIBLE);
            proSwitch.setClickable(false);
            proSwitch.setChecked(true, true);
            StringBuilder sb = new StringBuilder();
            CommonUtils.appendLicenseText(this,
                    BrandConfig.APP_NAME_RES,
                    sb,
                    " ",
                    R.string.lbl_editionPro
            );
            sb.append(" (").append(getString(R.string.lbl_licensed)).append(")");
            proSwitch.setLabel(sb.toString());
        } else if (!LicenseManager.hasLicensedFeature(1)) {
            proSwitch.setVisibility(View.VISIBLE);
            proSwitch.setClickable(true);
            proSwitch.setChecked(false, true);
            StringBuilder sb = new StringBuilder();
            CommonUtils.appendLicenseText(this,
                    BrandConfig.APP_NAME_RES,
                    sb,
                    " ",
                    R.string.lbl_editionPro
            );
            sb.append(" (").append(getString(R.string.lbl_notLicensed)).append(")");
            proSwitch.setLabel(sb.toString());
        }
        // Features 2 to 7 use the same numbers whose labels setFeatureDemoPeriod picks. Each
        // switch has three states: demo (clickable, checked), licensed (checked but not clickable,
        // so it cannot be turned off) and not licensed (unchecked).
        if (LicenseManager.hasFeatureType(2)) {
            scaleSwitch.setClickable(true);
            scaleSwitch.setChecked(true, true);
            StringBuilder sb = new StringBuilder();
            CommonUtils.appendLicenseText(this,
                    R.string.lbl_feature_Scale,
                    sb,
                    " (",
                    R.string.lbl_demo
            );
            sb.append(")");
            scaleSwitch.setLabel(sb.toString());
        } else if (LicenseManager.hasLicensedFeature(2)) {
            scaleSwitch.setVisibility(View.VISIBLE);
            scaleSwitch.setClickable(false);
            scaleSwitch.setChecked(true, true);
            StringBuilder sb = new StringBuilder();
            CommonUtils.appendLicenseText(this,
                    R.string.lbl_feature_Scale,
                    sb,
                    " (",
                    R.string.lbl_licensed
            );
            sb.append(")");
            scaleSwitch.setLabel(sb.toString());
        } else {
            // Scale is hidden when not licensed, while a demo keeps whatever visibility the switch
            // had before.
            scaleSwitch.setVisibility(View.GONE);
            scaleSwitch.setClickable(true);
            scaleSwitch.setChecked(false, true);
            StringBuilder sb = new StringBuilder();
            CommonUtils.appendLicenseText(this,
                    R.string.lbl_feature_Scale,
                    sb,
                    " (",
                    R.string.lbl_notLicensed
            );
            sb.append(")");
            scaleSwitch.setLabel(sb.toString());
        }
        if (LicenseManager.hasFeatureType(3)) {
            userMgmtSwitch.setClickable(true);
            userMgmtSwitch.setChecked(true, true);
            StringBuilder sb = new StringBuilder();
            CommonUtils.appendLicenseText(this,
                    R.string.lbl_feature_UserMgmt,
                    sb,
                    " (",
                    R.string.lbl_demo
            );
            sb.append(")");
            userMgmtSwitch.setLabel(sb.toString());
        } else if (LicenseManager.hasLicensedFeature(3)) {
            // No visibility change in any branch for user management, balance and payment, so
            // these switches keep their layout visibility.
            userMgmtSwitch.setClickable(false);
            userMgmtSwitch.setChecked(true, true);
            StringBuilder sb = new StringBuilder();
            CommonUtils.appendLicenseText(this,
                    R.string.lbl_feature_UserMgmt,
                    sb,
                    " (",
                    R.string.lbl_licensed
            );
            sb.append(")");
            userMgmtSwitch.setLabel(sb.toString());
        } else {
            userMgmtSwitch.setClickable(true);
            userMgmtSwitch.setChecked(false, true);
            StringBuilder sb = new StringBuilder();
            CommonUtils.appendLicenseText(this,
                    R.string.lbl_feature_UserMgmt,
                    sb,
                    " (",
                    R.string.lbl_notLicensed
            );
            sb.append(")");
            userMgmtSwitch.setLabel(sb.toString());
        }
        if (LicenseManager.hasFeatureType(4)) {
            networkSwitch.setClickable(true);
            networkSwitch.setChecked(true, true);
            StringBuilder sb = new StringBuilder();
            CommonUtils.appendLicenseText(this,
                    R.string.lbl_feature_Network,
                    sb,
                    " (",
                    R.string.lbl_demo
            );
            sb.append(")");
            networkSwitch.setLabel(sb.toString());
        } else if (LicenseManager.hasLicensedFeature(4)) {
            networkSwitch.setVisibility(View.VISIBLE);
            networkSwitch.setClickable(false);
            networkSwitch.setChecked(true, true);
            StringBuilder sb = new StringBuilder();
            CommonUtils.appendLicenseText(this,
                    R.string.lbl_feature_Network,
                    sb,
                    " (",
                    R.string.lbl_licensed
            );
            sb.append(")");
            networkSwitch.setLabel(sb.toString());
        } else {
            // Unlike most other not-licensed branches, network is both hidden and made not
            // clickable.
            networkSwitch.setVisibility(View.GONE);
            networkSwitch.setClickable(false);
            networkSwitch.setChecked(false, true);
            StringBuilder sb = new StringBuilder();
            CommonUtils.appendLicenseText(this,
                    R.string.lbl_feature_Network,
                    sb,
                    " (",
                    R.string.lbl_notLicensed
            );
            sb.append(")");
            networkSwitch.setLabel(sb.toString());
        }
        if (LicenseManager.hasFeatureType(5)) {
            balanceSwitch.setClickable(true);
            balanceSwitch.setChecked(true, true);
            StringBuilder sb = new StringBuilder();
            CommonUtils.appendLicenseText(this,
                    R.string.lbl_feature_Balance,
                    sb,
                    " (",
                    R.string.lbl_demo
            );
            sb.append(")");
            balanceSwitch.setLabel(sb.toString());
        } else if (LicenseManager.hasLicensedFeature(5)) {
            balanceSwitch.setClickable(false);
            balanceSwitch.setChecked(true, true);
            StringBuilder sb = new StringBuilder();
            CommonUtils.appendLicenseText(this,
                    R.string.lbl_feature_Balance,
                    sb,
                    " (",
                    R.string.lbl_licensed
            );
            sb.append(")");
            balanceSwitch.setLabel(sb.toString());
        } else {
            balanceSwitch.setClickable(true);
            balanceSwitch.setChecked(false, true);
            StringBuilder sb = new StringBuilder();
            CommonUtils.appendLicenseText(this,
                    R.string.lbl_feature_Balance,
                    sb,
                    " (",
                    R.string.lbl_notLicensed
            );
            sb.append(")");
            balanceSwitch.setLabel(sb.toString());
        }
        if (LicenseManager.hasFeatureType(6)) {
            paymentSwitch.setClickable(true);
            paymentSwitch.setChecked(true, true);
            StringBuilder sb = new StringBuilder();
            CommonUtils.appendLicenseText(this,
                    R.string.lbl_feature_Payment,
                    sb,
                    " (",
                    R.string.lbl_demo
            );
            sb.append(")");
            paymentSwitch.setLabel(sb.toString());
        } else if (LicenseManager.hasLicensedFeature(6)) {
            paymentSwitch.setClickable(false);
            paymentSwitch.setChecked(true, true);
            StringBuilder sb = new StringBuilder();
            CommonUtils.appendLicenseText(this,
                    R.string.lbl_feature_Payment,
                    sb,
                    " (",
                    R.string.lbl_licensed
            );
            sb.append(")");
            paymentSwitch.setLabel(sb.toString());
        } else {
            paymentSwitch.setClickable(true);
            paymentSwitch.setChecked(false, true);
            StringBuilder sb = new StringBuilder();
            CommonUtils.appendLicenseText(this,
                    R.string.lbl_feature_Payment,
                    sb,
                    " (",
                    R.string.lbl_notLicensed
            );
            sb.append(")");
            paymentSwitch.setLabel(sb.toString());
        }
        if (LicenseManager.hasFeatureType(7)) {
            cloudSignatureSwitch.setClickable(true);
            cloudSignatureSwitch.setChecked(true, true);
            StringBuilder sb = new StringBuilder();
            CommonUtils.appendLicenseText(this,
                    R.string.lbl_feature_Cloudsignature,
                    sb,
                    " (",
                    R.string.lbl_demo
            );
            sb.append(")");
            cloudSignatureSwitch.setLabel(sb.toString());
        } else if (LicenseManager.hasLicensedFeature(7)) {
            cloudSignatureSwitch.setVisibility(View.VISIBLE);
            cloudSignatureSwitch.setClickable(false);
            cloudSignatureSwitch.setChecked(true, true);
            StringBuilder sb = new StringBuilder();
            CommonUtils.appendLicenseText(this,
                    R.string.lbl_feature_Cloudsignature,
                    sb,
                    " (",
                    R.string.lbl_licensed
            );
            sb.append(")");
            cloudSignatureSwitch.setLabel(sb.toString());
        } else {
            cloudSignatureSwitch.setVisibility(View.GONE);
            cloudSignatureSwitch.setClickable(true);
            cloudSignatureSwitch.setChecked(false, true);
            StringBuilder sb = new StringBuilder();
            CommonUtils.appendLicenseText(this,
                    R.string.lbl_feature_Cloudsignature,
                    sb,
                    " (",
                    R.string.lbl_notLicensed
            );
            sb.append(")");
            cloudSignatureSwitch.setLabel(sb.toString());
        }
        // The demo picture and remaining-time text appear only while a demo runs.
        if (LicenseManager.isDemoActive()) {
            demoImageView.setVisibility(View.VISIBLE);
            demoInfoText.setVisibility(View.VISIBLE);
        } else {
            demoImageView.setVisibility(View.GONE);
            demoInfoText.setVisibility(View.GONE);
        }
        // The remaining text is set even when hidden, so it is current when the demo view next
        // appears; without a LicenseManager.dateFormat the timer's own toString is used.
        String remainingText = getString(R.string.txt_demoPeriodRemaining);
        vb.u_2 demoTimer = LicenseManager.getDemoTimer();
        PeriodFormatter formatter = LicenseManager.dateFormat;
        demoInfoText.setText(remainingText.replace(
                "$1", formatter == null ? demoTimer.toString() : formatter.print(demoTimer)
        ));
        // Called last so its button visibilities override those set by the stored-key branch
        // above.
        updateActionButtons();
    }
}
