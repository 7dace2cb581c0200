/*
 * Edits the smartcard (TSE) settings for Germany: the driver, its address, the PIN and the PUK,
 * all stored through SettingKey. Settings flow in one cycle: onResume copies the stored values
 * into the widgets, and onPause writes back whatever the user changed. The same load step also
 * shows, hides or locks the PIN and PUK fields, depending on the version range of the stored
 * driver type. Button clicks and driver selection go to separate listener objects built with this
 * activity. Three static builders assemble report sections about the register, the operating site
 * and the TSE from settings, device data and string resources.
 */
package com.brideto.cashbox.view.basicsettings.germany;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import app.model.tse.AlertDialog;
import app.notification.ThemedActivity;

import com.brideto.cashbox.model.devices.tse.TseDriverType;
import com.brideto.cashbox.view.general.DeviceDriverSelection;
import com.brideto.commonslib.model.FilePermissionHelper;
import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.commonslib.view.EditTextWithLabel;
import com.pepperm.cashbox.demo.R;

import app.files2.Utility;

import app.model.tse2.TseInfo;

import app.database.DBManager;

import app.settings3.SettingKey;
import app.settings3.LicenseManager;

import app.db.CommonUtils;

import time.Clock;

import time.DateTimeValue;

import app.pelvotec.BasicSettingsClickListener;
import ui.peripherals.SelectionListener;
import app.permission.PermissionCallback;

/**
 * An activity representing a single country specific setting editor panel.
 */
public class BasicSettingsGermanyActivity extends ThemedActivity {

    public static final int NO_RESULT = Activity.RESULT_CANCELED;

    /**
     * The widget fields are assigned only in onCreate after the license check, so they stay null
     * if the activity finishes early; they are public, and the static helpers below receive the
     * activity as a parameter.
     */
    public DeviceDriverSelection deviceDriverSelection;
    public EditTextWithLabel tsePinInput;
    public EditTextWithLabel tsePukInput;
    public ButtonWithScaledImage tsePinPukHintButton;


    public FilePermissionHelper filePermissionHelper;

    public AlertDialog pendingTseDriver = null;

    /**
     * Called when the activity is first created.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so the base class's onCreate already runs with this value;
        // assigning it afterwards would leave that call with the earlier value.
        useLocalTheme = true;
        super.onCreate(savedInstanceState);

        // Any count other than 2 or 3 ends the activity before a layout exists. The return keeps
        // the widget lookups from running, and Android skips onResume and onPause for an activity
        // finished inside onCreate, so the load and save methods never touch the null fields.
        int licensedCount = LicenseManager.getLicensedCount();
        if (licensedCount != 2 && licensedCount != 3) {
            finish();
            return;
        }

        setContentView(R.layout.activity_basicsettings_germany_popup);

        final TextView hintText = findViewById(R.id.legalHint);
        final ButtonWithScaledImage functionCheckButton = findViewById(R.id.functionCheckBtn);
        final ButtonWithScaledImage infoButton = findViewById(R.id.infoBtn);
        final ButtonWithScaledImage sendMailButton = findViewById(R.id.sendMailBtn);
        final ButtonWithScaledImage closeButton = findViewById(R.id.closeBtn);
        deviceDriverSelection = findViewById(R.id.deviceDriverSelection);
        tsePinInput = findViewById(R.id.tsePINInput);
        tsePukInput = findViewById(R.id.tsePUKInput);
        tsePinPukHintButton = findViewById(R.id.tsePinPukHintBtn);

        TextView title = findViewById(R.id.titleTextView);
        title.setText(getString(R.string.lbl_countrySpecificSettings) + " " + getString(R.string.lbl_country_germany));
        // Without a movement method, links in the legal hint text would render but could not be
        // tapped.
        hintText.setMovementMethod(LinkMovementMethod.getInstance());

        // The selector offers every TseDriverType constant; the selected driver's id is what
        // saveSmartcardInputs stores and loadSmartcardSettings looks up again.
        deviceDriverSelection.setDriverList(TseDriverType.values());
        deviceDriverSelection.setDriverSelectListener(new SelectionListener(8, this));
        tsePinPukHintButton.setOnClickListener(new BasicSettingsClickListener(this,0));
        // Only the hint text states the expected lengths; nothing in this class checks the entered
        // PIN or PUK against them.
        tsePinInput.setHint("5 " + getString(R.string.lbl_digits));

        tsePukInput.setHint("6 " + getString(R.string.lbl_digits));
        functionCheckButton.setOnClickListener(new BasicSettingsClickListener(this,1));
        infoButton.setOnClickListener(new BasicSettingsClickListener(this,2));
        sendMailButton.setOnClickListener(new BasicSettingsClickListener(this,3));
        closeButton.setOnClickListener(new BasicSettingsClickListener(this,4));

        filePermissionHelper = FilePermissionHelper.create(this, new PermissionCallback(1));
    }

    /**
     * @see android.app.Activity#onPause()
     */
    @Override
    public final void onPause() {
        // Saving happens on every pause, not only on close, so switching away from the activity
        // keeps edits; saveSmartcardInputs already clears the caches, and the second cleanup here
        // repeats it.
        super.onPause();
        saveSmartcardInputs();
        DBManager.cleanupCaches();
    }


