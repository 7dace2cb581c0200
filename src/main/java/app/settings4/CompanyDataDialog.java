/*
 * Edits the company's stored master data (name, address, country, tax numbers, invoice due date
 * and payment terms, bank details) in a full-screen dialog, with each widget mapped to one
 * SettingKey. onCreate binds the widgets and fills the country spinner. Every onStart reloads all
 * values through refreshFields, and every onStop writes back only the widgets flagged as edited
 * through saveCompanyData. When the country handler reports an error state, filled fields are
 * locked and its message is shown in warningMessageView.
 */
package app.settings4;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.brideto.cashbox.view.general.SpinnerWithLabel;
import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.commonslib.view.EditTextWithLabel;
import com.brideto.commonslib.view.NumberPickerWithLabel;
import com.pepperm.cashbox.demo.R;

import app.db.CommonUtils;
import app.database.DBManager;
import app.files2.Utility;
import app.files2.Message2;
import app.helper.CashboxUtils;
import app.log.AppContextHolder;
import app.model.tse.FullscreenDialog;
import app.notification.IconTextAdapter;
import app.settings3.Country;
import app.settings3.SettingKey;
import app.softwareupdate.DialogClickListener;
import ui.peripherals.DispatchCallback;

import java.util.ArrayList;

public final class CompanyDataDialog extends FullscreenDialog {
    /**
     * All widget fields stay null until onCreate binds them, so refreshFields and saveCompanyData
     * depend on onCreate having run first; the Android lifecycle runs onStart and onStop after it.
     */
    public EditTextWithLabel companyNameEditText;
    public EditTextWithLabel streetEditText;
    public EditTextWithLabel postalCodeEditText;
    public EditTextWithLabel cityEditText;
    /**
     * The spinner lists every Country constant, and countryEditText holds a free-form country
     * value that is only shown and saved while Country.OTHER is selected.
     */
    public SpinnerWithLabel countrySpinner;
    public EditTextWithLabel countryEditText;
    public EditTextWithLabel fiscalTaxIdEditText;
    public EditTextWithLabel vatNumberEditText;
    public NumberPickerWithLabel dueDateNumberPicker;
    public EditTextWithLabel paymentTermsEditText;
    public EditTextWithLabel ibanEditText;
    public EditTextWithLabel bicEditText;
    public EditTextWithLabel bankAccountHolderEditText;
    public EditTextWithLabel bankNameEditText;
    public TextView warningMessageView;

    public CompanyDataDialog(Context context) {
        super(context);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android only accepts requestWindowFeature before content is added, so this call has to
        // come before setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.fragment_basicsettings_company_dialog);

        warningMessageView = (TextView) findViewById(R.id.warningMessageText);

        this.companyNameEditText = (EditTextWithLabel) findViewById(R.id.companyNameEditText);
        this.streetEditText = (EditTextWithLabel) findViewById(R.id.companyStreetEditText);
        this.postalCodeEditText = (EditTextWithLabel) findViewById(R.id.companyPostalCodeEditText);
        this.cityEditText = (EditTextWithLabel) findViewById(R.id.companyCityEditText);
        this.countrySpinner = (SpinnerWithLabel) findViewById(R.id.companyCountrySpinner);
        this.countryEditText = (EditTextWithLabel) findViewById(R.id.companyCountryEditText);
        this.fiscalTaxIdEditText = (EditTextWithLabel) findViewById(R.id.companyFiscalTaxIDEditText);
        this.vatNumberEditText = (EditTextWithLabel) findViewById(R.id.companyVATNumberEditText);
        this.dueDateNumberPicker = (NumberPickerWithLabel) findViewById(R.id.companyEInvoiceDueDateNumberPicker);
        this.paymentTermsEditText = (EditTextWithLabel) findViewById(R.id.companyEInvoicePaymentTermsDescriptionEditText);
        this.ibanEditText = (EditTextWithLabel) findViewById(R.id.companyIBAN);
        this.bicEditText = (EditTextWithLabel) findViewById(R.id.companyBIC);
        this.bankAccountHolderEditText = (EditTextWithLabel) findViewById(R.id.companyBankAccountHolder);
        this.bankNameEditText = (EditTextWithLabel) findViewById(R.id.companyBankName);
        ButtonWithScaledImage backBtn = (ButtonWithScaledImage) findViewById(R.id.closeBtn);

        // Entries are added in Country.values() order, so spinner position i always means
        // Country.values()[i]; saveCompanyData and refreshFields both rely on this mapping.
        ArrayList<String> countryItems = new ArrayList<>();
        for (Country c : Country.values()) {
            String itemText = this.getContext().getString(c.nameRes);
            countryItems.add(itemText);
        }
        IconTextAdapter adapter = new IconTextAdapter(this.getContext(), countryItems);
        countrySpinner.setAdapter(adapter);
        countrySpinner.setOnItemSelectedListener(new DispatchCallback(12, this));

        backBtn.setOnClickListener(new DialogClickListener(4, this));
    }

