/*
 * Settings screen for receipt printing. It inflates the layout and caches its widgets, loads
 * stored setting values into them, writes back only the values the user changed, and opens a print
 * template editor on a preview printer. The widget fields are filled in t and cleared in u, so
 * updateViews and saveSettings may only run between those two calls. y reloads the widgets through
 * updateViews and x persists them through saveSettings. The template buttons go through
 * PrintTemplateClickListener, which calls saveSettings, obtainPrintJob and showPrintFormDialog in
 * that order, and updateViews decides which widgets are visible from the license checks.
 */
package app.settings4;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import app.cashbox.data.Printer2;
import app.cashbox.data.ProtocolEntry;
import app.db.CommonUtils;
import app.settings3.AndroidVersion;
import app.settings3.EntityType;
import app.settings3.LicenseManager;
import app.settings3.SettingKey;
import app.timerecord.DismissHandler;
import app.ui.usergroups.ToggleCheckedListener;
import app.view.PrintFormEditDialog;

import com.brideto.cashbox.model.printforms.PrintForm;
import com.brideto.cashbox.view.general.imagepicker.ImageViewWithLabel;
import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.commonslib.view.EditTextWithLabel;
import com.brideto.commonslib.view.SwitchWithLabel;
import com.brideto.devicedriverlib.printer.ByteArrayMap;
import com.pepperm.cashbox.demo.R;

import java.util.Iterator;

public class BasicPrintingSettingsFragment extends androidx.fragment.app.b0_2 {
    /**
     * Each widget field is assigned from the inflated layout in t and set back to null in u; every
     * other instance method here dereferences them without a null check.
     */
    public EditTextWithLabel emailSenderAddressEdit;
    public EditTextWithLabel emailAddressEdit;
    public ImageViewWithLabel logoImageView;
    public EditTextWithLabel headerEdit;
    public EditTextWithLabel footerEdit;
    public ButtonWithScaledImage addonTemplateButton;
    public ButtonWithScaledImage productInfoTemplateButton;
    public SwitchWithLabel voucherPrintSwitch;
    public SwitchWithLabel receiptAutoParkSwitch;
    public SwitchWithLabel invoicePrintSwitch;

    /**
     * Returns the first active printer whose invoicePrintEnabled flag is set. If no printer
     * qualifies, it builds a throwaway printer with a paper width of 40. dummyReceipt only affects
     * that throwaway printer: when true, it turns on logo, header, footer, customer and QR code
     * printing. A real printer is returned unchanged either way.
     */
    public static Printer2 obtainPrintJob(boolean dummyReceipt) {
        Printer2 newPrinter = null;
        // The loop stops at the first match, so when two printers have invoice printing enabled,
        // the one earlier in listActivePrinters wins.
        Iterator it = Printer2.listActivePrinters().iterator();
        while (true) {
            if (!it.hasNext()) {
                break;
            }
            Printer2 p = (Printer2) it.next();
            if (p.invoicePrintEnabled) {
                newPrinter = p;
                break;
            }
        }
        if (newPrinter == null) {
            // No matching printer configured: use a temporary printer for the preview
            ProtocolEntry.disableLogging();
            Printer2 printer = new Printer2(9999999L);
            printer.setPaperWidth(40);
            if (dummyReceipt) {
                printer.setLogoPrintEnabled(true);
                printer.setHeaderTextPrintEnabled(true);
                printer.setFooterTextPrintEnabled(true);
                printer.setCustomerPrintEnabled(true);
                printer.setQRCodeEnabled(true);
            }
            newPrinter = printer;
            ProtocolEntry.enableLogging();
        }
        return newPrinter;
    }

