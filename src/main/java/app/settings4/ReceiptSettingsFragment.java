/*
 * Shows and stores the receipt settings, with most widgets tied to one SettingKey. t inflates the
 * layout and binds the widget fields, and C attaches adapters and listeners. y reads every setting
 * into the widgets and then calls applyVisibility, x writes back only the widgets flagged as
 * changed, and u clears the fields. The methods that touch widgets therefore work only between t
 * and u. Which widgets appear depends on the licensed count, licensed feature 2, the license
 * version and some stored settings.
 */
package app.settings4;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.b0_2;

import app.dialogs.ActivityTextWatcher;
import app.db.CommonUtils;
import app.files2.Utility;
import app.notification.IconTextAdapter;
import app.product.Product;
import app.receipt.Receipt;
import app.settings3.AndroidVersion;
import app.settings3.LicenseManager;
import app.settings3.SettingKey;
import app.softwareupdate.DialogClickListener;
import ui.peripherals.DispatchCallback;

import com.brideto.cashbox.view.general.SpinnerWithLabel;
import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.commonslib.view.EditTextWithLabel;
import com.brideto.commonslib.view.NumberPickerWithLabel;
import com.brideto.commonslib.view.SwitchWithLabel;
import com.pepperm.cashbox.demo.R;

public class ReceiptSettingsFragment extends b0_2 {

    public EditTextWithLabel receiptNumberFormatEditText;
    /**
     * Preview of RECEIPT_NUMBER_NEXT formatted with the stored format. loadSettings fills it, and
     * saveSettings never reads it.
     */
    public EditTextWithLabel receiptNumberPreviewTextView;
    public TextView receiptNumberFormatWarningTextView;
    public SpinnerWithLabel receiptNumberHandlingSpinner;
    /**
     * Shown only when the stored RECEIPT_NUMBER_HANDLING is 1. Its clicks go to
     * DialogClickListener with code 5.
     */
    public ButtonWithScaledImage receiptNumberResetButton;

    public SpinnerWithLabel customerHandlingSpinner;

    public SwitchWithLabel pelsaVioAutoDisplaySwitch;

    public NumberPickerWithLabel receiptAgeHintMinutesPicker;
    public NumberPickerWithLabel receiptAgeWarningMinutesPicker;

    public SpinnerWithLabel productBookingActionSpinner;
    public EditTextWithLabel cancelReasonsEditText;
    public SwitchWithLabel receiptAutoCreateSwitch;
    public SwitchWithLabel productAutoCreateSwitch;

    public SwitchWithLabel cashDialogSwitch;
    public SwitchWithLabel manuallyCloseCashDialogSwitch;
    public SwitchWithLabel forceDrawerCloseSwitch;

    public SwitchWithLabel invoiceDisplaySwitch;
    public SwitchWithLabel productGroupAutoHomeSwitch;
    public SwitchWithLabel receiptAutoParkSwitch;
    public SwitchWithLabel receiptOptimizationSwitch;

    /**
     * Both listeners are created with code 16 and this fragment. spinnerSelectListener is shared
     * by the receipt number handling and customer handling spinners, and
     * productBookingActionSpinner gets no selection listener here.
     */
    public final ActivityTextWatcher formatChangeListener = new ActivityTextWatcher(16, this);
    public final DispatchCallback spinnerSelectListener = new DispatchCallback(16, this);