    /**
     * @see android.app.Activity#onResume()
     */
    @Override
    public final void onResume() {
        super.onResume();
        // Reloading on each resume overwrites the widgets with the stored values, so only input
        // already saved in onPause survives a pause/resume cycle.
        loadSmartcardSettings();
        findViewById(R.id.detailsTable).requestFocus();
    }


    /**
     * Static entry point that lets code outside this class reach the private close handler.
     */
    public static void onCloseButtonClicked(BasicSettingsGermanyActivity activity, View view) {
        activity.onCloseBtnClick(view);
    }

    /**
     * Called when the user clicks the close button
     */
    private void onCloseBtnClick(View view) {
        // Finishes here only when confirmClose returns false; when it returns true the activity is
        // left open by this method.
        if (!confirmClose(true)) {
            finish();
        }
    }

    /**
     * Driver and address are written only when the selector has a selection, so a stored driver is
     * never cleared by an empty selector.
     */
    public final void saveSmartcardInputs() {
        if (deviceDriverSelection.hasSelection()) {
            SettingKey.SMARTCARD_DRIVER.setValue(deviceDriverSelection.getSelectedDriver(true).getDriverId(), true);
            SettingKey.SMARTCARD_ADDRESS.setValue(deviceDriverSelection.getSelectedAddress(true), true);
        }
        // PIN and PUK are written only when their field has a pending user edit, so values shown
        // by loadSmartcardSettings are not saved back unchanged. A null text is stored as an empty
        // string, and surrounding spaces are trimmed, e.g. " 12345 " is stored as "12345".
        if (tsePinInput.pendingUserEdit) {
            Editable pin = tsePinInput.getTextSilently(true);
            SettingKey.SMARTCARD_PIN.setValue((pin != null ? pin : "").toString().trim(), true);
        }
        if (tsePukInput.pendingUserEdit) {
            Editable puk = tsePukInput.getTextSilently(true);
            SettingKey.SMARTCARD_PUK.setValue((puk != null ? puk : "").toString().trim(), true);
        }
        DBManager.cleanupCaches();
    }

