/*
 * Shows the general settings page: app title, installed and licensed version, demo marker, company
 * and cashbox summaries, battery and background-data permission status, and a software update
 * button. s creates the file permission helper, and t inflates the layout and stores each child
 * view in a field. C wires the click listeners and configures and starts the update check. u drops
 * the view references, and y rebuilds every text and visibility through updateAboutTexts.
 * updateAboutTexts reads only global settings, license and brand state, so it can run again
 * whenever the views exist, as the cashbox rename dialog does after a rename.
 */
package app.settings4;

import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.brideto.cashbox.view.main.ApplicationExitActivity;
import com.brideto.commonslib.model.FilePermissionHelper;
import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.commonslib.view.EditTextWithLabel;
import com.brideto.devicedriverlib.softwareupdates.SoftwareUpdateButton;
import com.brideto.devicedriverlib.drivers.DispatchConsumer;
import com.pepperm.cashbox.demo.R;

import app.settings3.BrandConfig;
import app.settings3.Country;
import app.settings3.LicenseManager;
import app.settings3.SettingKey;
import app.model.tse.UIUtility;
import app.ui.helpers.AppUtils;
import app.log.AppLogger;
import app.softwareupdate.SoftwareUpdateDefaults;
import app.helper.CashboxUtils;
import ui.peripherals.DispatchCallback;

import org.json.JSONObject;

public class BasicSettingsGeneralFragment extends androidx.fragment.app.b0_2 {
    /**
     * Created in s and later handed to the update button in C, so s must run before C; unlike the
     * view fields, u does not clear it.
     */
    public FilePermissionHelper filePermissionHelper;
    public ImageView appIconView;
    public ImageView demoView;
    public TextView appTitleView;
    public TextView appVersionView;
    public TextView copyrightView;
    public TextView rateAppView;
    public TextView backgroundPermissionView;
    public TextView batteryPermissionView;
    public ButtonWithScaledImage licenseButton;
    public SoftwareUpdateButton updateButton;
    public ButtonWithScaledImage versionHistoryButton;
    public ButtonWithScaledImage manualButton;
    public EditTextWithLabel companySummaryEdit;
    public EditTextWithLabel cashBoxNameEdit;
    public EditTextWithLabel locationSummaryEdit;
    public ButtonWithScaledImage countrySettingsButton;
    public TextView appInfoText;

    @Override
    public final void s(Bundle savedInstanceState) {
        super.s(savedInstanceState);
        FilePermissionHelper filePermissionHelper = FilePermissionHelper.create(F(), new DispatchConsumer(16, this));
        this.filePermissionHelper = filePermissionHelper;
    }

    /**
     * Sets both permission lines from live system state, and updateAboutTexts reruns it on each
     * call. Each line first gets the plain string, then the same string as HTML with links. Each
     * of the four possible states gets its own SettingsLinkListener case, 0 to 3. Any exception,
     * such as a missing system service, is logged and stops the remaining updates, so a line not
     * yet reached keeps its previous text.
     */
    private void setUpPermissionTextViews() {
        try {
            PowerManager powerManager = (PowerManager) this.H().getSystemService("power");
            // The battery line reads as allowed only when this package is exempt from battery
            // optimizations.
            if (powerManager.isIgnoringBatteryOptimizations(this.H().getPackageName())) {
                this.batteryPermissionView.setText(R.string.txt_allowed_IgnoringBatteryOptimizationsSettings);
                UIUtility.setHtmlTextWithLinks(this.batteryPermissionView, this.j(R.string.txt_allowed_IgnoringBatteryOptimizationsSettings), new SettingsLinkListener(this, 3));
            } else {
                this.batteryPermissionView.setText(R.string.txt_not_allowed_IgnoringBatteryOptimizationsSettings);
                UIUtility.setHtmlTextWithLinks(this.batteryPermissionView, this.j(R.string.txt_not_allowed_IgnoringBatteryOptimizationsSettings), new SettingsLinkListener(this, 0));
            }

            ConnectivityManager connectivityManager = (ConnectivityManager) this.H().getSystemService("connectivity");
            // Status 1 is the platform's value for background data restriction being disabled;
            // every other status value takes the not-allowed branch.
            if (connectivityManager.getRestrictBackgroundStatus() == 1) {
                this.backgroundPermissionView.setText(R.string.txt_allowed_backgroundActivitySettings);
                UIUtility.setHtmlTextWithLinks(this.backgroundPermissionView, this.j(R.string.txt_allowed_backgroundActivitySettings), new SettingsLinkListener(this, 1));
            } else {
                this.backgroundPermissionView.setText(R.string.txt_not_allowed_backgroundActivitySettings);
                UIUtility.setHtmlTextWithLinks(this.backgroundPermissionView, this.j(R.string.txt_not_allowed_backgroundActivitySettings), new SettingsLinkListener(this, 2));
            }
        } catch (Exception e) {
            AppLogger.wtfException("BasicSettingsGeneralFragment.setUpPermissionTextViews", e);
        }

    }