    @Override
    public final View t(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.fragment_basicsettings_printing, container, false);
        this.logoImageView = (ImageViewWithLabel) view.findViewById(R.id.printLogoImageView);
        this.headerEdit = (EditTextWithLabel) view.findViewById(R.id.printHeaderEditText);
        this.footerEdit = (EditTextWithLabel) view.findViewById(R.id.printFooterEditText);
        this.addonTemplateButton = (ButtonWithScaledImage) view.findViewById(R.id.addonPrintTemplateEditBtn);
        this.productInfoTemplateButton = (ButtonWithScaledImage) view.findViewById(R.id.productInfoPrintTemplateEditBtn);
        this.voucherPrintSwitch = (SwitchWithLabel) view.findViewById(R.id.enableVoucherPrintSwitch);
        this.receiptAutoParkSwitch = (SwitchWithLabel) view.findViewById(R.id.enableReceiptAutoParkSwitch);
        this.invoicePrintSwitch = (SwitchWithLabel) view.findViewById(R.id.enableInvoicePrintSwitch);
        this.emailAddressEdit = (EditTextWithLabel) view.findViewById(R.id.emailAddressEditText);
        this.emailSenderAddressEdit = (EditTextWithLabel) view.findViewById(R.id.emailSenderAddressEditText);
        return view;
    }

    @Override
    public final void onViewCreated(View view, Bundle savedInstanceState) {
        String documentsLabel = getString(R.string.lbl_documents);
        EntityType entityType = EntityType.BASICSETTING;
        // The logo picker is set up in sequence: launcher and callbacks under the BASICSETTING
        // entity type, then an icons option, then gallery and camera sources, with resetOptions
        // called only after all options are added.
        this.logoImageView.setLauncher(entityType, documentsLabel);
        this.logoImageView.setCallbacks(entityType);
        this.logoImageView.setOptionsText("icons", getString(R.string.lbl_icons));
        this.logoImageView.addGalleryOption();
        this.logoImageView.addCameraOption();
        this.logoImageView.resetOptions();
        // Both template buttons share one listener class, told apart by mode: 0 edits the addon
        // text and 1 falls into the product info branch.
        this.addonTemplateButton.setOnClickListener(new PrintTemplateClickListener(this, 0));
        this.productInfoTemplateButton.setOnClickListener(new PrintTemplateClickListener(this, 1));
        this.voucherPrintSwitch.setOnCheckedChangeListener(new ToggleCheckedListener(6, this));
    }

    @Override
    public final void y() {
        a0 = true;
        updateViews();
    }

    @Override
    public final void x() {
        a0 = true;
        saveSettings();
    }

    /**
     * Persists only the widgets whose own change flag is set (pathChanged, pendingUserEdit or
     * dirty), so untouched fields never overwrite stored values and a screen with no edits writes
     * nothing. It is called from x and also before a template dialog opens, so edits on this
     * screen are stored first.
     */
    public final void saveSettings() {
        if (this.logoImageView.pathChanged) {
            SettingKey.PRINTER_LOGO_FILEPATH.setValue(this.logoImageView.getPathOrEmpty(true), true);
        }
        if (this.headerEdit.pendingUserEdit) {
            CommonUtils.saveLabelText(this.headerEdit, true, SettingKey.HEADER_TEXT, true);
        }
        if (this.footerEdit.pendingUserEdit) {
            CommonUtils.saveLabelText(this.footerEdit, true, SettingKey.FOOTER_TEXT, true);
        }
        if (this.receiptAutoParkSwitch.dirty) {
            SettingKey.ENABLE_RECEIPT_AUTOPARK.setBoolean(this.receiptAutoParkSwitch.isChecked(true));
        }
        if (this.invoicePrintSwitch.dirty) {
            SettingKey.ENABLE_INVOICE_PRINT.setBoolean(this.invoicePrintSwitch.isChecked(true));
        }
        if (this.voucherPrintSwitch.dirty) {
            SettingKey.ENABLE_VOUCHER_PRINT.setBoolean(this.voucherPrintSwitch.isChecked(true));
        }
        if (this.emailAddressEdit.pendingUserEdit) {
            CommonUtils.saveLabelText(this.emailAddressEdit, true, SettingKey.EMAIL_ADDRESS, true);
        }
        if (this.emailSenderAddressEdit.pendingUserEdit) {
            CommonUtils.saveLabelText(this.emailSenderAddressEdit, true, SettingKey.EMAIL_SENDER_ADDRESS, true);
        }
    }

    @Override
    public final void u() {
        a0 = true;
        this.logoImageView = null;
        this.headerEdit = null;
        this.footerEdit = null;
        this.addonTemplateButton = null;
        this.productInfoTemplateButton = null;
        this.voucherPrintSwitch = null;
        this.receiptAutoParkSwitch = null;
        this.invoicePrintSwitch = null;
        this.emailAddressEdit = null;
        this.emailSenderAddressEdit = null;
    }

    /**
     * Opens a PrintFormEditDialog seeded with the setting's current value as its content, along
     * with the printer, form and print data for the preview. The dismiss handler receives the
     * dialog and the same setting key that supplied the content.
     */
    public final void showPrintFormDialog(Printer2 printer, PrintForm printForm, ByteArrayMap byteArrayMap, SettingKey settingKey) {
        PrintFormEditDialog printFormEditDialog = new PrintFormEditDialog(H());
        printFormEditDialog.printer = printer;
        printFormEditDialog.printForm = printForm;
        printFormEditDialog.setContent(settingKey.getValue());
        printFormEditDialog.printData = byteArrayMap;
        printFormEditDialog.setOnDismissListener(new DismissHandler(10, this, printFormEditDialog, settingKey));
        printFormEditDialog.show();
    }

    /**
     * Copies every stored setting into its widget. It then forces auto-park off while voucher
     * printing is checked, and finally sets visibility according to the license.
     */
    public final void updateViews() {
        this.logoImageView.setImagePath(SettingKey.PRINTER_LOGO_FILEPATH.getValue(), 200, -1, true);
        this.headerEdit.setTextKeepSelection(SettingKey.HEADER_TEXT.getValue(), true);
        this.footerEdit.setTextKeepSelection(SettingKey.FOOTER_TEXT.getValue(), true);
        this.voucherPrintSwitch.setChecked(SettingKey.ENABLE_VOUCHER_PRINT.getBoolean(), true);
        this.receiptAutoParkSwitch.setChecked(SettingKey.ENABLE_RECEIPT_AUTOPARK.getBoolean(), true);
        this.invoicePrintSwitch.setChecked(SettingKey.ENABLE_INVOICE_PRINT.getBoolean(), true);
        this.emailAddressEdit.setTextKeepSelection(SettingKey.EMAIL_ADDRESS.getValue(), true);
        this.emailSenderAddressEdit.setTextKeepSelection(SettingKey.EMAIL_SENDER_ADDRESS.getValue(), true);
        SwitchWithLabel switchWithLabel = this.voucherPrintSwitch;
        // With voucher printing checked, auto-park is unchecked and locked; otherwise auto-park is
        // re-enabled and keeps the value just loaded from settings.
        if (switchWithLabel.isChecked(false)) {
            this.receiptAutoParkSwitch.setChecked(false, false);
            this.receiptAutoParkSwitch.setEnabled(false);
        } else {
            this.receiptAutoParkSwitch.setEnabled(true);
        }
        // 8 and 0 are Android's View.GONE and View.VISIBLE. Every license-dependent widget is
        // hidden first and then selectively shown; headerEdit and footerEdit are never touched
        // here, so they keep the layout's visibility.
        this.logoImageView.setVisibility(8);
        this.addonTemplateButton.setVisibility(8);
        this.productInfoTemplateButton.setVisibility(8);
        this.voucherPrintSwitch.setVisibility(8);
        this.receiptAutoParkSwitch.setVisibility(8);
        this.invoicePrintSwitch.setVisibility(8);
        this.emailAddressEdit.setVisibility(8);
        this.emailSenderAddressEdit.setVisibility(8);
        // Example: a count of 2 with a license version of at least VERSION_3_4 but below
        // VERSION_3_5 shows the logo, the three switches, both email fields and the addon button,
        // but not the product info button. A count of 3 shows only the logo, and any value outside
        // 0 to 3 leaves everything hidden.
        switch (LicenseManager.getLicensedCount()) {
            case 0:
                this.voucherPrintSwitch.setVisibility(0);
                this.receiptAutoParkSwitch.setVisibility(0);
                this.invoicePrintSwitch.setVisibility(0);
                break;
            case 1:
                this.voucherPrintSwitch.setVisibility(0);
                this.receiptAutoParkSwitch.setVisibility(0);
                this.invoicePrintSwitch.setVisibility(0);
                this.emailAddressEdit.setVisibility(0);
                this.emailSenderAddressEdit.setVisibility(0);
                break;
            case 2:
                this.logoImageView.setVisibility(0);
                this.voucherPrintSwitch.setVisibility(0);
                this.receiptAutoParkSwitch.setVisibility(0);
                this.invoicePrintSwitch.setVisibility(0);
                this.emailAddressEdit.setVisibility(0);
                this.emailSenderAddressEdit.setVisibility(0);
                if (LicenseManager.getLicenseVersion().isAtLeast(AndroidVersion.VERSION_3_4)) {
                    this.addonTemplateButton.setVisibility(0);
                }
                if (LicenseManager.getLicenseVersion().isAtLeast(AndroidVersion.VERSION_3_5)) {
                    this.productInfoTemplateButton.setVisibility(0);
                    break;
                }
                break;
            case 3:
                this.logoImageView.setVisibility(0);
                break;
        }
        // Feature 2 is applied after the switch and overrides it: the logo and recipient email
        // become visible regardless of count. With a count of 0, the voucher and auto-park
        // switches are hidden again, so only the invoice switch from case 0 remains.
        if (LicenseManager.hasLicensedFeature(2)) {
            this.logoImageView.setVisibility(0);
            this.emailAddressEdit.setVisibility(0);
            if (LicenseManager.getLicensedCount() == 0) {
                this.voucherPrintSwitch.setVisibility(8);
                this.receiptAutoParkSwitch.setVisibility(8);
            }
        }
    }
}