    @Override
    public final void onStart() {
        super.onStart();

        // Reloading on every start shows the current stored settings each time the dialog becomes
        // visible, not values left over from an earlier showing.
        refreshFields();
    }

    @Override
    public final void onStop() {
        super.onStop();

        // Saving happens on stop, so any way of closing the dialog, including the close button,
        // persists the user's edits.
        saveCompanyData();
    }

    /**
     * Each widget is written to its SettingKey only when its own edit flag (pendingUserEdit, dirty
     * or refreshNeeded) is set, so settings the user did not touch are never rewritten.
     */
    public final void saveCompanyData() {
        // Country.OTHER is the fallback, which sends the country to the free-text branch below.
        Country result = Country.OTHER;
        if (companyNameEditText.pendingUserEdit) {
            CommonUtils.saveLabelText(companyNameEditText, true, SettingKey.COMPANY_NAME, true);
        }
        if (streetEditText.pendingUserEdit) {
            CommonUtils.saveLabelText(streetEditText, true, SettingKey.COMPANY_STREET, true);
        }
        if (postalCodeEditText.pendingUserEdit) {
            CommonUtils.saveLabelText(postalCodeEditText, true, SettingKey.COMPANY_POSTALCODE, true);
        }
        if (cityEditText.pendingUserEdit) {
            CommonUtils.saveLabelText(cityEditText, true, SettingKey.COMPANY_CITY, true);
        }
        // Country is saved when either the spinner selection or the free-text field changed,
        // because both feed the same COUNTRY key.
        if (countrySpinner.refreshNeeded || countryEditText.pendingUserEdit) {
            int pos = countrySpinner.getSelectedItemPosition();
            // A selected position outside the values array throws, the exception is swallowed, and
            // result stays OTHER, so the free-text field is saved instead.
            try {
                result = Country.values()[pos];
            } catch (Exception ex) {
                // ignore
            }
            // For a known country COUNTRY stores its two-letter ISO code; for OTHER it stores the
            // typed text. The key can therefore hold either form, which refreshFields reads back
            // through Country.getCurrent.
            if (result != Country.OTHER) {
                SettingKey.COUNTRY.setString(result.isoAlpha2, true);
            } else {
                CommonUtils.saveLabelText(countryEditText, true, SettingKey.COUNTRY, true);
            }
        }
        if (fiscalTaxIdEditText.pendingUserEdit) {
            CommonUtils.saveLabelText(fiscalTaxIdEditText, true, SettingKey.COMPANY_FISCALTAXID, true);
        }
        if (vatNumberEditText.pendingUserEdit) {
            CommonUtils.saveLabelText(vatNumberEditText, true, SettingKey.COMPANY_VATNUMBER, true);
        }
        if (dueDateNumberPicker.dirty) {
            // parseValue returns a double and the cast truncates it, so a parsed 14.0 is stored as
            // 14. refreshFields limits the picker to whole numbers from 0 to 999.
            SettingKey.COMPANY_RECEIPT_DUEDATE.setInt((int) dueDateNumberPicker.parseValue(true));
        }
        if (paymentTermsEditText.pendingUserEdit) {
            CommonUtils.saveLabelText(paymentTermsEditText, true, SettingKey.COMPANY_RECEIPT_PAYMENT_TERMS_DESCRIPTION, true);
        }
        if (ibanEditText.pendingUserEdit) {
            CommonUtils.saveLabelText(ibanEditText, true, SettingKey.COMPANY_IBAN, true);
        }
        if (bicEditText.pendingUserEdit) {
            CommonUtils.saveLabelText(bicEditText, true, SettingKey.COMPANY_BIC, true);
        }
        if (bankAccountHolderEditText.pendingUserEdit) {
            CommonUtils.saveLabelText(bankAccountHolderEditText, true, SettingKey.COMPANY_BANK_ACCOUNT_HOLDER, true);
        }
        if (bankNameEditText.pendingUserEdit) {
            CommonUtils.saveLabelText(bankNameEditText, true, SettingKey.COMPANY_BANK_NAME, true);
        }

        // Runs once after the writes, even when no field was edited.
        DBManager.cleanupCaches();
    }