    /**
     * attachToRoot is false, so the returned view is not yet added to container. Every view field
     * used by C and updateAboutTexts is filled here, so both depend on this having run first.
     */
    @Override
    public final View t(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.fragment_basicsettings_general, container, false);
        this.appIconView = (ImageView) view.findViewById(R.id.appIconImageView);
        this.demoView = (ImageView) view.findViewById(R.id.demoImageView);
        this.appTitleView = (TextView) view.findViewById(R.id.appTitleTextView);
        this.appVersionView = (TextView) view.findViewById(R.id.appVersionTextView);
        this.copyrightView = (TextView) view.findViewById(R.id.appCopyrightTextView);
        this.rateAppView = (TextView) view.findViewById(R.id.rateAppTextView);
        this.licenseButton = (ButtonWithScaledImage) view.findViewById(R.id.licenseBtn);
        this.updateButton = (SoftwareUpdateButton) view.findViewById(R.id.updateBtn);
        this.versionHistoryButton = (ButtonWithScaledImage) view.findViewById(R.id.versionHistoryBtn);
        this.manualButton = (ButtonWithScaledImage) view.findViewById(R.id.manualBtn);
        this.companySummaryEdit = (EditTextWithLabel) view.findViewById(R.id.companySummaryEditText);
        this.cashBoxNameEdit = (EditTextWithLabel) view.findViewById(R.id.cashBoxNameEditText);
        this.locationSummaryEdit = (EditTextWithLabel) view.findViewById(R.id.cashboxLocationSummaryEditText);
        this.countrySettingsButton = (ButtonWithScaledImage) view.findViewById(R.id.countrySettingsBtn);
        this.appInfoText = (TextView) view.findViewById(R.id.appInfoTextView);
        this.backgroundPermissionView = (TextView) view.findViewById(R.id.backgroundPermissionTextView);
        this.batteryPermissionView = (TextView) view.findViewById(R.id.batteryOptimizationPermissionTextView);
        return view;
    }

    /**
     * Wires the fixed click listeners, builds the update request and starts an update check, and
     * sets labels on the read-only summary fields. No dynamic texts are filled here; those come
     * from updateAboutTexts when y runs.
     */
    @Override
    public final void C(View view, Bundle savedInstanceState) {
        this.appIconView.setImageResource(BrandConfig.APP_ICON_LARGE);
        this.licenseButton.setOnClickListener(new MenuClickListener(this, 0));
        this.versionHistoryButton.setOnClickListener(new MenuClickListener(this, 1));
        this.manualButton.setOnClickListener(new MenuClickListener(this, 2));
        // updateInfo carries license data, device info, and the Android release name and API
        // level. A nested cashbox object holds the country, service account name and API flag, and
        // the whole object is sent as one JSON string.
        JSONObject updateInfo = new JSONObject();
        AppUtils.putJsonObject(updateInfo, "licenseData", LicenseManager.licenseData);
        AppUtils.putString(updateInfo, "hardwareInfo", LicenseManager.getDeviceInfo());
        AppUtils.putString(updateInfo, "androidVersionName", Build.VERSION.RELEASE);
        AppUtils.putLong(updateInfo, "androidVersionCode", Build.VERSION.SDK_INT);
        JSONObject cashboxInfo = new JSONObject();
        AppUtils.putString(cashboxInfo, "country", SettingKey.COUNTRY.getString());
        AppUtils.putString(cashboxInfo, "accountName", SettingKey.SERVICE_ACCOUNT_NAME.getString());
        AppUtils.putBoolean(cashboxInfo, "apiEnabled", SettingKey.API_ENABLED.getBoolean());
        AppUtils.putJsonObject(updateInfo, "cashbox", cashboxInfo);
        // The install intent targets ApplicationExitActivity with finishAndInstall set to true and
        // is handed to the update button together with the permission helper.
        Intent installIntent = new Intent(this.g(), ApplicationExitActivity.class);
        installIntent.putExtra("finishAndInstall", true);
        this.updateButton.setLabel(this.j(R.string.lbl_update));
        this.updateButton.setUpdateParameters(
                this.j(R.string.lbl_update),
                SettingKey.INSTALL_SERVER_BASEURL.getString(),
                SettingKey.TRUSTED_SERVER_CERTIFICATES.getString(),
                "com.pepperm.cashbox.demo",
                SettingKey.APP_UUID.getString(),
                updateInfo.toString(),
                this.filePermissionHelper,
                installIntent
        );
        // The check starts only after setUpdateParameters has supplied the server URL, trusted
        // certificates, app UUID and info payload.
        this.updateButton.checkForUpdates();
        this.companySummaryEdit.setLabel(this.j(R.string.lbl_country) + " / " + this.j(R.string.lbl_companyTitle));
        // Clickable but read-only, so taps on the three summary fields go to MenuClickListener
        // cases 3 to 5 instead of changing their text directly.
        this.companySummaryEdit.setClickable(true);
        this.companySummaryEdit.setIsReadonly(true);
        this.companySummaryEdit.setOnClickListener(new MenuClickListener(this, 3));
        this.cashBoxNameEdit.setClickable(true);
        this.cashBoxNameEdit.setIsReadonly(true);
        this.cashBoxNameEdit.setOnClickListener(new MenuClickListener(this, 4));
        this.locationSummaryEdit.setLabel(this.j(R.string.lbl_cashboxName) + " / " + this.j(R.string.lbl_locationTitle));
        this.locationSummaryEdit.setClickable(true);
        this.locationSummaryEdit.setIsReadonly(true);
        this.locationSummaryEdit.setOnClickListener(new MenuClickListener(this, 5));
        this.countrySettingsButton.setOnClickListener(new MenuClickListener(this, 6));
        // The technical details text is set as HTML, and its links are handled by DispatchCallback
        // case 13, which receives the root view.
        UIUtility.setHtmlTextWithLinks(this.appInfoText, this.j(R.string.lbl_basicSettings_technical_details), new DispatchCallback(13, view));
    }

    /**
     * Clears view references after the view is gone. updateAboutTexts dereferences these fields,
     * so it must not run after this until t and C have run again.
     */
    @Override
    public final void u() {
        this.a0 = true;
        this.appIconView = null;
        this.demoView = null;
        this.appTitleView = null;
        this.appVersionView = null;
        this.copyrightView = null;
        this.rateAppView = null;
        this.licenseButton = null;
        this.updateButton = null;
        this.versionHistoryButton = null;
        this.manualButton = null;
        this.companySummaryEdit = null;
        this.cashBoxNameEdit = null;
        this.locationSummaryEdit = null;
        this.countrySettingsButton = null;
        this.appInfoText = null;
    }

    /**
     * Sets a0, then re-reads settings, license and permission state through updateAboutTexts on
     * every call.
     */
    @Override
    public final void y() {
        this.a0 = true;
        this.updateAboutTexts();
    }

    /**
     * Rebuilds all dynamic text and visibility from current settings, license and brand state. It
     * first hides every optional control, then shows only those allowed by brand config, update
     * defaults and licensed count, so each call starts from the same state whatever earlier calls
     * showed.
     */
    public final void updateAboutTexts() {
        this.appTitleView.setText(LicenseManager.getEditionName());
        // The version text has two rows: the installed version, then the licensed version name
        // from LicenseManager.
        this.appVersionView.setText(this.j(R.string.lbl_versionInstalled) + ": 4.4.20\n" + this.j(R.string.lbl_versionLicensed) + ": " + LicenseManager.getLicenseVersion().getVersionName());
        if (LicenseManager.isDemoActive()) {
            this.demoView.setVisibility(View.VISIBLE);
        } else {
            this.demoView.setVisibility(View.GONE);
        }

        // The country name is resolved once and used in both the company and the location summary.
        String countryName = Country.getCurrent().getDisplayName(this.H());
        TextView summaryView = this.companySummaryEdit;
        String prefix = "";
        // Joins non-empty parts with newlines: name, street, postal code and city on one row,
        // country, then fiscal tax ID and VAT number with their labels. A newline is added only
        // when text is already non-empty, so there is never a leading or doubled break. Example:
        // name Shop, empty street, postal 12345, city Town and country X give three lines: Shop,
        // 12345 Town, X.
        String text = prefix + (SettingKey.COMPANY_NAME.getString().length() > 0 ? SettingKey.COMPANY_NAME.getString() + "" : "");
        text = text + (SettingKey.COMPANY_STREET.getString().length() > 0 ? (text.length() > 0 ? "\n" : "") + SettingKey.COMPANY_STREET.getString() : "");
        // The postal code is followed by a space only when it is present, so a city on its own has
        // no leading space.
        String part = (SettingKey.COMPANY_POSTALCODE.getString().length() > 0 || SettingKey.COMPANY_CITY.getString().length() > 0) ? (text.length() > 0 ? "\n" : "") + SettingKey.COMPANY_POSTALCODE.getString() + (SettingKey.COMPANY_POSTALCODE.getString().length() > 0 ? " " : "") + SettingKey.COMPANY_CITY.getString() : "";
        text = text + part;
        text = text + (countryName.length() > 0 ? (text.length() > 0 ? "\n" : "") + countryName : "");
        text = text + (SettingKey.COMPANY_FISCALTAXID.getString().length() > 0 ? (text.length() > 0 ? "\n" : "") + this.j(R.string.lbl_companyFiscalTaxID) + " " + SettingKey.COMPANY_FISCALTAXID.getString() : "");
        text = text + (SettingKey.COMPANY_VATNUMBER.getString().length() > 0 ? (text.length() > 0 ? "\n" : "") + this.j(R.string.lbl_companyVATNumber) + " " + SettingKey.COMPANY_VATNUMBER.getString() : "");
        summaryView.setText(text);
        this.cashBoxNameEdit.setText(SettingKey.CASHBOX_NAME.getString());
        summaryView = this.locationSummaryEdit;
        // Starts with the ID label and number only when CASHBOX_ID is not 0, then adds cashbox
        // name, location name, street, and postal code with city, each on its own line when
        // non-empty. Example: ID 0, name Front and city Town give Front and Town on two lines;
        // with country X set, X becomes a third line.
        text = prefix + (SettingKey.CASHBOX_ID.getLong() != 0L ? this.j(R.string.lbl_id) + " " + SettingKey.CASHBOX_ID.getLong() : "");
        text = text + (SettingKey.CASHBOX_NAME.getString().length() > 0 ? (text.length() > 0 ? "\n" : "") + SettingKey.CASHBOX_NAME.getString() : "");
        text = text + (SettingKey.CASHBOX_LOCATION_NAME.getString().length() > 0 ? (text.length() > 0 ? "\n" : "") + SettingKey.CASHBOX_LOCATION_NAME.getString() : "");
        text = text + (SettingKey.CASHBOX_LOCATION_STREET.getString().length() > 0 ? (text.length() > 0 ? "\n" : "") + SettingKey.CASHBOX_LOCATION_STREET.getString() : "");
        part = (SettingKey.CASHBOX_LOCATION_POSTALCODE.getString().length() > 0 || SettingKey.CASHBOX_LOCATION_CITY.getString().length() > 0) ? (text.length() > 0 ? "\n" : "") + SettingKey.CASHBOX_LOCATION_POSTALCODE.getString() + (SettingKey.CASHBOX_LOCATION_POSTALCODE.getString().length() > 0 ? " " : "") + SettingKey.CASHBOX_LOCATION_CITY.getString() : "";
        text = text + part;
        // the country is only added to the location when a postal code or city is set
        part = (SettingKey.CASHBOX_LOCATION_POSTALCODE.getString().length() > 0 || SettingKey.CASHBOX_LOCATION_CITY.getString().length() > 0) && countryName.length() > 0 ? (text.length() > 0 ? "\n" : "") + countryName : "";
        summaryView.setText(text + part);
        // Permission lines are re-read on each call, so they match the system state at that
        // moment.
        this.setUpPermissionTextViews();
        // Every optional control is hidden here and the checks below show them again as needed;
        // manualButton is not touched, so it keeps its layout visibility.
        this.copyrightView.setVisibility(View.GONE);
        this.rateAppView.setVisibility(View.GONE);
        this.licenseButton.setVisibility(View.GONE);
        this.versionHistoryButton.setVisibility(View.GONE);
        this.companySummaryEdit.setVisibility(View.GONE);
        this.cashBoxNameEdit.setVisibility(View.GONE);
        this.locationSummaryEdit.setVisibility(View.GONE);
        this.countrySettingsButton.setVisibility(View.GONE);
        this.updateButton.setVisibility(View.GONE);
        int resId = BrandConfig.COPYRIGHT_RES;
        if (resId != 0) {
            this.copyrightView.setVisibility(View.VISIBLE);
            this.copyrightView.setText(this.j(resId));
        }

        resId = BrandConfig.RATE_APP_RES;
        if (resId != 0) {
            this.rateAppView.setVisibility(View.VISIBLE);
            this.rateAppView.setText(resId);
            this.rateAppView.setMovementMethod(LinkMovementMethod.getInstance());
        }

        // ENABLE_MANUALS controls the version history button.
        if (BrandConfig.ENABLE_MANUALS) {
            this.versionHistoryButton.setVisibility(View.VISIBLE);
        }

        if (SoftwareUpdateDefaults.DEFAULT_CONFIG.enabled) {
            this.updateButton.setVisibility(View.VISIBLE);
        }

        // A count of 0 or 1 shows the license button and the cashbox name field. A count of 2
        // shows the license button and falls through to case 3, which shows the company and
        // location summaries, plus the country button when a settings activity class exists.
        // Example: count 2 shows license, company and location; count 3 leaves out license; any
        // other count shows none of these.
        switch (LicenseManager.getLicensedCount()) {
            case 0:
            case 1:
                this.licenseButton.setVisibility(View.VISIBLE);
                this.cashBoxNameEdit.setVisibility(View.VISIBLE);
                break;
            case 2:
                this.licenseButton.setVisibility(View.VISIBLE);
            case 3:
                this.companySummaryEdit.setVisibility(View.VISIBLE);
                this.locationSummaryEdit.setVisibility(View.VISIBLE);
                if (CashboxUtils.getSettingsActivityClass() != null) {
                    this.countrySettingsButton.setVisibility(View.VISIBLE);
                }
        }

    }
}
