/*
 * Full-screen dialog that edits one PaymentMethod by calling its setters directly. onCreate binds
 * the layout's views and wires their listeners, onStart fills them from the payment method, and
 * confirm writes pending edits back before it validates them. The provider selected in the
 * driver-type spinner, read through getSelectedDriverType, picks the provider-specific branch in
 * loading, saving and confirming; each branch is chosen by the enum ordinal. Each provider's extra
 * settings are packed into the single description3 string, with parts split by slashes or a
 * semicolon depending on the provider.
 */
package app.settings4;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.activity.ComponentActivity;

import app.pelsavio.BackPressCallback;
import app.group.FilterPredicate;
import app.helper.DbUtility;
import app.model.tse.FullscreenDialog;
import app.notification.IconTextAdapter;
import app.settings3.AndroidVersion;
import app.settings3.BrandConfig;
import app.settings3.LicenseManager;
import app.settings3.PaymentMethod;
import app.settings3.SettingKey;
import app.ui.helpers.AppUtils;

import com.brideto.cashbox.view.general.DeviceDriverSelection;
import com.brideto.cashbox.view.general.SpinnerWithLabel;
import com.brideto.commonslib.model.FilePermissionHelper;
import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.commonslib.view.EditTextWithLabel;
import com.brideto.commonslib.view.SwitchWithLabel;
import com.brideto.commonslib.view.ToggleButtonWithScaledImage;
import com.brideto.devicedriverlib.drivers.DispatchConsumer;
import com.brideto.devicedriverlib.drivers.DriverType;
import com.brideto.devicedriverlib.softwareupdates.SoftwareUpdateButton;
import com.pepperm.cashbox.demo.R;

import eu.elnerex.mapi.opi.nl.state_machines.c_2;

import payment.driver.EvisConnectionType;
import payment.driver.PaymentProvider;

import java.util.List;
import java.util.Objects;

public final class PaymentMethodEditDialog extends FullscreenDialog {

    /**
     * Setters write straight into this object, so edits are kept even when confirm refuses to
     * close. When it is null, loadFromPaymentMethod leaves every view unfilled.
     */
    public final PaymentMethod paymentMethod;
    public EditTextWithLabel descriptionEditText;

    public ToggleButtonWithScaledImage statusActiveToggle;
    public ToggleButtonWithScaledImage statusInactiveToggle;
    public ToggleButtonWithScaledImage statusHiddenToggle;
    public SpinnerWithLabel driverTypeSpinner;
    public TextView driverDescription;

    public SoftwareUpdateButton softwareUpdateButton;

    /**
     * Provider-dependent inputs: loadFromPaymentMethod sets their label, content and visibility
     * per provider, and saving packs their values into description3.
     */
    public EditTextWithLabel configEditText;
    public EditTextWithLabel configEditText2;
    public EditTextWithLabel configEditText3;
    public DeviceDriverSelection deviceDriverSelection;

    public ButtonWithScaledImage functionTestButton;

    /**
     * Each switch is wired in onCreate to a SettingsCheckedListener with its own code, 0 to 4 in
     * field order, and is shown only for the providers that use it.
     */
    public SwitchWithLabel logOffAfterTransactionSwitch;
    public SwitchWithLabel disableEntryOnTerminalSwitch;
    public SwitchWithLabel enableRefundSwitch;
    public SwitchWithLabel enableCancelSwitch;
    public SwitchWithLabel enableEndOfDaySwitch;

    public ButtonWithScaledImage personalizationButton;
    public ButtonWithScaledImage tipConfigButton;

    /**
     * Stays null unless the owner activity is a ComponentActivity; it is handed to the software
     * update button either way.
     */
    public FilePermissionHelper filePermissionHelper = null;

    public PaymentMethodEditDialog(Context context, PaymentMethod method) {
        super(context);
        paymentMethod = method;
    }