    public final void loadSmartcardSettings() {
        deviceDriverSelection.selectDriverById(SettingKey.SMARTCARD_DRIVER.getString());
        deviceDriverSelection.setAddress(SettingKey.SMARTCARD_ADDRESS.getString());
        tsePinInput.setTextKeepSelection(SettingKey.SMARTCARD_PIN.getString(), true);
        tsePukInput.setTextKeepSelection(SettingKey.SMARTCARD_PUK.getString(), true);

        // The driver type is derived from the stored setting, not from the selector, so the
        // visibility matches what was last saved.
        TseDriverType tse = TseDriverType.fromCode(SettingKey.SMARTCARD_DRIVER.getString());
        // mode 1: shown read-only, mode 2: editable with hint button, otherwise hidden
        switch (tse.minVersion) {
            default:
                tsePinInput.setVisibility(View.GONE);
                tsePinPukHintButton.setVisibility(View.GONE);
                break;
            case 2:
                tsePinInput.setVisibility(View.VISIBLE);
                tsePinPukHintButton.setVisibility(View.VISIBLE);
                tsePinInput.setIsReadonly(false);
                break;
            case 1:
                tsePinInput.setVisibility(View.VISIBLE);
                tsePinPukHintButton.setVisibility(View.GONE);
                tsePinInput.setIsReadonly(true);
                break;
        }
        // Both switches set the shared hint button, and this one runs second, so its choice wins.
        // Example: minVersion 2 and maxVersion 0 first show the button for the PIN, then the
        // default branch here hides it again.
        switch (tse.maxVersion) {
            default:
                tsePukInput.setVisibility(View.GONE);
                tsePinPukHintButton.setVisibility(View.GONE);
                break;
            case 2:
                tsePukInput.setVisibility(View.VISIBLE);
                tsePinPukHintButton.setVisibility(View.VISIBLE);
                tsePukInput.setIsReadonly(false);
                break;
            case 1:
                tsePukInput.setVisibility(View.VISIBLE);
                tsePinPukHintButton.setVisibility(View.GONE);
                tsePukInput.setIsReadonly(true);
                break;
        }
    }


    /**
     * The heading uses HTML tags (<b>, <br>) while the rows end in plain "\n"; how the two are
     * rendered depends on the caller's display.
     */
    public static String buildCashRegisterInfoText(BasicSettingsGermanyActivity activity) {
        StringBuilder infoText = new StringBuilder();
        infoText.append("<b>" + activity.getString(R.string.lbl_cashRegisterReportingCashRegisterInformation) + "</b><br>");

        infoText.append(activity.getString(R.string.lbl_cashRegisterReportingCashRegisterType)).append(": ");
        infoText.append(activity.getString(R.string.lbl_cashRegisterReportingCashRegisterTypeApp)).append("\n");

        infoText.append(activity.getString(R.string.lbl_cashRegisterReportingCashRegisterSoftware)).append(": ");
        infoText.append(LicenseManager.getEditionName()).append("\n");

        infoText.append(activity.getString(R.string.lbl_cashRegisterReportingCashRegisterSoftwareVersion)).append(": ");
        // The software version is a fixed literal in this method, not read from a setting or from
        // the build.
        infoText.append("4.4.20").append("\n");

        infoText.append(activity.getString(R.string.lbl_cashRegisterReportingCashRegisterSerialNumber)).append(": ");
        // The serial number row shows the stored CASHBOX_ID value.
        infoText.append(SettingKey.CASHBOX_ID.getValue()).append("\n");

        infoText.append(activity.getString(R.string.lbl_cashRegisterReportingCashRegisterManufacturer)).append(": ");
        // Manufacturer and brand come from android.os.Build and are joined with a comma.
        infoText.append(Build.MANUFACTURER).append(", ");
        infoText.append(Build.BRAND).append("\n");

        infoText.append(activity.getString(R.string.lbl_cashRegisterReportingCashRegisterModel)).append(": ");
        infoText.append(Build.MODEL).append("\n");

        infoText.append(activity.getString(R.string.lbl_cashRegisterReportingCashRegisterAcquisition)).append(": ");
        infoText.append(activity.getString(R.string.lbl_cashRegisterReportingCashRegisterNoDataAvailable)).append("\n");

        infoText.append(activity.getString(R.string.lbl_cashRegisterReportingCashRegisterCommission)).append(": ");
        infoText.append(activity.getString(R.string.lbl_cashRegisterReportingCashRegisterNoDataAvailable)).append("\n");

        infoText.append(activity.getString(R.string.lbl_cashRegisterReportingCashRegisterDecommission)).append(": ");
        infoText.append(activity.getString(R.string.lbl_cashRegisterReportingCashRegisterNoDataAvailable)).append("\n");

        return infoText.toString();
    }