    @Override
    public final View t(LayoutInflater inflater, ViewGroup container) {
        // The view takes container's layout params but is not attached to it. The widget fields
        // bound below stay valid only until u clears them.
        View view = inflater.inflate(R.layout.fragment_basicsettings_receipts, container, false);

        receiptNumberFormatEditText = view.findViewById(R.id.receiptNumberFormatEditText);
        receiptNumberPreviewTextView = view.findViewById(R.id.receiptNumberPreviewTextView);

        receiptNumberFormatWarningTextView = view.findViewById(R.id.receiptNumberFormatWarningTextView);
        receiptNumberHandlingSpinner = view.findViewById(R.id.receiptNumberHandlingSpinner);
        receiptNumberResetButton = view.findViewById(R.id.receiptNumberResetBtn);

        customerHandlingSpinner = view.findViewById(R.id.customerHandlingSpinner);
        pelsaVioAutoDisplaySwitch = view.findViewById(R.id.enablePelsaVioAutoDisplaySwitch);

        receiptAgeHintMinutesPicker = view.findViewById(R.id.receiptAgeHintMinutesPicker);
        receiptAgeWarningMinutesPicker = view.findViewById(R.id.receiptAgeWarningMinutesPicker);

        productBookingActionSpinner = view.findViewById(R.id.productBookingActionSpinner);
        cancelReasonsEditText = view.findViewById(R.id.cancelReasonsEditText);

        receiptAutoCreateSwitch = view.findViewById(R.id.enableReceiptAutoCreateSwitch);
        productAutoCreateSwitch = view.findViewById(R.id.enableProductAutoCreateSwitch);

        cashDialogSwitch = view.findViewById(R.id.enableCashDialogSwitch);
        manuallyCloseCashDialogSwitch = view.findViewById(R.id.manuallyCloseCashDialogSwitch);
        forceDrawerCloseSwitch = view.findViewById(R.id.forceDrawerCloseSwitch);

        invoiceDisplaySwitch = view.findViewById(R.id.enableInvoiceDisplaySwitch);
        productGroupAutoHomeSwitch = view.findViewById(R.id.enableProductGroupAutoHomeSwitch);
        receiptAutoParkSwitch = view.findViewById(R.id.enableReceiptAutoParkAfterPaymentSwitch);
        receiptOptimizationSwitch = view.findViewById(R.id.enableReceiptOptimizationAfterPayment);
        return view;
    }

    @Override
    public final void C(View view, Bundle b) {
        receiptNumberFormatEditText.textWatcher = formatChangeListener;
        // The format warning starts hidden, and neither loadSettings nor applyVisibility changes
        // it.
        receiptNumberFormatWarningTextView.setVisibility(View.GONE);

        // Array order defines the stored values. loadSettings selects position
        // RECEIPT_NUMBER_HANDLING.getInt(), and saveSettings stores the selected position. Value 1
        // is therefore txt_receiptNumberHandling_manual, and reordering these ids would change
        // what existing values mean.
        int[] receiptNumberHandlingLabelIds = new int[]{R.string.txt_receiptNumberHandling_none, R.string.txt_receiptNumberHandling_manual, R.string.txt_receiptNumberHandling_daldaFen, R.string.txt_receiptNumberHandling_daily, R.string.txt_receiptNumberHandling_yearly};
        receiptNumberHandlingSpinner.setAdapter(new IconTextAdapter(view.getContext(), receiptNumberHandlingLabelIds));
        receiptNumberHandlingSpinner.setOnItemSelectedListener(spinnerSelectListener);

        receiptNumberResetButton.setOnClickListener(new DialogClickListener(5, this));

        // The same position-as-value rule applies here. Position 0, txt_customerHandling_none, is
        // the value applyVisibility tests to keep the receipt age pickers hidden.
        int[] customerHandlingLabelIds = new int[]{R.string.txt_customerHandling_none, R.string.txt_customerHandling_optional, R.string.txt_customerHandling_mandatory, R.string.txt_customerHandling_mandatorySingletonOptional, R.string.txt_customerHandling_mandatorySingletonForce};
        customerHandlingSpinner.setAdapter(new IconTextAdapter(view.getContext(), customerHandlingLabelIds));
        customerHandlingSpinner.setOnItemSelectedListener(spinnerSelectListener);

        // Product.bookingFocusLabels must follow the same order as the stored
        // PRODUCT_BOOKING_FOCUS values, since positions are saved directly.
        productBookingActionSpinner.setAdapter(new IconTextAdapter(view.getContext(), Product.bookingFocusLabels));
    }