    /**
     * Saves before any check, so a refused confirm still leaves the edits in the PaymentMethod.
     * The dialog closes only when the description has at least 2 characters and, trimmed and
     * compared ignoring case, differs from the localized cash label, and the provider checks below
     * pass.
     */
    public final void confirm() {
        saveConfigToPaymentMethod();

        // The length is taken before trimming, so a description of two spaces passes this check.
        if (descriptionEditText.getText() != null && descriptionEditText.getText().length() >= 2) {
            if (!descriptionEditText.getText().toString().trim().equalsIgnoreCase(DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_paymentMethodCash))) {
                // cases are ordinals of the selected payment provider
                switch (getSelectedDriverType().ordinal()) {
                    // Ordinal 2 needs at least 6 characters in the first config field: 12345 shows
                    // the merchant-ID toast and keeps the dialog open, while 123456 closes it.
                    case 2 -> {
                        Editable merchantId = configEditText.getText();
                        if ((merchantId != null ? merchantId : "").length() >= 6) {
                            dismiss();
                        } else {
                            AppUtils.showToastWithDuration(getContext(), R.string.txt_payment_merchantIDMissing, 2500);
                        }
                    }
                    // Ordinal 3 needs non-whitespace text in both config fields; a null Editable
                    // counts as empty.
                    case 3 -> {
                        Editable merchantId = configEditText.getText();
                        Editable secretKey = configEditText2.getText();
                        if (!(merchantId != null ? merchantId : "").toString().isBlank() && !(secretKey != null ? secretKey : "").toString().isBlank()) {
                            dismiss();
                        } else {
                            AppUtils.showToastWithDuration(getContext(), R.string.txt_payment_merchantIDMissing, 2500);
                        }
                    }
                    // Every other provider closes without further checks.
                    default -> dismiss();
                }
            } else {
                AppUtils.showToast(getContext(), R.string.txt_paymentMethodNonCashOnlyWarning);
            }
        } else {
            // The message's $1 placeholder is replaced with the required minimum, 2.
            AppUtils.showToastShort(getContext(), getContext().getString(R.string.txt_textLengthTooShort).replace("$1", "2"));
        }
    }

    /**
     * Maps the spinner's selected item back to a provider by comparing it with each selectable
     * type's display name; the first match wins. With nothing selected or no match the result is
     * GENERIC, so callers never receive null.
     */
    public final PaymentProvider getSelectedDriverType() {
        PaymentProvider result = PaymentProvider.GENERIC;
        for (PaymentProvider driverType : PaymentMethod.selectableTypes()) {
            Object selectedItem = driverTypeSpinner.findSelectedItem(true);
            if (selectedItem != null) {
                if (selectedItem.equals(driverType.getDisplayName())) {
                    result = driverType;
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Only fields that report a pending user edit are written, so untouched fields keep their
     * stored values. The provider branch follows the spinner's current selection, while the stored
     * type changes only when the spinner flags a refresh.
     */
    public final void saveConfigToPaymentMethod() {
        if (descriptionEditText.isPendingUserEdit()) {
            paymentMethod.setLabel(descriptionEditText.getTextSilently(true).toString());
        }

        if (driverTypeSpinner.isRefreshNeeded()) {
            paymentMethod.setType(getSelectedDriverType());
        }

        // cases are ordinals of the selected payment provider
        switch (getSelectedDriverType().ordinal()) {
            case 4 -> {
                if (configEditText.isPendingUserEdit()) {
                    paymentMethod.setDescription3(configEditText.getTextSilently(true).toString());
                }
            }
            case 2 -> {
                if (configEditText.isPendingUserEdit()) {
                    paymentMethod.setDescription3(configEditText.getTextSilently(true).toString());
                }
            }
            // Joins both trimmed values with a slash, so " M1 " and "K9" become M1/K9. Editing
            // either field rewrites both parts.
            case 3 -> {
                if (configEditText.isPendingUserEdit() || configEditText2.isPendingUserEdit()) {
                    paymentMethod.setDescription3(configEditText.getTextSilently(true).toString().trim()+"/"+configEditText2.getTextSilently(true).toString().trim());
                }
            }
            // Same scheme with three parts, ID, password and address, in the order
            // loadFromPaymentMethod splits them back out.
            case 8 -> {
                if (configEditText.isPendingUserEdit() || configEditText2.isPendingUserEdit() || configEditText3.isPendingUserEdit()) {
                    paymentMethod.setDescription3(configEditText.getTextSilently(true).toString().trim() +
                            "/" + configEditText2.getTextSilently(true).toString().trim() + "/" + configEditText3.getTextSilently(true).toString().trim());
                }
            }
            // Stores the driver ID and the address separated by a semicolon. Clearing the driver
            // selection stores an empty string, which drops the address as well.
            case 5 -> {
                if (deviceDriverSelection.isPendingUserEdit()) {
                    DriverType driverType = deviceDriverSelection.getSelectedDriver(true);
                    if (driverType != null) {
                        paymentMethod.setDescription3(driverType.getDriverId() + ";" + deviceDriverSelection.getAddress(true));
                    } else {
                        paymentMethod.setDescription3("");
                    }
                }
            }
            default -> {}
        }
        // Runs PaymentMethod's pending work once after all setters, even when nothing was written.
        PaymentMethod.runAllPending();
    }

    /**
     * Reads the view fields bound in onCreate, so it must not run before onCreate.
     */
    public final void loadFromPaymentMethod() {
        if (paymentMethod != null) {
            descriptionEditText.setTextKeepSelection(paymentMethod.getLabel(), true);
            for (int i = 0; i < driverTypeSpinner.getCount(); i++) {
                // If no spinner item equals the stored type's display name, the current selection
                // stays as it is.
                if (driverTypeSpinner.getItemAtPosition(i).equals(paymentMethod.getType().getDisplayName())) {
                    driverTypeSpinner.setSelectedPosition(i, false, true);
                    break;
                }
            }
            // A description resource ID of 0 means the provider has no description, so the text
            // view is hidden.
            if (paymentMethod.getType().getDescriptionResId() != 0) {
                driverDescription.setText(Html.fromHtml(DbUtility.resolveResourceString(DbUtility.resources, paymentMethod.getType().getDescriptionResId()), Html.FROM_HTML_MODE_LEGACY));
                driverDescription.setVisibility(View.VISIBLE);
            } else {
                driverDescription.setVisibility(View.GONE);
            }
            // For each of the three statuses handled, exactly one toggle ends up checked; for any
            // other status the toggles keep their previous state.
            switch (paymentMethod.getStatus()) {
                case ACTIVE -> {
                    statusActiveToggle.setChecked(true);
                    statusInactiveToggle.setChecked(false);
                    statusHiddenToggle.setChecked(false);
                }
                case INACTIVE -> {
                    statusActiveToggle.setChecked(false);
                    statusInactiveToggle.setChecked(true);
                    statusHiddenToggle.setChecked(false);
                }
                case INVISIBLE -> {
                    statusActiveToggle.setChecked(false);
                    statusInactiveToggle.setChecked(false);
                    statusHiddenToggle.setChecked(true);
                }
            }

            // hide all configuration elements by default
            softwareUpdateButton.setVisibility(View.GONE);
            configEditText.setVisibility(View.GONE);
            configEditText2.setVisibility(View.GONE);
            configEditText3.setVisibility(View.GONE);
            deviceDriverSelection.setVisibility(View.GONE);
            logOffAfterTransactionSwitch.setVisibility(View.GONE);
            disableEntryOnTerminalSwitch.setVisibility(View.GONE);
            enableRefundSwitch.setVisibility(View.GONE);
            enableCancelSwitch.setVisibility(View.GONE);
            enableEndOfDaySwitch.setVisibility(View.GONE);
            functionTestButton.setVisibility(View.GONE);
            tipConfigButton.setVisibility(View.GONE);
            personalizationButton.setVisibility(View.GONE);

            // The tip button depends only on the license, not on the provider, and none of the
            // cases below hides it again.
            if (LicenseManager.getLicensedCount() == 2 && LicenseManager.getLicenseVersion().isAtLeast(AndroidVersion.VERSION_4_0)) {
                tipConfigButton.setVisibility(View.VISIBLE);
            }

            // cases are ordinals of the selected payment provider
            switch (getSelectedDriverType().ordinal()) {
                // These providers share one set of controls: the function test button plus the
                // refund, cancel and end-of-day switches. The switches read isDefault, hasReceipt
                // and allowsChange respectively.
                case 7, 10, 12, 13, 14 -> {
                    configEditText.setVisibility(View.GONE);
                    functionTestButton.setVisibility(View.VISIBLE);
                    enableCancelSwitch.setVisibility(View.VISIBLE);
                    enableRefundSwitch.setVisibility(View.VISIBLE);
                    enableEndOfDaySwitch.setVisibility(View.VISIBLE);
                    enableRefundSwitch.setChecked(paymentMethod.isDefault(), false);
                    enableCancelSwitch.setChecked(paymentMethod.hasReceipt(), false);
                    enableEndOfDaySwitch.setChecked(paymentMethod.allowsChange(), false);
                }
                case 5 -> {
                    deviceDriverSelection.setVisibility(View.VISIBLE);
                    deviceDriverSelection.setDriverLabelText(getContext().getString(R.string.lbl_driverType));
                    deviceDriverSelection.setAddressLabelText(getContext().getString(R.string.lbl_driverAddress));
                    deviceDriverSelection.setDriverList(EvisConnectionType.values());

                    // The limit of 2 keeps any further semicolons inside the address, so D1;a;b
                    // gives driver D1 and address a;b. An empty stored string splits into one
                    // empty element, so the driver is set to the empty string and the address is
                    // left untouched.
                    String[] params = paymentMethod.getDescription3().split(";", 2);
                    if (params.length == 0) {
                        deviceDriverSelection.setSelectedDriver(null);
                    } else {
                        deviceDriverSelection.setSelectedDriver(params[0]);
                    }
                    if (params.length > 1) {
                        deviceDriverSelection.setAddress(params[1]);
                    }
                    functionTestButton.setVisibility(View.VISIBLE);
                }
                case 9 -> {
                    configEditText.setVisibility(View.GONE);
                    functionTestButton.setVisibility(View.VISIBLE);
                    // The personalization button is made visible in this case only, so the text
                    // set here is the one it shows.
                    personalizationButton.setText(R.string.txt_paymentMethodDriver_garnomex_personalisation);
                    enableRefundSwitch.setVisibility(View.VISIBLE);
                    enableCancelSwitch.setVisibility(View.VISIBLE);
                    enableRefundSwitch.setChecked(paymentMethod.isDefault(), false);
                    enableCancelSwitch.setChecked(paymentMethod.hasReceipt(), false);
                    personalizationButton.setVisibility(View.VISIBLE);
                }
                case 11 -> {
                    configEditText.setVisibility(View.GONE);
                    functionTestButton.setVisibility(View.VISIBLE);
                    enableCancelSwitch.setVisibility(View.VISIBLE);
                    enableEndOfDaySwitch.setVisibility(View.VISIBLE);
                    enableCancelSwitch.setChecked(paymentMethod.hasReceipt(), false);
                    enableEndOfDaySwitch.setChecked(paymentMethod.allowsChange(), false);
                }
                case 8 -> {
                    // split without a limit drops trailing empty parts, so T1// yields only T1.
                    // Any missing part keeps its default above, and the address falls back to a
                    // built-in value.
                    String[] p = paymentMethod.getDescription3().split("/");
                    String terminalID = "";
                    String password = "";
                    String terminalIP = "127.0.0.1:9990";

                    if (p.length > 0 && p[0] != null) {
                        terminalID = p[0].trim();
                    }
                    if (p.length > 1 && p[1] != null) {
                        password = p[1].trim();
                    }
                    if (p.length > 2 && p[2] != null) {
                        terminalIP = p[2].trim();
                    }

                    configEditText.setVisibility(View.VISIBLE);
                    configEditText.setLabel(DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_payment_terminalID) + " " + DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_id));
                    configEditText.setTextKeepSelection(terminalID, true);
                    configEditText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                    configEditText2.setVisibility(View.VISIBLE);
                    configEditText2.setLabel(DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_payment_terminalID) + " " + DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_password));
                    configEditText2.setText(password);
                    configEditText2.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                    configEditText3.setVisibility(View.VISIBLE);
                    configEditText3.setLabel(DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_driverAddress));
                    configEditText3.setText(terminalIP);
                    configEditText3.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                    functionTestButton.setVisibility(View.VISIBLE);
                }
                // The first config field shows description3 unchanged, and five switches are
                // filled from five different PaymentMethod getters.
                case 4 -> {
                    configEditText.setVisibility(View.VISIBLE);
                    configEditText.setLabel(DbUtility.resolveResourceString(DbUtility.resources, R.string.txt_paymentMethodDriver_zvt_ipaddress));
                    configEditText.setTextKeepSelection(paymentMethod.getDescription3(), true);
                    configEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                    functionTestButton.setVisibility(View.VISIBLE);
                    logOffAfterTransactionSwitch.setVisibility(View.VISIBLE);
                    disableEntryOnTerminalSwitch.setVisibility(View.VISIBLE);
                    enableRefundSwitch.setVisibility(View.VISIBLE);
                    enableCancelSwitch.setVisibility(View.VISIBLE);
                    enableEndOfDaySwitch.setVisibility(View.VISIBLE);

                    logOffAfterTransactionSwitch.setChecked(paymentMethod.isDefaultEnabled(), false);
                    disableEntryOnTerminalSwitch.setChecked(paymentMethod.isTipsAllowed(), false);
                    enableRefundSwitch.setChecked(paymentMethod.isDefault(), false);
                    enableCancelSwitch.setChecked(paymentMethod.hasReceipt(), false);
                    enableEndOfDaySwitch.setChecked(paymentMethod.allowsChange(), false);
                }
                case 2 -> {
                    configEditText.setVisibility(View.VISIBLE);
                    configEditText.setLabel(DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_payment_merchantID));
                    configEditText.setTextKeepSelection(paymentMethod.getDescription3(), true);
                    configEditText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                    functionTestButton.setVisibility(View.VISIBLE);
                }
                // Only the function test button is shown, and saving writes nothing
                // provider-specific for this provider.
                case 6 -> functionTestButton.setVisibility(View.VISIBLE);
                case 3 -> {
                    // Same slash scheme as ordinal 8, but with two parts, merchant ID and secret
                    // key, which saveConfigToPaymentMethod joins back the same way.
                    String[] p = paymentMethod.getDescription3().split("/");
                    String merchantId = "";
                    String secretKey = "";

                    if (p.length > 0 && p[0] != null) {
                        merchantId = p[0].trim();
                    }
                    if (p.length > 1 && p[1] != null) {
                        secretKey = p[1].trim();
                    }

                    configEditText.setVisibility(View.VISIBLE);
                    configEditText.setLabel(DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_payment_merchantID));
                    configEditText.setTextKeepSelection(merchantId, true);
                    configEditText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                    configEditText2.setVisibility(View.VISIBLE);
                    configEditText2.setLabel(DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_paymentMethodDriver_optipay_secretKey));
                    configEditText2.setText(secretKey);
                    configEditText2.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                    functionTestButton.setVisibility(View.VISIBLE);

                    softwareUpdateButton.setVisibility(View.VISIBLE);
                    // The permission helper may be null when the owner activity is not a
                    // ComponentActivity. The update check starts each time this provider's
                    // settings are loaded.
                    softwareUpdateButton.setUpdateParameters(
                            DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_install),
                            SettingKey.INSTALL_SERVER_BASEURL.n(),
                            SettingKey.TRUSTED_SERVER_CERTIFICATES.n(),
                            BrandConfig.ADDON_PACKAGE + "",
                            null,
                            null,
                            filePermissionHelper,
                            null);
                    softwareUpdateButton.checkForUpdates();
                }
                case 15 -> {
                    enableRefundSwitch.setVisibility(View.VISIBLE);
                    enableCancelSwitch.setVisibility(View.VISIBLE);
                    enableRefundSwitch.setChecked(paymentMethod.isDefault(), false);
                    enableCancelSwitch.setChecked(paymentMethod.hasReceipt(), false);
                    functionTestButton.setVisibility(View.VISIBLE);

                    softwareUpdateButton.checkForUpdates();
                }
                default -> {}
            }
        }
    }

    /**
     * Inflates the layout and binds every view. A missing ID throws a NullPointerException here
     * rather than later. requestWindowFeature comes before setContentView because Android rejects
     * window features once content has been set.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.fragment_paymentmethod_edit_dialog);

        descriptionEditText = Objects.requireNonNull(findViewById(R.id.descriptionEditText));

        statusActiveToggle = Objects.requireNonNull(findViewById(R.id.statusActiveTgBtn));
        statusInactiveToggle = Objects.requireNonNull(findViewById(R.id.statusInactiveTgBtn));
        statusHiddenToggle = Objects.requireNonNull(findViewById(R.id.statusHiddenTgBtn));
        driverTypeSpinner = Objects.requireNonNull(findViewById(R.id.driverTypeSpinner));
        driverDescription = Objects.requireNonNull(findViewById(R.id.driverDescriptionTextView));

        softwareUpdateButton = Objects.requireNonNull(findViewById(R.id.softwareUpdateBtn));

        configEditText = Objects.requireNonNull(findViewById(R.id.configEditText));
        configEditText2 = Objects.requireNonNull(findViewById(R.id.configEditText2));
        configEditText3 = Objects.requireNonNull(findViewById(R.id.configEditText3));
        deviceDriverSelection = Objects.requireNonNull(findViewById(R.id.deviceDriverSelection));
        functionTestButton = Objects.requireNonNull(findViewById(R.id.functionTestBtn));
        logOffAfterTransactionSwitch = Objects.requireNonNull(findViewById(R.id.logOffAfterTransactionSwitch));
        disableEntryOnTerminalSwitch = Objects.requireNonNull(findViewById(R.id.disableEntryOnTerminalSwitch));
        enableRefundSwitch = Objects.requireNonNull(findViewById(R.id.enableRefundSwitch));
        enableCancelSwitch = Objects.requireNonNull(findViewById(R.id.enableCancelSwitch));
        enableEndOfDaySwitch = Objects.requireNonNull(findViewById(R.id.enableEndOfDaySwitch));
        personalizationButton = Objects.requireNonNull(findViewById(R.id.personalizationBtn));

        tipConfigButton = Objects.requireNonNull(findViewById(R.id.tipConfigBtn));

        ButtonWithScaledImage closeButton = Objects.requireNonNull(findViewById(R.id.closeButton));

        // The helper is only created for a ComponentActivity owner (it registers an activity result); otherwise the field stays null.
        Activity owner = getOwnerActivity2();
        if (owner instanceof ComponentActivity componentActivity) {
            filePermissionHelper = FilePermissionHelper.create(componentActivity, new DispatchConsumer(17, this));
        }

        // Each PaymentMethodClickListener gets this dialog and a code for the control it serves: 4
        // to 6 for the status toggles, 0 for function test, 1 for personalization, 2 for tip
        // configuration and 3 for close.
        statusActiveToggle.setOnClickListener(new PaymentMethodClickListener(this, 4));
        statusInactiveToggle.setOnClickListener(new PaymentMethodClickListener(this, 5));
        statusHiddenToggle.setOnClickListener(new PaymentMethodClickListener(this, 6));

        // The spinner items are the selectable types that pass the filter, converted by the
        // mapping function. getSelectedDriverType and loadFromPaymentMethod compare these items
        // with display names.
        List driverTypeList = PaymentMethod.selectableTypes().stream().filter(new FilterPredicate(20)).
                map(new c_2(27)).toList();
        driverTypeSpinner.setAdapter(new IconTextAdapter(getContext(), driverTypeList));
        driverTypeSpinner.setOnItemSelectedListener(new PaymentResultHandler(this));
        driverDescription.setMovementMethod(LinkMovementMethod.getInstance()); // make the description links clickable

        functionTestButton.setOnClickListener(new PaymentMethodClickListener(this, 0));

        logOffAfterTransactionSwitch.setOnCheckedChangeListener(new SettingsCheckedListener(this, 0));
        disableEntryOnTerminalSwitch.setOnCheckedChangeListener(new SettingsCheckedListener(this, 1));
        enableRefundSwitch.setOnCheckedChangeListener(new SettingsCheckedListener(this, 2));
        enableCancelSwitch.setOnCheckedChangeListener(new SettingsCheckedListener(this, 3));
        enableEndOfDaySwitch.setOnCheckedChangeListener(new SettingsCheckedListener(this, 4));

        personalizationButton.setOnClickListener(new PaymentMethodClickListener(this, 1));

        tipConfigButton.setOnClickListener(new PaymentMethodClickListener(this, 2));

        closeButton.setOnClickListener(new PaymentMethodClickListener(this, 3));

        // Back presses go through the dialog's own dispatcher to a callback that holds this
        // dialog.
        BackPressCallback bpc = new BackPressCallback(24, this);
        getOnBackPressedDispatcher().addCallback(bpc);
    }

    /**
     * Reloads the views on every start, after onCreate has bound them, so a dialog shown again
     * reflects the PaymentMethod's current values.
     */
    @Override
    public final void onStart() {
        super.onStart();
        loadFromPaymentMethod();
    }

}