    /**
     * Copies each stored setting into its widget, selects the spinner entry for the current
     * country, applies the read-only rules when editing is restricted, and configures the due-date
     * picker.
     */
    public final void refreshFields() {
        companyNameEditText.setTextKeepSelection(SettingKey.COMPANY_NAME.getString(), true);
        streetEditText.setTextKeepSelection(SettingKey.COMPANY_STREET.getString(), true);
        postalCodeEditText.setTextKeepSelection(SettingKey.COMPANY_POSTALCODE.getString(), true);
        cityEditText.setTextKeepSelection(SettingKey.COMPANY_CITY.getString(), true);

        Country cc = Country.getCurrent();
        // position stays -1 if no Country constant equals the current one.
        int position = -1;
        for(int i = 0; i < Country.values().length; i++) {
            Country currentCompareCountry = Country.values()[i];
            if (currentCompareCountry == cc) {
                position = i;
                break;
            }
        }
        countrySpinner.setSelectedPosition(position, false, true);
        // A known country needs no free text, so the field is hidden and cleared. For OTHER it
        // shows the raw COUNTRY string that saveCompanyData stored from the typed text.
        if(cc != Country.OTHER) {
            countryEditText.setVisibility(View.GONE);
            countryEditText.setTextKeepSelection("", true);
        } else {
            countryEditText.setVisibility(View.VISIBLE);
            countryEditText.setTextKeepSelection(SettingKey.COUNTRY.getString(), true);
        }
        fiscalTaxIdEditText.setTextKeepSelection(SettingKey.COMPANY_FISCALTAXID.getString(), true);
        vatNumberEditText.setTextKeepSelection(SettingKey.COMPANY_VATNUMBER.getString(), true);

        // The country handler reports an error while company data may not change (in Germany:
        // while non-closed receipts exist). Then only fields that already have content become
        // read-only, so empty ones can still be filled in. The country spinner and text field are
        // locked unconditionally, and the handler's message explains why.
        Message2 editState = CashboxUtils.getCountrySettings().getCurrentState();
        if (editState.isError()) {
            if (companyNameEditText.getText() != null && companyNameEditText.getText().length() > 0) {
                companyNameEditText.setIsReadonly(true);
            }
            if (streetEditText.getText() != null && streetEditText.getText().length() > 0) {
                streetEditText.setIsReadonly(true);
            }
            if (postalCodeEditText.getText() != null && postalCodeEditText.getText().length() > 0) {
                postalCodeEditText.setIsReadonly(true);
            }
            if (cityEditText.getText() != null && cityEditText.getText().length() > 0) {
                cityEditText.setIsReadonly(true);
            }
            countrySpinner.setIsReadonly(true);
            countryEditText.setIsReadonly(true);
            if (fiscalTaxIdEditText.getText() != null && fiscalTaxIdEditText.getText().length() > 0) {
                fiscalTaxIdEditText.setIsReadonly(true);
            }
            if (vatNumberEditText.getText() != null && vatNumberEditText.getText().length() > 0) {
                vatNumberEditText.setIsReadonly(true);
            }

            // For the picker, zero counts as empty, so a zero due date stays editable.
            if (dueDateNumberPicker.parseValue(false) != 0d) {
                dueDateNumberPicker.setEnabled(false);
            }
            if (paymentTermsEditText.getText().length() > 0) {
                paymentTermsEditText.setIsReadonly(true);
            }
            if (ibanEditText.getText().length() > 0) {
                ibanEditText.setIsReadonly(true);
            }
            if (bicEditText.getText().length() > 0) {
                bicEditText.setIsReadonly(true);
            }
            if (bankAccountHolderEditText.getText().length() > 0) {
                bankAccountHolderEditText.setIsReadonly(true);
            }
            if (bankNameEditText.getText().length() > 0) {
                bankNameEditText.setIsReadonly(true);
            }
            warningMessageView.setVisibility(View.VISIBLE);
            // The warning shows the handler's own message text, which explains why the fields are
            // locked.
            warningMessageView.setText(editState.text);
        } else {
            // With no error state the warning is hidden.
            warningMessageView.setVisibility(View.GONE);
        }

        dueDateNumberPicker.setValue(SettingKey.COMPANY_RECEIPT_DUEDATE.getDouble(), false, true);
        paymentTermsEditText.setTextKeepSelection(SettingKey.COMPANY_RECEIPT_PAYMENT_TERMS_DESCRIPTION.getString(), true);

        // The picker accepts only whole numbers from 0 to 999, formatted with
        // Utility.integerFormat, has no step buttons and shows the days label as a suffix; for
        // example, a stored 30 appears as "30" followed by that label.
        dueDateNumberPicker.setNumberOfAllowedDecimalPlaces(0);
        dueDateNumberPicker.setOutputFormatter(Utility.integerFormat);
        dueDateNumberPicker.setButtonsVisible(false);
        dueDateNumberPicker.setStrikeThroughLabel(false);
        dueDateNumberPicker.setSuffixText(AppContextHolder.INSTANCE.getContext().getString(R.string.lbl_days));
        dueDateNumberPicker.setMaxValue(999);
        dueDateNumberPicker.setMinValue(0);
        fiscalTaxIdEditText.setTextKeepSelection(SettingKey.COMPANY_FISCALTAXID.getString(), true);
        vatNumberEditText.setTextKeepSelection(SettingKey.COMPANY_VATNUMBER.getString(), true);
        dueDateNumberPicker.setValue(SettingKey.COMPANY_RECEIPT_DUEDATE.getDouble(), false, true);
        paymentTermsEditText.setTextKeepSelection(SettingKey.COMPANY_RECEIPT_PAYMENT_TERMS_DESCRIPTION.getString(), true);
        // IBAN and BIC are shown in upper case whatever case they were stored in.
        ibanEditText.setTextKeepSelection(SettingKey.COMPANY_IBAN.getString().toUpperCase(), true);
        bicEditText.setTextKeepSelection(SettingKey.COMPANY_BIC.getString().toUpperCase(), true);
        bankAccountHolderEditText.setTextKeepSelection(SettingKey.COMPANY_BANK_ACCOUNT_HOLDER.getString(), true);
        bankNameEditText.setTextKeepSelection(SettingKey.COMPANY_BANK_NAME.getString(), true);
    }
}