    public static String buildOperatingSiteText(BasicSettingsGermanyActivity activity)  {
        StringBuilder infoText = new StringBuilder();
        infoText.append("<b>" + activity.getString(R.string.lbl_cashRegisterReportingOperatingSite) + "</b><br>");

        infoText.append(activity.getString(R.string.lbl_cashRegisterReportingNameOperatingSite)).append(": ");
        // An empty location name falls back to the shared no-data label; the same fallback is used
        // for the street below.
        infoText.append((SettingKey.CASHBOX_LOCATION_NAME.getString().length() != 0
                ? SettingKey.CASHBOX_LOCATION_NAME.getString()
                : activity.getString(R.string.lbl_cashRegisterReportingCashRegisterNoDataAvailable))).append("\n");

        infoText.append(activity.getString(R.string.lbl_cashRegisterReportingOperatingSiteDeployedCashRegisterCount)).append(": ");
        infoText.append(activity.getString(R.string.lbl_cashRegisterReportingCashRegisterNoDataAvailable)).append("\n");

        infoText.append(activity.getString(R.string.lbl_cashRegisterReportingOperatingSiteDecommisioning)).append(": ");
        infoText.append(activity.getString(R.string.lbl_cashRegisterReportingCashRegisterNoDataAvailable)).append("\n");

        infoText.append(activity.getString(R.string.lbl_street)).append(": ");
        infoText.append(( SettingKey.CASHBOX_LOCATION_STREET.getString().length() != 0
                ? SettingKey.CASHBOX_LOCATION_STREET.getString()
                : activity.getString(R.string.lbl_cashRegisterReportingCashRegisterNoDataAvailable))).append("\n");

        infoText.append(activity.getString(R.string.lbl_postalCode)).append("/").append(activity.getString(R.string.lbl_city)).append(": ");
        // Postal code and city are joined with a space, so the joined text has length 1 only when
        // both are empty, and only then is the no-data label shown. If just the postal code is
        // set, e.g. "12345", the row reads "12345 " with a trailing space.
        infoText.append((SettingKey.CASHBOX_LOCATION_POSTALCODE.getString() + " "
                + SettingKey.CASHBOX_LOCATION_CITY.getString()).length() != 1
                ? SettingKey.CASHBOX_LOCATION_POSTALCODE.getString() + " "
                + SettingKey.CASHBOX_LOCATION_CITY.getString()
                : activity.getString(R.string.lbl_cashRegisterReportingCashRegisterNoDataAvailable)).append("\n");

        infoText.append(activity.getString(R.string.lbl_cashRegisterReportingCashRegisterTaxablePersonInformation)).append(": ");
        infoText.append(activity.getString(R.string.lbl_cashRegisterReportingCashRegisterNoDataAvailable)).append("\n");

        infoText.append(activity.getString(R.string.lbl_companyFiscalTaxID)).append(": ");
        // An empty tax id prints five dashes instead of the no-data label; the newline belongs to
        // each branch, so both cases end the row.
        infoText.append(SettingKey.COMPANY_FISCALTAXID.getString().length() > 0 ?
                SettingKey.COMPANY_FISCALTAXID.getString() + "\n"
                : "-"+"-"+"-"+"-"+"-\n");

        infoText.append(activity.getString(R.string.lbl_companyVATNumber)).append(": ");
        infoText.append(SettingKey.COMPANY_VATNUMBER.getString().length() > 0 ?
                SettingKey.COMPANY_VATNUMBER.getString() + "\n"
                : "-"+"-"+"-"+"-"+"-\n");

        return infoText.toString();
    }