    /**
     * Sets each optional widget's visibility from the license state and a few stored SettingKey
     * values, not from the widgets' current input. A widget shows if the licensed-count branch or
     * the feature 2 block turns it on. The one exception is feature 2 with count 0, which hides
     * the cash dialog pair again. Example: count 3 without feature 2 shows only the customer
     * spinner, cancel reasons and the manual close switch.
     */
    public final void applyVisibility() {
        // Hide everything first, then show what the current license allows
        receiptNumberFormatEditText.setVisibility(View.GONE);
        receiptNumberPreviewTextView.setVisibility(View.GONE);
        receiptNumberHandlingSpinner.setVisibility(View.GONE);
        receiptNumberResetButton.setVisibility(View.GONE);

        customerHandlingSpinner.setVisibility(View.GONE);
        pelsaVioAutoDisplaySwitch.setVisibility(View.GONE);

        receiptAgeHintMinutesPicker.setVisibility(View.GONE);
        receiptAgeWarningMinutesPicker.setVisibility(View.GONE);

        productBookingActionSpinner.setVisibility(View.GONE);

        cancelReasonsEditText.setVisibility(View.GONE);
        receiptAutoCreateSwitch.setVisibility(View.GONE);
        productAutoCreateSwitch.setVisibility(View.GONE);

        cashDialogSwitch.setVisibility(View.GONE);
        manuallyCloseCashDialogSwitch.setVisibility(View.GONE);
        forceDrawerCloseSwitch.setVisibility(View.GONE);

        invoiceDisplaySwitch.setVisibility(View.GONE);
        productGroupAutoHomeSwitch.setVisibility(View.GONE);
        receiptAutoParkSwitch.setVisibility(View.GONE);
        receiptOptimizationSwitch.setVisibility(View.GONE);

        // Counts other than 0 to 3, including negatives, leave every widget hidden unless feature
        // 2 is licensed.
        int addonCount = LicenseManager.getLicensedCount();
        switch (addonCount) {
            case 0:
                receiptAutoCreateSwitch.setVisibility(View.VISIBLE);
                cashDialogSwitch.setVisibility(View.VISIBLE);
                manuallyCloseCashDialogSwitch.setVisibility(View.VISIBLE);
                break;

            case 1:
                customerHandlingSpinner.setVisibility(View.VISIBLE);
                receiptAutoCreateSwitch.setVisibility(View.VISIBLE);
                cashDialogSwitch.setVisibility(View.VISIBLE);
                manuallyCloseCashDialogSwitch.setVisibility(View.VISIBLE);
                break;

            case 2:
                receiptNumberFormatEditText.setVisibility(View.VISIBLE);
                receiptNumberPreviewTextView.setVisibility(View.VISIBLE);
                receiptNumberHandlingSpinner.setVisibility(View.VISIBLE);
                // Reads the stored handling value, not the spinner's current selection; 1 is the
                // manual position.
                if (SettingKey.RECEIPT_NUMBER_HANDLING.getInt() == 1) {
                    receiptNumberResetButton.setVisibility(View.VISIBLE);
                }

                customerHandlingSpinner.setVisibility(View.VISIBLE);
                productBookingActionSpinner.setVisibility(View.VISIBLE);

                receiptAutoCreateSwitch.setVisibility(View.VISIBLE);
                cashDialogSwitch.setVisibility(View.VISIBLE);
                manuallyCloseCashDialogSwitch.setVisibility(View.VISIBLE);

                productGroupAutoHomeSwitch.setVisibility(View.VISIBLE);
                receiptAutoParkSwitch.setVisibility(View.VISIBLE);

                // Each version check stands alone. For example, a license that passes the
                // VERSION_3_4 and VERSION_3_5 checks but not the later ones shows cancel reasons,
                // the PelsaVio and invoice switches and, when CUSTOMER_HANDLING is not 0, the age
                // pickers. It does not show product autocreate, drawer close or receipt
                // optimization.
                if (LicenseManager.getLicenseVersion().isAtLeast(AndroidVersion.VERSION_3_4)) {
                    cancelReasonsEditText.setVisibility(View.VISIBLE);
                }

                if (LicenseManager.getLicenseVersion().isAtLeast(AndroidVersion.VERSION_3_5)) {
                    pelsaVioAutoDisplaySwitch.setVisibility(View.VISIBLE);
                    invoiceDisplaySwitch.setVisibility(View.VISIBLE);
                }

                // The age pickers also need customer handling enabled in stored settings; with
                // CUSTOMER_HANDLING 0 they stay hidden whatever the license.
                if (LicenseManager.getLicenseVersion().isAtLeast(AndroidVersion.VERSION_3_5) && SettingKey.CUSTOMER_HANDLING.getInt() != 0) {
                    receiptAgeHintMinutesPicker.setVisibility(View.VISIBLE);
                    receiptAgeWarningMinutesPicker.setVisibility(View.VISIBLE);
                }

                if (LicenseManager.getLicenseVersion().isAtLeast(AndroidVersion.VERSION_3_6)) {
                    productAutoCreateSwitch.setVisibility(View.VISIBLE);
                }

                if (LicenseManager.getLicenseVersion().isAtLeast(AndroidVersion.VERSION_3_7)) {
                    forceDrawerCloseSwitch.setVisibility(View.VISIBLE);
                }

                if (LicenseManager.getLicenseVersion().isAtLeast(AndroidVersion.VERSION_4_4)) {
                    receiptOptimizationSwitch.setVisibility(View.VISIBLE);
                }
                break;

            // This is the only count branch that shows cancel reasons without a version check and
            // leaves the cash dialog switch hidden.
            case 3:
                customerHandlingSpinner.setVisibility(View.VISIBLE);
                cancelReasonsEditText.setVisibility(View.VISIBLE);
                manuallyCloseCashDialogSwitch.setVisibility(View.VISIBLE);
                break;
        }

        // Licensed feature 2 additionally shows the extended receipt settings
        if (LicenseManager.hasLicensedFeature(2)) {
            // This block never hides what the count branch showed, except for the cash dialog pair
            // below. It does not show the age pickers or the product autocreate, drawer close and
            // invoice switches, which only count 2 can show.
            receiptNumberFormatEditText.setVisibility(View.VISIBLE);
            receiptNumberPreviewTextView.setVisibility(View.VISIBLE);
            receiptNumberHandlingSpinner.setVisibility(View.VISIBLE);
            if (SettingKey.RECEIPT_NUMBER_HANDLING.getInt() == 1) {
                receiptNumberResetButton.setVisibility(View.VISIBLE);
            }

            customerHandlingSpinner.setVisibility(View.VISIBLE);
            pelsaVioAutoDisplaySwitch.setVisibility(View.VISIBLE);

            productBookingActionSpinner.setVisibility(View.VISIBLE);

            cancelReasonsEditText.setVisibility(View.VISIBLE);

            productGroupAutoHomeSwitch.setVisibility(View.VISIBLE);
            receiptAutoParkSwitch.setVisibility(View.VISIBLE);
            receiptOptimizationSwitch.setVisibility(View.VISIBLE);

            // With count 0 this hides the cash dialog and manual close switches shown by case 0,
            // leaving receipt autocreate as the only case 0 widget still visible.
            if (LicenseManager.getLicensedCount() == 0) {
                cashDialogSwitch.setVisibility(View.GONE);
                manuallyCloseCashDialogSwitch.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Refills every widget from stored settings and recomputes visibility on each run, so a
     * changed license is reflected the next time this runs.
     */
    @Override
    public final void y() {
        a0 = true;
        loadSettings();
    }

    /**
     * Saves through saveSettings, which skips unchanged widgets, so running it with no edits
     * writes nothing.
     */
    @Override
    public final void x() {
        a0 = true;
        saveSettings();
    }

    /**
     * Drops the widget references. loadSettings, saveSettings and applyVisibility must not run
     * after this until t binds the fields again.
     */
    @Override
    public final void u() {
        a0 = true;
        receiptNumberFormatEditText = null;
        receiptNumberPreviewTextView = null;

        receiptNumberFormatWarningTextView = null;
        receiptNumberHandlingSpinner = null;
        receiptNumberResetButton = null;

        customerHandlingSpinner = null;
        pelsaVioAutoDisplaySwitch = null;

        receiptAgeHintMinutesPicker = null;
        receiptAgeWarningMinutesPicker = null;

        productBookingActionSpinner = null;
        cancelReasonsEditText = null;
        receiptAutoCreateSwitch = null;
        productAutoCreateSwitch = null;

        cashDialogSwitch = null;
        manuallyCloseCashDialogSwitch = null;
        forceDrawerCloseSwitch = null;

        invoiceDisplaySwitch = null;
        productGroupAutoHomeSwitch = null;
        receiptAutoParkSwitch = null;
        receiptOptimizationSwitch = null;
    }

    /**
     * Supplies a fallback when a setting defines no bound, and unboxes a non-null value unchanged.
     * For example, null with default 0 gives 0, and 120 gives 120.
     */
    private static int getValueWithDefault(Integer value, int defaultValue) {
        return value == null ? defaultValue : value;
    }

    public final void loadSettings() {
        // The text is set first and then read back from the widget, so the preview uses exactly
        // what the edit field holds; a null text becomes an empty format.
        receiptNumberFormatEditText.setTextValue(SettingKey.RECEIPT_NUMBER_FORMATTING.getString(), true);
        CharSequence formatText = receiptNumberFormatEditText.getText();
        String format = (formatText == null ? "" : formatText).toString();
        int nextNumber = SettingKey.RECEIPT_NUMBER_NEXT.getInt();
        String number = Utility.formatNumber(nextNumber, format);
        // Falls back to the plain decimal number when formatting yields nothing. For example, next
        // number 42 with a format that produces an empty result previews as 42.
        if (number.length() <= 0) {
            number = Integer.toString(nextNumber);
        }
        receiptNumberPreviewTextView.setText(number);
        receiptNumberHandlingSpinner.setSelectedPosition(SettingKey.RECEIPT_NUMBER_HANDLING.getInt(), false, true);

        customerHandlingSpinner.setSelectedPosition(SettingKey.CUSTOMER_HANDLING.getInt(), false, true);
        pelsaVioAutoDisplaySwitch.setCheckedState(SettingKey.ENABLE_PELSAVIO_AUTO_DISPLAY.getBoolean(), true);

        // The bounds come from the setting itself, with 0 and Integer.MAX_VALUE where it defines
        // none, and are set before the stored value.
        receiptAgeHintMinutesPicker.setMinValue(getValueWithDefault(SettingKey.RECEIPT_AGE_HINT_MINUTES.minValue, 0));
        receiptAgeHintMinutesPicker.setMaxValue(getValueWithDefault(SettingKey.RECEIPT_AGE_HINT_MINUTES.maxValue, Integer.MAX_VALUE));
        receiptAgeHintMinutesPicker.setValue(SettingKey.RECEIPT_AGE_HINT_MINUTES.getInt(), false, true);
        receiptAgeHintMinutesPicker.setSuffixText(j(R.string.lbl_minutesShort));

        receiptAgeWarningMinutesPicker.setMinValue(getValueWithDefault(SettingKey.RECEIPT_AGE_WARNING_MINUTES.minValue, 0));
        receiptAgeWarningMinutesPicker.setMaxValue(getValueWithDefault(SettingKey.RECEIPT_AGE_WARNING_MINUTES.maxValue, Integer.MAX_VALUE));
        receiptAgeWarningMinutesPicker.setValue(SettingKey.RECEIPT_AGE_WARNING_MINUTES.getInt(), false, true);
        receiptAgeWarningMinutesPicker.setSuffixText(j(R.string.lbl_minutesShort));

        productBookingActionSpinner.setSelectedPosition(SettingKey.PRODUCT_BOOKING_FOCUS.getInt(), false, true);
        cancelReasonsEditText.setTextValue(SettingKey.CANCEL_REASON_TEXTS.getString(), true);

        receiptAutoCreateSwitch.setCheckedState(SettingKey.ENABLE_RECEIPT_AUTOCREATE.getBoolean(), true);
        productAutoCreateSwitch.setCheckedState(SettingKey.ENABLE_PRODUCT_AUTOCREATE.getBoolean(), true);

        cashDialogSwitch.setCheckedState(SettingKey.ENABLE_CASH_DIALOG.getBoolean(), true);
        manuallyCloseCashDialogSwitch.setCheckedState(SettingKey.MANUALLY_CLOSE_CASH_CALC.getBoolean(), true);
        forceDrawerCloseSwitch.setCheckedState(SettingKey.ENABLE_FORCE_DRAWER_CLOSE.getBoolean(), true);

        invoiceDisplaySwitch.setCheckedState(SettingKey.ENABLE_INVOICE_AUTO_DISPLAY.getBoolean(), true);
        productGroupAutoHomeSwitch.setCheckedState(SettingKey.ENABLE_PRODUCTGROUP_AUTO_HOME.getBoolean(), true);
        receiptAutoParkSwitch.setCheckedState(SettingKey.ENABLE_RECEIPT_AUTO_PARK_AFTER_PAYMENT.getBoolean(), true);
        receiptOptimizationSwitch.setCheckedState(SettingKey.ENABLE_RECEIPT_OPTIMIZATION_AFTER_PAYMENT.getBoolean(), true);

        // Runs last, so each load also refreshes which widgets the license allows.
        applyVisibility();
    }

    /**
     * Writes back only widgets whose change flag is set: pendingUserEdit for text fields,
     * refreshNeeded for spinners, dirty for switches and pickers. A widget left unchanged leaves
     * its setting as stored.
     */
    public final void saveSettings() {
        if (receiptNumberFormatEditText.pendingUserEdit) {
            CommonUtils.saveLabelText(receiptNumberFormatEditText, true, SettingKey.RECEIPT_NUMBER_FORMATTING, true);
        }
        if (receiptNumberHandlingSpinner.refreshNeeded) {
            // The selected position is stored as the setting's integer, matching the label order
            // set up in C.
            SettingKey.RECEIPT_NUMBER_HANDLING.setInt(receiptNumberHandlingSpinner.findSelectedPosition(true));
        }

        if (customerHandlingSpinner.refreshNeeded) {
            SettingKey.CUSTOMER_HANDLING.setInt(customerHandlingSpinner.findSelectedPosition(true));
        }
        if (pelsaVioAutoDisplaySwitch.dirty) {
            SettingKey.ENABLE_PELSAVIO_AUTO_DISPLAY.setBoolean(pelsaVioAutoDisplaySwitch.isChecked(true));
        }

        if (receiptAgeHintMinutesPicker.dirty) {
            // The picker's parsed value is cast to int before it is stored.
            SettingKey.RECEIPT_AGE_HINT_MINUTES.setInt((int) receiptAgeHintMinutesPicker.parseValue(true));
        }
        if (receiptAgeWarningMinutesPicker.dirty) {
            SettingKey.RECEIPT_AGE_WARNING_MINUTES.setInt((int) receiptAgeWarningMinutesPicker.parseValue(true));
        }

        if (productBookingActionSpinner.refreshNeeded) {
            SettingKey.PRODUCT_BOOKING_FOCUS.setInt(productBookingActionSpinner.findSelectedPosition(true));
        }
        if (cancelReasonsEditText.pendingUserEdit) {
            CommonUtils.saveLabelText(cancelReasonsEditText, true, SettingKey.CANCEL_REASON_TEXTS, true);
        }
        if (receiptAutoCreateSwitch.dirty) {
            SettingKey.ENABLE_RECEIPT_AUTOCREATE.setBoolean(receiptAutoCreateSwitch.isChecked(true));
        }
        if (productAutoCreateSwitch.dirty) {
            SettingKey.ENABLE_PRODUCT_AUTOCREATE.setBoolean(productAutoCreateSwitch.isChecked(true));
        }

        if (cashDialogSwitch.dirty) {
            SettingKey.ENABLE_CASH_DIALOG.setBoolean(cashDialogSwitch.isChecked(true));
        }
        if (manuallyCloseCashDialogSwitch.dirty) {
            SettingKey.MANUALLY_CLOSE_CASH_CALC.setBoolean(manuallyCloseCashDialogSwitch.isChecked(true));
        }
        if (forceDrawerCloseSwitch.dirty) {
            SettingKey.ENABLE_FORCE_DRAWER_CLOSE.setBoolean(forceDrawerCloseSwitch.isChecked(true));
        }

        if (invoiceDisplaySwitch.dirty) {
            SettingKey.ENABLE_INVOICE_AUTO_DISPLAY.setBoolean(invoiceDisplaySwitch.isChecked(true));
        }
        if (productGroupAutoHomeSwitch.dirty) {
            SettingKey.ENABLE_PRODUCTGROUP_AUTO_HOME.setBoolean(productGroupAutoHomeSwitch.isChecked(true));
        }
        if (receiptAutoParkSwitch.dirty) {
            SettingKey.ENABLE_RECEIPT_AUTO_PARK_AFTER_PAYMENT.setBoolean(receiptAutoParkSwitch.isChecked(true));
        }
        if (receiptOptimizationSwitch.dirty) {
            SettingKey.ENABLE_RECEIPT_OPTIMIZATION_AFTER_PAYMENT.setBoolean(receiptOptimizationSwitch.isChecked(true));
        }
    }
}