    /**
     * tseInfo is dereferenced at once and must not be null; its fields may be null, and each one
     * gets its own fallback below.
     */
    public static String buildTseInfoText(BasicSettingsGermanyActivity activity, TseInfo tseInfo) {
        StringBuilder infoText = new StringBuilder();
        infoText.append("<b>" + activity.getString(R.string.lbl_cashRegisterReportingCashRegisterTSEInformation) + "</b><br>");

        infoText.append(activity.getString(R.string.lbl_cashRegisterReportingCashRegisterTSESerialNumber)).append(": ");
        infoText.append(tseInfo.getHexIdUpper()).append("\n");

        infoText.append(activity.getString(R.string.lbl_cashRegisterReportingCashRegisterTSEBSICertificateNumber)).append(": ");
        // A null certificate number is turned into an empty string first, because switching on a
        // null String throws NullPointerException.
        String certificateNumber=tseInfo.certificateNumber;
        if (certificateNumber == null) {
            certificateNumber = "";
        }
        // The known short certificate ids are replaced by the longer form written in each case;
        // any other value, including the empty string, is printed unchanged.
        switch(certificateNumber) {
            case "BSI-K-TR-0362":
                certificateNumber="BSI-K-TR-0362-2019";
                break;
            case "BSI-K-TR-0412":
                certificateNumber="BSI-K-TR-0412-2020";
                break;
            case "BSI-K-TR-0477":
                certificateNumber="BSI-K-TR-0477-2021";
                break;
            case "BSI-K-TR-0563":
                certificateNumber="BSI-K-TR-0563-2023";
                break;
            case "BSI-K-TR-0620":
                certificateNumber="BSI-K-TR-0620-2025";
                break;
        }
        infoText.append(certificateNumber).append("\n");

        infoText.append(activity.getString(R.string.lbl_cashRegisterReportingCashRegisterTSEInstallationDate)).append(": ");
        infoText.append(activity.getString(R.string.lbl_cashRegisterReportingCashRegisterNoDataAvailable)).append("\n");

        // A missing initialization date prints the no-data label; otherwise the date is formatted
        // in the zone obtained from Utility.TimeZoneId.h for the current clock time.
        DateTimeValue dateTime = tseInfo.initializationDate;
        if (dateTime == null) {
            infoText.append(activity.getString(R.string.lbl_cashRegisterReportingCashRegisterTSEActivation)).append(": ");
            infoText.append(activity.getString(R.string.lbl_cashRegisterReportingCashRegisterNoDataAvailable)).append("\n");
        } else {
            infoText.append(activity.getString(R.string.lbl_cashRegisterReportingCashRegisterTSEActivation)).append(": ");
            infoText.append(dateTime.format(Utility.TimeZoneId.h(Clock.now()))).append("\n");
        }

        infoText.append(activity.getString(R.string.lbl_cashRegisterReportingCashRegisterTSEExpirationDate)).append(": ");
        // The expiration date is passed to formatDateTimeOrNull unchecked, so a null
        // certificateExpiration is left to that helper.
        infoText.append(Utility.formatDateTimeOrNull(tseInfo.certificateExpiration, Utility.TimeZoneId.h(Clock.now()), false)).append("\n");

        infoText.append(activity.getString(R.string.lbl_cashRegisterReportingCashRegisterTSEType)).append(": ");
        String type = tseInfo.type;
        if (type == null) type = "";
        // The type is matched case-insensitively by substring, in the order tss/cloud, then usb,
        // then sd, and the first match wins. Example: "USB-SD" lowercases to "usb-sd", skips the
        // first test and takes the usb branch, even though it also contains "sd".
        if (type.toLowerCase().contains("tss") || type.toLowerCase().contains("cloud")) {
            infoText.append(CommonUtils.getElsterLabel(activity, 3)).append("\n");
        } else if (type.toLowerCase().contains("usb")) {
            infoText.append(CommonUtils.getElsterLabel(activity, 2)).append("\n");
        } else if (type.toLowerCase().contains("sd")) {
            infoText.append(CommonUtils.getElsterLabel(activity, 1)).append("\n");
        } else {
            infoText.append(activity.getString(R.string.lbl_cashRegisterReportingCashRegisterNoDataAvailable)).append("\n");
        }

        // PIN and PUK come from the stored settings, not from the input fields, so edits not yet
        // saved by onPause do not appear in this text.
        infoText.append(activity.getString(R.string.lbl_tsePIN)).append(": ");
        infoText.append(SettingKey.SMARTCARD_PIN.getString());
        infoText.append("\n");

        infoText.append(activity.getString(R.string.lbl_tsePUK)).append(": ");
        infoText.append(SettingKey.SMARTCARD_PUK.getString());
        infoText.append("\n");
        return infoText.toString();
    }

}
