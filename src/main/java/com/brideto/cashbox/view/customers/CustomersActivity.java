/*
 * Manages customer records in a two-pane screen: a list filtered by customer group and search
 * text, and a detail pane that shows either a read-only summary or an edit form for the selected
 * customer. Data moves from the selected Customer into the widgets through loadCustomerFields and
 * back through saveFieldsToCustomer, which writes only fields whose widgets report a pending
 * change. refreshCustomerList rebuilds the list adapter from the group filter and the search text.
 * Shared state is the customer field (id -1 means nothing is selected), viewMode and the licensed
 * count, which decides which controls appear. onResume must install the spinner adapters before
 * the list and fields are loaded, and onPause writes pending edits back.
 */
package com.brideto.cashbox.view.customers;

import app.group.PermissionAction;
import app.group.PermissionKey;
import app.group.User;

import app.pelsavio.BackPressCallback;
import app.pelsavio.DismissHandler;

import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Adapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.p0_2;

import app.dialogs.CustomerEventHandler;
import app.dialogs.CustomerListAdapter;
import app.dialogs.ChoiceListAdapter;
import app.dialogs.EntryTextAdapter;
import app.dialogs.ImageSaveListener;
import app.dialogs.NoteEventHandler;
import app.dialogs.ToolbarClickListener;
import app.dialogs.DialogDismissListener;
import app.dialogs.ActivityTextWatcher;
import app.dialogs.EditorActionListener;
import app.dialogs.ItemClickListener;
import app.dialogs.FocusChangeHandler;

import app.selection.DiscountSpinnerAdapter;

import com.brideto.cashbox.model.devices.barcodescanner.BarcodeScannerDriverCamera;
import com.brideto.cashbox.view.general.RatingBar;
import com.brideto.cashbox.view.general.SelectionButtonWithLabel;
import com.brideto.cashbox.view.general.SpinnerWithLabel;
import com.brideto.cashbox.view.general.imagepicker.ImageViewWithLabel;
import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.commonslib.view.EditTextImproved;
import com.brideto.commonslib.view.EditTextWithLabel;
import com.brideto.commonslib.view.SwitchWithLabel;
import com.brideto.commonslib.view.ToggleButtonWithScaledImage;
import com.brideto.devicedriverlib.nfcsensor.NfcSensorDriver;

import app.notification.SelectionDialog;
import app.notification.ActionButtonAdapter;
import app.notification.ThemedActivity;

import androidx.activity.result.ActivityResultLauncher;

import app.files2.Message2;
import app.files2.Utility;

import app.model.tse.UIUtility;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import app.settings3.AndroidVersion;
import app.settings3.EntityType;
import app.settings3.LicenseManager;
import app.settings3.PaymentMethod;
import app.settings3.SelectableItem;
import app.settings3.SettingKey;

import scanner.ScanTrigger;

import app.ui.helpers.AppUtils;

import app.cashbox.data.Cashbox;
import app.cashbox.data.ProtocolEntry;

import app.customer.Customer;
import app.customer.CustomerGroup;
import app.customer.CustomerGroupComparator;

import app.receipt.Balance;

import app.sync.ServiceSyncManager;

import app.database.DBManager;

import app.helper.CashboxUtils;
import app.helper.DbUtility;

import app.model.tse.AlertDialog;


import text.StringHelper;

/**
 * Widget references and screen state are public fields. The listener objects created below receive
 * this activity and an integer code in their constructors, and UI callbacks arrive through them.
 */
@SuppressWarnings("unused")
public class CustomersActivity extends ThemedActivity {

    /**
     * Passed as the integer code to the search text watcher, the search editor-action listener and
     * the list item click listener.
     */
    public static final int NO_FLAGS = 0x00000000;

    public View newBtn;
    public View copyBtn;
    public View deleteBtn;
    public View moveDownBtn;
    public View moveUpBtn;
    public SpinnerWithLabel customerGroupSelectionSpinner;

    public ListView customerListView;
    public EditTextImproved searchEditText;

    public View customerDetailsEditBox;
    public ButtonWithScaledImage collapseBtn;
    public ButtonWithScaledImage expandBtn;
    public TextView customerNameTextView;
    public TextView customerGroupTextView;
    public TextView customerDetailsTextView;

    public View customerNumberBox;

    public EditTextWithLabel customerNumberInput;
    public ButtonWithScaledImage numberCreateBtn;
    public ButtonWithScaledImage nfcBtn;
    public TextView numberErrorText;

    public View customerTitleBox;

    public EditTextWithLabel customerTitleInput;
    public EditTextWithLabel customerAcademicTitleInput;

    public EditTextWithLabel customerNameInput;
    public EditTextWithLabel customerName2Input;
    public EditTextWithLabel customerAddressInput;

    public View customerCityBox;

    public EditTextWithLabel customerPostalCodeInput;
    public EditTextWithLabel customerCityInput;
    public EditTextWithLabel customerCountryInput;
    public EditTextWithLabel customerPhoneNumberPrivateInput;
    public EditTextWithLabel customerPhoneNumberOfficeInput;
    public EditTextWithLabel customerPhoneNumberMobileInput;
    public EditTextWithLabel customerEmailInput;
    public EditTextWithLabel customerHomepageInput;
    public EditTextWithLabel customerTaxNumberInput;
    public EditTextWithLabel customerBirthdayInput;
    public EditTextWithLabel customerInvoiceTextInput;
    public EditTextWithLabel memoTextInput;
    public ToggleButtonWithScaledImage customerStatusActiveTgBtn;
    public ToggleButtonWithScaledImage customerStatusInactiveTgBtn;
    public ToggleButtonWithScaledImage customerStatusHiddenTgBtn;
    public ImageViewWithLabel customerImageView;
    public ImageView customerImageViewReadonly;

    public View ratingBarBox;
    public RatingBar ratingBar;

    public SpinnerWithLabel discountEditSpinner;
    public SpinnerWithLabel taxmodespinner;
    public SpinnerWithLabel customerGroupEditSpinner;
    public SwitchWithLabel customerDefaultSwitch;
    public SwitchWithLabel newsletterSwitch;
    public SelectionButtonWithLabel paymentMethodsFilterSelection;
    public SelectionButtonWithLabel cashboxesSelectionBtn;
    public TextView entityInfoText;
    public ButtonWithScaledImage menuMoreBtn;

    /**
     * The customer shown in the detail pane. onCreate starts with Customer.getById(-1), and every
     * handler that edits, copies, moves or deletes checks for id -1 first and does nothing or
     * shows a toast in that case.
     */
    public Customer customer;
    /**
     * True shows the read-only summary text, false shows the edit box. onNewBtnClick and licensed
     * count 3 set it to false; updateViewVisibility reads it at the end of each pass.
     */
    public boolean viewMode = true;
    /**
     * Assigned in onResume only when the license allows NFC, otherwise it stays null, which is why
     * onPause checks it before stopping the listener.
     */
    public NfcSensorDriver nfcDriver = null;
    /**
     * Set in onCreate from the configured barcode scanner driver; both scan button handlers do
     * nothing while it is null.
     */
    public ScanTrigger scanTrigger = null;
    /**
     * Read from the intent in onCreate and consumed once in onResume, which clears it before
     * opening a new customer so that a later resume does not create a second one.
     */
    public boolean createCustomer = false;

    /**
     * The same instance is registered with ServiceSyncManager in onResume and removed in onPause,
     * so removal matches the registered listener.
     */
    public final ImageSaveListener syncListener = new ImageSaveListener(this);

    /**
     * Passed to both startListening in onResume and stopListening in onPause, so the driver is
     * given the same object in both calls.
     */
    public final CustomerEventHandler nfcListener = new CustomerEventHandler(this);

    /**
     * Final and assigned in the constructor because AndroidX requires result launchers to be
     * registered before the activity is started; onNFCBtnClick launches it.
     */
    public final ActivityResultLauncher nfcLauncher;

    public CustomersActivity() {
        p0_2 contract = new p0_2(2);
        // The result of the launched activity is handed to a NoteEventHandler bound to this
        // activity.
        nfcLauncher = (ActivityResultLauncher) registerForActivityResult(contract, new NoteEventHandler(this)::onResult);
    }

    /**
     * Set while refreshCustomerList rebuilds the adapter; a call that arrives during a rebuild
     * returns immediately instead of rebuilding again.
     */
    public boolean refreshingList = false;
    /**
     * The four short methods below are aliases: refreshList, saveFields and saveInputs,
     * updateViews and updateDetailsView each delegate to one worker method, so callers using
     * either name get identical behavior.
     */
    public final void refreshList() {
        refreshCustomerList();
    }

    public final void saveFields() {
        saveFieldsToCustomer();
    }

    public final void saveInputs() {
        saveFieldsToCustomer();
    }

    public final void updateViews() {
        loadCustomerFields();
    }

    public final void updateDetailsView() {
        loadCustomerFields();
    }

    /**
     * Rebuilds the list for the current group filter and search text, checks the selected
     * customer's row and keeps the scroll position the user had.
     */
    public final void refreshCustomerList() {
        if(refreshingList) {
            return;
        }
        refreshingList = true;
        
        // Captures the first visible row and its pixel offset below the list padding before the
        // adapter is replaced. Example: first visible row 12 whose top is at 40 with top padding 8
        // gives offsetY 32, and row 12 is restored 32 px from the top.
        int currentListPosition = customerListView.getFirstVisiblePosition();
        View firstItem = customerListView.getChildAt(0);
        int offsetY = 0;
        if(firstItem != null) {
            offsetY = firstItem.getTop() - customerListView.getPaddingTop();
        }

        // The selected group id of the filter spinner is handed to the adapter together with the
        // search text as the list filter.
        long items = customerGroupSelectionSpinner.getSelectedItemId();

        String searchText = searchEditText.getText().toString();
        customerListView.setAdapter(new CustomerListAdapter(this, items, searchText));
        // findPositionById returns a negative value when the selected customer is not in the
        // filtered list (for example id -1 or a customer outside the chosen group), in which case
        // no row is checked.
        int customerPosition = ((CustomerListAdapter) customerListView.getAdapter()).findPositionById(customer.id);
        if(customerPosition >= 0) {
            customerListView.setItemChecked(customerPosition, true);
        }
        // When the list was scrolled to the top and the selected row lies below row 0, that row is
        // placed half the list height down instead of restoring the top. Example: height 800 and
        // customer at row 30 puts row 30 400 px below the top; otherwise the old row and offset
        // are restored.
        if(currentListPosition == 0 && customerPosition > 0) {
            customerListView.setSelectionFromTop(customerPosition, customerListView.getHeight() / 2);
        } else {
            customerListView.setSelectionFromTop(currentListPosition, offsetY);
        }
        
        // Cleared only after the adapter, checked row and scroll position are set, so reentrant
        // calls in between are ignored.
        refreshingList = false;
    }

    /**
     * Copies edited widget values into the selected customer. Nothing happens while no customer is
     * selected (id -1). Each field is written only when its widget reports a pending edit or dirty
     * state, so fields the user did not touch are not passed to their setters.
     */
    public final void saveFieldsToCustomer() {
        if(customer.id != -1) {
            if(customerNumberInput.pendingUserEdit) {
                customer.setCustomerNumber(customerNumberInput.getTextSilently(true).toString());
            }
            // The rating bar's pending flag is reset here by hand before the rating is handed to
            // the customer.
            if(ratingBar.pendingChange) {
                ratingBar.pendingChange = false;
                customer.setRating(ratingBar.rating);
            }
            if(customerTitleInput.pendingUserEdit) {
                customer.setTitle(customerTitleInput.getTextSilently(true).toString());
            }
            if(customerAcademicTitleInput.pendingUserEdit) {
                customer.setAcademicTitle(customerAcademicTitleInput.getTextSilently(true).toString());
            }
            if(customerNameInput.pendingUserEdit) {
                customer.setName(customerNameInput.getTextSilently(true).toString());
            }
            if(customerName2Input.pendingUserEdit) {
                customer.setName2(customerName2Input.getTextSilently(true).toString());
            }
            if(customerAddressInput.pendingUserEdit) {
                customer.setAddress(customerAddressInput.getTextSilently(true).toString());
            }
            if(customerPostalCodeInput.pendingUserEdit) {
                customer.setPostalCode(customerPostalCodeInput.getTextSilently(true).toString());
            }
            if(customerCityInput.pendingUserEdit) {
                customer.setCity(customerCityInput.getTextSilently(true).toString());
            }
            if(customerCountryInput.pendingUserEdit) {
                customer.setCountry(customerCountryInput.getTextSilently(true).toString());
            }
            if(customerPhoneNumberPrivateInput.pendingUserEdit) {
                customer.setPhonePrivate(customerPhoneNumberPrivateInput.getTextSilently(true).toString());
            }
            if(customerPhoneNumberOfficeInput.pendingUserEdit) {
                customer.setPhoneOffice(customerPhoneNumberOfficeInput.getTextSilently(true).toString());
            }
            if(customerPhoneNumberMobileInput.pendingUserEdit) {
                customer.setPhoneMobile(customerPhoneNumberMobileInput.getTextSilently(true).toString());
            }
            if(customerEmailInput.pendingUserEdit) {
                customer.setEmail(customerEmailInput.getTextSilently(true).toString());
            }
            if(customerHomepageInput.pendingUserEdit) {
                customer.setHomepage(customerHomepageInput.getTextSilently(true).toString());
            }
            if(customerTaxNumberInput.pendingUserEdit) {
                customer.setTaxNumber(customerTaxNumberInput.getTextSilently(true).toString());
            }
            if(customerBirthdayInput.pendingUserEdit) {
                // The birthday text is parsed with the same Utility.dateFormatter that
                // loadCustomerFields uses to format it, so a shown date round-trips.
                customer.setBirthday(Utility.parseDate(customerBirthdayInput.getTextSilently(true).toString(), Utility.dateFormatter, true));
            }
            if(customerInvoiceTextInput.pendingUserEdit) {
                customer.setInvoiceText(customerInvoiceTextInput.getTextSilently(true).toString());
            }
            // The newsletter value is stored as 1 or 0. A protocol entry with old and new value is
            // logged and the customer saved only when the value differs. Example: switch on with a
            // stored 0 logs "0" to "1" and saves; switch on with a stored 1 writes nothing.
            if(newsletterSwitch.dirty) {
                Customer c = customer;
                int value = newsletterSwitch.isChecked(true) ? 1 : 0;
                int oldNewsletterType = c.newsletterType;
                if(oldNewsletterType != value) {
                    ProtocolEntry.logWithResource(com.pepperm.cashbox.demo.R.string.lbl_customerNewsletter, c.id, c.name,
                            Integer.toString(oldNewsletterType), Integer.toString(value), EntityType.CUSTOMER);
                    c.newsletterType = value;
                    c.save();
                }
            }
            if(customerDefaultSwitch.dirty) {
                customer.setDefaultCustomer(customerDefaultSwitch.isChecked(true));
            }
            // The discount id and group id are taken from the spinners' selected items, not their
            // positions.
            if(discountEditSpinner.refreshNeeded) {
                customer.setDiscountId(discountEditSpinner.findSelectedItemId(true));
            }
            if(customerGroupEditSpinner.refreshNeeded) {
                customer.setGroupId(customerGroupEditSpinner.findSelectedItemId(true));
            }
            if (memoTextInput.pendingUserEdit) {
                customer.setMemoText(memoTextInput.getTextSilently(true).toString());
            }
            // Payment methods are joined with ";" while cashboxes are joined with a newline;
            // loadCustomerFields turns the newlines into ", " for display, so the two separators
            // must not be swapped.
            if (paymentMethodsFilterSelection.isRefreshNeeded()) {
                customer.setPaymentMethods(paymentMethodsFilterSelection.buildSelectionText(";"));
            }
            if (cashboxesSelectionBtn.isRefreshNeeded()) {
                customer.setCashboxes(cashboxesSelectionBtn.buildSelectionText("\n"));
            }
            // Tax mode is stored as the spinner position: 0 is the "---" entry, 1 and 2 are the
            // two alternative tax labels installed by onResume.
            if(taxmodespinner.refreshNeeded) {
                customer.setTaxMode(taxmodespinner.getSelectedItemPosition());
            }
        }
    }

    /**
     * Rebuilds the adapters of the group edit spinner and the group filter spinner from the stored
     * groups, keeping whichever group id each spinner had selected.
     */
    public final void setupGroupSpinners() {
        // The selected id is read before the adapter is replaced, so the same group can be found
        // again in the new list by id.
        long selectedGroupId = customerGroupEditSpinner.getSelectedItemId();
        EntryTextAdapter entryTextAdapter = new EntryTextAdapter();
        entryTextAdapter.context = this;
        // Padding, text size and text color are static on EntryTextAdapter, so they are set on the
        // class and apply to every instance, including the second adapter below.
        EntryTextAdapter.padding = UIUtility.dpToPx(10);
        EntryTextAdapter.textSize = UIUtility.getAttrDimension(this, com.pepperm.cashbox.demo.R.attr.controlTextSize);
        EntryTextAdapter.textColor = UIUtility.getAttrColor(this, com.pepperm.cashbox.demo.R.attr.controlTextColor);
        Collections.sort(entryTextAdapter.items = CustomerGroup.getAll(false), new CustomerGroupComparator(0));
        customerGroupEditSpinner.setAdapter(entryTextAdapter);
        // A negative position means the previously selected group no longer exists; the spinner
        // selection is then left as the new adapter provides it.
        int position = ((EntryTextAdapter) customerGroupEditSpinner.getAdapter()).findPositionById(selectedGroupId);
        if(position >= 0) {
            customerGroupEditSpinner.setSelectedPosition(position, false, true);
        }

        selectedGroupId = customerGroupSelectionSpinner.getSelectedItemId();
        EntryTextAdapter showAllAdapter = new EntryTextAdapter();
        showAllAdapter.context = this;
        EntryTextAdapter.padding = UIUtility.dpToPx(10);
        EntryTextAdapter.textSize = UIUtility.getAttrDimension(this, com.pepperm.cashbox.demo.R.attr.controlTextSize);
        EntryTextAdapter.textColor = UIUtility.getAttrColor(this, com.pepperm.cashbox.demo.R.attr.controlTextColor);
        ArrayList entityList = CustomerGroup.getAll(false);
        showAllAdapter.items = entityList;
        // Sorting happens before the all-groups entry is inserted, so that entry stays at index 0
        // instead of being sorted among the real groups.
        Collections.sort(entityList, new CustomerGroupComparator(0));
        // first entry stands for all groups
        entityList.add(0, CustomerGroup.getById(-1L));
        customerGroupSelectionSpinner.setAdapter(showAllAdapter);

        // The position is searched by comparing each group's id with the remembered id, scanning
        // the adapter's items in order; the first match is used.
        position = -1;
        int index = -1;
        for(CustomerGroup customerGroup : (ArrayList<CustomerGroup>) ((EntryTextAdapter) customerGroupSelectionSpinner.getAdapter()).items) {
            index++;
            if(customerGroup.id == selectedGroupId) {
                position = index;
                break;
            }
        }
        if(position >= 0) {
            customerGroupSelectionSpinner.setSelectedPosition(position, false, true);
        }
    }

    /**
     * Pushes the selected customer into every widget and builds the read-only summary. It casts
     * the group and discount spinner adapters, so onResume must have installed them
     * (setupGroupSpinners and DiscountSpinnerAdapter) before this runs.
     */
    public final void loadCustomerFields() {
        // Visibility is settled first because the rest of this method fills widgets regardless of
        // whether they are shown.
        updateViewVisibility();
        entityInfoText.setText(customer.getEntityInfo());
        customerNumberInput.setTextKeepSelection(customer.customerNumber, true);
        customerTitleInput.setTextKeepSelection(customer.title, true);
        customerAcademicTitleInput.setTextKeepSelection(customer.academicTitle, true);
        customerNameInput.setTextKeepSelection(customer.name, true);
        customerName2Input.setTextKeepSelection(customer.name2, true);
        customerAddressInput.setTextKeepSelection(customer.address, true);
        customerPostalCodeInput.setTextKeepSelection(customer.postalCode, true);
        customerCityInput.setTextKeepSelection(customer.city, true);
        customerCountryInput.setTextKeepSelection(customer.country, true);
        customerPhoneNumberPrivateInput.setTextKeepSelection(customer.phonePrivate, true);
        customerPhoneNumberOfficeInput.setTextKeepSelection(customer.phoneOffice, true);
        customerPhoneNumberMobileInput.setTextKeepSelection(customer.phoneMobile, true);
        customerEmailInput.setTextKeepSelection(customer.email, true);
        customerHomepageInput.setTextKeepSelection(customer.homepage, true);
        customerTaxNumberInput.setTextKeepSelection(customer.taxNumber, true);
        // The birthday is formatted with Utility.dateFormatter, the same formatter
        // saveFieldsToCustomer parses with.
        customerBirthdayInput.setTextKeepSelection(Utility.formatDate(customer.birthday, Utility.dateFormatter, false), true);
        ratingBar.updateStars(customer.rating, true);
        customerInvoiceTextInput.setTextKeepSelection(customer.invoiceText, true);
        newsletterSwitch.setChecked(customer.newsletterType != 0, true);
        paymentMethodsFilterSelection.setSelectedEntities(customer.getPaymentMethodList(), true);
        memoTextInput.setTextKeepSelection(customer.memoText, true);

        customerDefaultSwitch.setChecked(customer.defaultCustomer, true);

        int position = ((EntryTextAdapter) customerGroupEditSpinner.getAdapter()).findPositionById(customer.groupId);
        if(position >= 0) {
            customerGroupEditSpinner.setSelectedPosition(position, false, true);
        }
        // The image is loaded at 200 by 200, and the read-only image view mirrors that drawable,
        // disappearing entirely when the customer has no image.
        customerImageView.setImagePath(customer.imagePath, 200, 200, false);
        Drawable imageDrawable = customerImageView.getImageDrawable();
        if(imageDrawable != null) {
            customerImageViewReadonly.setImageDrawable(imageDrawable);
            customerImageViewReadonly.setVisibility(View.VISIBLE);
        } else {
            customerImageViewReadonly.setImageDrawable(null);
            customerImageViewReadonly.setVisibility(View.GONE);
        }

        // The discount spinner is positioned before the summary text below is built, because the
        // summary reads the spinner's selected item for the discount line.
        position = ((DiscountSpinnerAdapter) discountEditSpinner.getAdapter()).positionOfId(customer.discountId);
        if (position >= 0) {
            discountEditSpinner.setSelectedPosition(position, false, true);
        }

        // The stored tax mode is used directly as a spinner position in the three-entry adapter
        // built in onResume.
        taxmodespinner.setSelectedPosition(customer.taxMode, false, false);

        // Checks the customer number against others; an error message is shown under the number
        // field, otherwise the error text is removed from the layout.
        Message2 numberValidation = CashboxUtils.validateUniqueNumbers(customer.customerNumber, customer);
        if(numberValidation.isError()) {
            numberErrorText.setVisibility(View.VISIBLE);
            numberErrorText.setText(numberValidation.text);
        } else {
            numberErrorText.setVisibility(View.GONE);
        }

        // Title and academic title are included with a trailing space only when non-empty.
        // Example: title "Prof", no academic title, name "Lee", name2 "Kim" gives "Prof Lee Kim".
        customerNameTextView.setText((customer.title.length() > 0 ? customer.title + " " : "") +
                (customer.academicTitle.length() > 0 ? customer.academicTitle + " " : "") +
                customer.name + " " + customer.name2);
        customerGroupTextView.setText(CustomerGroup.getById(customer.groupId).getText());
        // Each non-empty part ends with a newline; city is shown only together with a non-empty
        // postal code. Example: address "Main St 1", postal code "1010", city "Town", everything
        // else empty gives "Main St 1\n1010 Town\n".
        customerDetailsTextView.setText((customer.address.length() > 0 ? customer.address + "\n" : "") +
                (customer.postalCode.length() > 0 ? customer.postalCode + " " + customer.city + "\n" : "") +
                (customer.country.length() > 0 ? customer.country + "\n\n" : "") +
                (customer.phonePrivate.length() > 0 ? getString(com.pepperm.cashbox.demo.R.string.lbl_phoneNumberPrivate) + ":  " + customer.phonePrivate + "\n" : "") +
                (customer.phoneOffice.length() > 0 ? getString(com.pepperm.cashbox.demo.R.string.lbl_phoneNumberOffice) + ":  " + customer.phoneOffice + "\n" : "") +
                (customer.phoneMobile.length() > 0 ? getString(com.pepperm.cashbox.demo.R.string.lbl_phoneNumberMobile) + ":  " + customer.phoneMobile + "\n" : "") +
                (customer.email.length() > 0 ? customer.email + "\n" : "") +
                (customer.homepage.length() > 0 ? customer.homepage + "\n" : "") +
                (customer.taxNumber.length() > 0 ? "\n" + getString(com.pepperm.cashbox.demo.R.string.lbl_taxNumber) + ":  " + customer.taxNumber + "\n" : "") +
                (customer.birthday != null ? getString(com.pepperm.cashbox.demo.R.string.lbl_birthday) + ":  " + Utility.formatDate(customer.birthday, Utility.dateFormatter, false) + "\n" : "") +
                (customer.memoText.length() > 0 ? "\n" + customer.memoText + "\n" : "") +
                (customer.invoiceText.length() > 0 ? "\n" + getString(com.pepperm.cashbox.demo.R.string.lbl_customerInvoiceText) + ":\n" + customer.invoiceText + "\n" : "") +
                (customer.discountId != -1 ? "\n" + ((SelectableItem) discountEditSpinner.getSelectedItem()).getDisplayText() + "\n" : "") +
                "");

        // Maps the status enum by ordinal: 0 checks the active toggle, 1 the inactive and 2 the
        // hidden one, unchecking the others. This depends on the declaration order of the status
        // enum; any other ordinal leaves the toggles unchanged.
        switch(customer.status.ordinal()) {
            case 0:
                customerStatusActiveTgBtn.setChecked(true);
                customerStatusInactiveTgBtn.setChecked(false);
                customerStatusHiddenTgBtn.setChecked(false);
                break;
            case 2:
                customerStatusActiveTgBtn.setChecked(false);
                customerStatusInactiveTgBtn.setChecked(false);
                customerStatusHiddenTgBtn.setChecked(true);
                break;
            case 1:
                customerStatusActiveTgBtn.setChecked(false);
                customerStatusInactiveTgBtn.setChecked(true);
                customerStatusHiddenTgBtn.setChecked(false);
                break;
        }

        // The cashbox selector is shown only with licensed feature 4 and a license version of at
        // least 3.6. Its selection is matched by name against its entity list.
        if(LicenseManager.hasLicensedFeature(4)
            && LicenseManager.getLicenseVersion().isAtLeast(AndroidVersion.VERSION_3_6)) {
            cashboxesSelectionBtn.setVisibility(View.VISIBLE);
            List entityList = cashboxesSelectionBtn.getEntityList();
            cashboxesSelectionBtn.setSelection(Cashbox.filterByNames(customer.cashboxes, entityList), true);
            if (!customer.cashboxes.isEmpty()) {
                // Shows the stored names comma-separated, with the NONE entry's name replaced by
                // the nothing-selected label. Example: "Front\nBar" becomes "Front, Bar".
                cashboxesSelectionBtn.setText(
                    customer.cashboxes.replace("\n", ", ").replace(Cashbox.NONE.name, getString(com.pepperm.cashbox.demo.R.string.lbl_nothingSelected))
                );
            }
        } else {
            cashboxesSelectionBtn.setVisibility(View.GONE);
        }
    }

    /**
     * First makes every managed control visible, then hides controls by permission, selection,
     * licensed count and view mode. The later steps only hide or switch controls, so the initial
     * reset is what brings controls back after a previous pass hid them.
     */
    public final void updateViewVisibility() {
        newBtn.setVisibility(View.VISIBLE);
        copyBtn.setVisibility(View.VISIBLE);
        deleteBtn.setVisibility(View.VISIBLE);

        expandBtn.setVisibility(View.VISIBLE);
        collapseBtn.setVisibility(View.VISIBLE);

        customerGroupSelectionSpinner.setVisibility(View.VISIBLE);
        customerNumberBox.setVisibility(View.VISIBLE);
        customerNumberInput.setVisibility(View.VISIBLE);
        numberCreateBtn.setVisibility(View.VISIBLE);
        nfcBtn.setVisibility(View.VISIBLE);
        ratingBarBox.setVisibility(View.VISIBLE);
        ratingBar.setVisibility(View.VISIBLE);
        paymentMethodsFilterSelection.setVisibility(View.VISIBLE);
        customerGroupEditSpinner.setVisibility(View.VISIBLE);

        customerImageView.setVisibility(View.VISIBLE);
        customerTitleBox.setVisibility(View.VISIBLE);
        customerTitleInput.setVisibility(View.VISIBLE);
        customerAcademicTitleInput.setVisibility(View.VISIBLE);
        customerName2Input.setVisibility(View.VISIBLE);

        customerAddressInput.setVisibility(View.VISIBLE);
        customerCityBox.setVisibility(View.VISIBLE);
        customerPostalCodeInput.setVisibility(View.VISIBLE);
        customerCityInput.setVisibility(View.VISIBLE);
        customerCountryInput.setVisibility(View.VISIBLE);
        customerPhoneNumberPrivateInput.setVisibility(View.VISIBLE);
        customerPhoneNumberOfficeInput.setVisibility(View.VISIBLE);
        customerPhoneNumberMobileInput.setVisibility(View.VISIBLE);
        customerEmailInput.setVisibility(View.VISIBLE);
        customerHomepageInput.setVisibility(View.VISIBLE);
        customerTaxNumberInput.setVisibility(View.VISIBLE);

        customerBirthdayInput.setVisibility(View.VISIBLE);
        customerInvoiceTextInput.setVisibility(View.VISIBLE);

        newsletterSwitch.setVisibility(View.VISIBLE);
        paymentMethodsFilterSelection.setVisibility(View.VISIBLE);
        memoTextInput.setVisibility(View.VISIBLE);
        discountEditSpinner.setVisibility(View.VISIBLE);
        customerDefaultSwitch.setVisibility(View.VISIBLE);

        // Without create permission both new and copy are hidden, since copy also creates a
        // customer; without delete permission only delete is hidden.
        if(!User.currentUser().hasPermission(PermissionKey.CUSTOMER_DATA, PermissionAction.CREATE)) {
            newBtn.setVisibility(View.GONE);
            copyBtn.setVisibility(View.GONE);
        }
        if(!User.currentUser().hasPermission(PermissionKey.CUSTOMER_DATA, PermissionAction.DELETE)) {
            deleteBtn.setVisibility(View.GONE);
        }

        // INVISIBLE keeps the detail table's space in the layout while no customer is selected.
        if(customer.id == -1) {
            findViewById(com.pepperm.cashbox.demo.R.id.detailsTable).setVisibility(View.INVISIBLE);
        } else {
            findViewById(com.pepperm.cashbox.demo.R.id.detailsTable).setVisibility(View.VISIBLE);
            // The move buttons appear only when the customer's group has display mode 0.
            if(CustomerGroup.getById(customer.groupId).displayMode != 0) {
                moveDownBtn.setVisibility(View.GONE);
                moveUpBtn.setVisibility(View.GONE);
            } else {
                moveDownBtn.setVisibility(View.VISIBLE);
                moveUpBtn.setVisibility(View.VISIBLE);
            }
        }
        // Licensed count 1 hides number, NFC, rating, payment filter, tax number, birthday,
        // invoice text, newsletter and discount; the default branch hides the same set. Count 2
        // hides only the newsletter plus version-gated controls. Count 3 reduces the form to name
        // and status, and forces the edit form.
        switch (LicenseManager.getLicensedCount()) {
            case 1:
                customerNumberBox.setVisibility(View.GONE);
                customerNumberInput.setVisibility(View.GONE);
                numberCreateBtn.setVisibility(View.GONE);
                nfcBtn.setVisibility(View.GONE);
                ratingBarBox.setVisibility(View.GONE);
                ratingBar.setVisibility(View.GONE);
                paymentMethodsFilterSelection.setVisibility(View.GONE);
                customerTaxNumberInput.setVisibility(View.GONE);
                customerBirthdayInput.setVisibility(View.GONE);
                customerInvoiceTextInput.setVisibility(View.GONE);
                newsletterSwitch.setVisibility(View.GONE);
                paymentMethodsFilterSelection.setVisibility(View.GONE);
                discountEditSpinner.setVisibility(View.GONE);
                break;
            case 2:
                newsletterSwitch.setVisibility(View.GONE);
                // From version 3.4, number generation is offered only while the customer has no
                // number, and NFC only when an NFC driver type is configured; below 3.4 both are
                // hidden.
                if(LicenseManager.getLicenseVersion().isAtLeast(AndroidVersion.VERSION_3_4)) {
                    if(customer.customerNumber.length() > 0) {
                        numberCreateBtn.setVisibility(View.GONE);
                    }
                    if(SettingKey.NFCSENSOR_DRIVER_TYPE.stringValue().isEmpty()) {
                        nfcBtn.setVisibility(View.GONE);
                    }
                } else {
                    numberCreateBtn.setVisibility(View.GONE);
                    nfcBtn.setVisibility(View.GONE);
                }
                if(!LicenseManager.getLicenseVersion().isAtLeast(AndroidVersion.VERSION_3_5)) {
                    ratingBarBox.setVisibility(View.GONE);
                    ratingBar.setVisibility(View.GONE);
                    paymentMethodsFilterSelection.setVisibility(View.GONE);
                }
                break;
            case 3:
                customerGroupSelectionSpinner.setVisibility(View.GONE);
                // Setting viewMode false here means the later viewMode check always opens the edit
                // box for this license, and expand and collapse are hidden because there is no
                // summary to switch to.
                viewMode = false;
                expandBtn.setVisibility(View.GONE);
                collapseBtn.setVisibility(View.GONE);
                numberCreateBtn.setVisibility(View.GONE);
                nfcBtn.setVisibility(View.GONE);
                ratingBarBox.setVisibility(View.GONE);
                ratingBar.setVisibility(View.GONE);
                paymentMethodsFilterSelection.setVisibility(View.GONE);
                customerGroupEditSpinner.setVisibility(View.GONE);
                customerImageView.setVisibility(View.GONE);
                // With every other name-related field hidden, the remaining name field gets the
                // plain name label.
                customerNameInput.setLabel(getString(com.pepperm.cashbox.demo.R.string.lbl_name));
                customerName2Input.setVisibility(View.GONE);
                customerTitleBox.setVisibility(View.GONE);
                customerTitleInput.setVisibility(View.GONE);
                customerAcademicTitleInput.setVisibility(View.GONE);
                customerAddressInput.setVisibility(View.GONE);
                customerCityBox.setVisibility(View.GONE);
                customerPostalCodeInput.setVisibility(View.GONE);
                customerCityInput.setVisibility(View.GONE);
                customerCountryInput.setVisibility(View.GONE);
                customerPhoneNumberPrivateInput.setVisibility(View.GONE);
                customerPhoneNumberOfficeInput.setVisibility(View.GONE);
                customerPhoneNumberMobileInput.setVisibility(View.GONE);
                customerEmailInput.setVisibility(View.GONE);
                customerHomepageInput.setVisibility(View.GONE);
                customerTaxNumberInput.setVisibility(View.GONE);
                customerBirthdayInput.setVisibility(View.GONE);
                customerInvoiceTextInput.setVisibility(View.GONE);
                newsletterSwitch.setVisibility(View.GONE);
                paymentMethodsFilterSelection.setVisibility(View.GONE);
                memoTextInput.setVisibility(View.GONE);
                customerDefaultSwitch.setVisibility(View.GONE);
                discountEditSpinner.setVisibility(View.GONE);
                break;
            default:
                customerNumberBox.setVisibility(View.GONE);
                customerNumberInput.setVisibility(View.GONE);
                numberCreateBtn.setVisibility(View.GONE);
                nfcBtn.setVisibility(View.GONE);
                ratingBarBox.setVisibility(View.GONE);
                ratingBar.setVisibility(View.GONE);
                customerTaxNumberInput.setVisibility(View.GONE);
                customerBirthdayInput.setVisibility(View.GONE);
                customerInvoiceTextInput.setVisibility(View.GONE);
                newsletterSwitch.setVisibility(View.GONE);
                paymentMethodsFilterSelection.setVisibility(View.GONE);
                discountEditSpinner.setVisibility(View.GONE);
                break;
        }

        // In view mode the summary replaces the edit box and the tax mode spinner appears only
        // when alternative tax handling is enabled (setting not 0).
        if(viewMode) {
            collapseBtn.setVisibility(View.GONE);
            customerDetailsEditBox.setVisibility(View.GONE);
            customerDetailsTextView.setVisibility(View.VISIBLE);
            if(SettingKey.TAX_ALTERNATIVE_HANDLING.intValue() == 0) {
                taxmodespinner.setVisibility(View.GONE);
            } else {
                taxmodespinner.setVisibility(View.VISIBLE);
            }
        } else {
            expandBtn.setVisibility(View.GONE);
            customerDetailsEditBox.setVisibility(View.VISIBLE);
            customerDetailsTextView.setVisibility(View.GONE);
            viewMode = false;
        }
    }

    /**
     * Returns the selected customer id, which is -1 when nothing is selected, and the
     * createCustomer flag read again from the launching intent, because onResume clears the field.
     */
    public final void returnResult() {
        Intent intent = new Intent();
        intent.putExtra("customerID", customer.id);
        intent.putExtra("createCustomer", getIntent().getBooleanExtra("createCustomer", false));
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Both scan buttons trigger the same scanner; they differ only in the listener that receives
     * the scanned code.
     */
    public void onBarcodeScanBtnClick(View view) {
        if (scanTrigger != null) {
            scanTrigger.triggerScan(this, barcodeScanListener);
        }
    }

    public void onBarcodeScanSearchBtnClick(View view) {
        if (scanTrigger != null) {
            scanTrigger.triggerScan(this, barcodeSearchListener);
        }
    }

    /**
     * Instance field initializers, run during construction like all such fields, so the listeners
     * exist before any button can be clicked.
     */
    public final NoteEventHandler barcodeScanListener = new NoteEventHandler(this);

    public final CustomerEventHandler barcodeSearchListener = new CustomerEventHandler(this);

    /**
     * After clearing the search text an Enter key-down event is dispatched, so the same path as a
     * user pressing Enter runs for the emptied search.
     */
    public void onClearSearchBtnClick(View view) {
        searchEditText.setText("");
        dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    /**
     * Writes pending edits, reloads the fields and refreshes the list before deciding whether to
     * close, so the summary and list reflect the saved values.
     */
    public void onCloseBtnClick(View view) {
        if(customer.id != -1) {
            saveFieldsToCustomer();
            loadCustomerFields();
            refreshCustomerList();
        }

        // When confirmClose(true) is true, the activity stays open.
        if(!confirmClose(true)) {
            // A selected customer with empty number, name and name2 triggers a yes/no warning; the
            // DismissHandler with code 1 decides what follows, and this method returns without
            // sending a result.
            if (customer.id != -1 && customer.customerNumber.isEmpty() && customer.name.isEmpty() && customer.name2.isEmpty()) {
                AlertDialog questionDialog = new AlertDialog(this);
                questionDialog.setMessageResource(com.pepperm.cashbox.demo.R.string.txt_customerEmptyWarning);
                questionDialog.setPositiveButtonResource(com.pepperm.cashbox.demo.R.string.lbl_yes);
                questionDialog.setNegativeButtonResource(com.pepperm.cashbox.demo.R.string.lbl_no);
                questionDialog.setOnDismissListener(new DismissHandler(this, questionDialog, 1));
                questionDialog.show();
                return;
            }
            returnResult();
        }
    }

    /**
     * Duplicates the selected customer into a new record and selects the copy. Pending edits are
     * saved first so the copy includes them.
     */
    public void onCopyBtnClick(View view) {
        if(customer.id == -1) {
            AppUtils.showToastWithDuration(this, com.pepperm.cashbox.demo.R.string.txt_dataNoEntrySelected, 900);
            return;
        }

        saveFieldsToCustomer();
        ProtocolEntry.logCopied(customer.id, customer.getDescription(), EntityType.CUSTOMER);

        // Customer.createNext supplies the new record; the fields are copied one by one, with the
        // sort index raised by one so the copy sorts right after the original.
        Customer newCustomer = Customer.createNext();
        newCustomer.name = this.customer.name;
        newCustomer.address = this.customer.address;
        newCustomer.sortIndex = this.customer.sortIndex + 1;
        newCustomer.status = this.customer.status;
        newCustomer.memoText = this.customer.memoText;
        newCustomer.imagePath = this.customer.imagePath;

        newCustomer.discountId = this.customer.discountId;
        newCustomer.customerNumber = this.customer.customerNumber;
        // The derived customer number lines are cleared instead of shared with the original.
        newCustomer.customerNumberLines = null;
        newCustomer.groupId = this.customer.groupId;
        newCustomer.title = this.customer.title;
        newCustomer.academicTitle = this.customer.academicTitle;
        newCustomer.name2 = this.customer.name2;
        newCustomer.postalCode = this.customer.postalCode;
        newCustomer.city = this.customer.city;
        newCustomer.country = this.customer.country;
        newCustomer.phonePrivate = this.customer.phonePrivate;
        newCustomer.phoneOffice = this.customer.phoneOffice;
        newCustomer.phoneMobile = this.customer.phoneMobile;
        newCustomer.email = this.customer.email;
        newCustomer.homepage = this.customer.homepage;
        newCustomer.taxNumber = this.customer.taxNumber;
        newCustomer.birthday = this.customer.birthday;
        newCustomer.rating = this.customer.rating;
        newCustomer.invoiceText = this.customer.invoiceText;
        newCustomer.newsletterType = this.customer.newsletterType;
        newCustomer.cashback = this.customer.cashback;
        newCustomer.paymentMethods = this.customer.paymentMethods;
        newCustomer.cashboxes = this.customer.cashboxes;
        newCustomer.cashboxMatch = this.customer.cashboxMatch;
        newCustomer.taxMode = this.customer.taxMode;
        newCustomer.save();

        // From here on the copy is the selected customer, so the name change below and the list
        // refresh apply to it.
        this.customer = newCustomer;

        String copyText = DbUtility.resolveResourceString(DbUtility.resources, com.pepperm.cashbox.demo.R.string.lbl_copy);
        // With licensed count 3 only the name field is visible, so the copy label goes on name;
        // otherwise it goes on name2. A name that already ends with the label is left alone, so
        // copying a copy does not add the label twice.
        if(LicenseManager.getLicensedCount() == 3) {
            String newName = this.customer.name.trim();
            if(!newName.endsWith(copyText)) {
                StringBuilder builder = aavax.xml.stream.a_2.o(newName, " ");
                newName = StringHelper.appendString(DbUtility.resources, com.pepperm.cashbox.demo.R.string.lbl_copy, builder);
                this.customer.setName(newName.trim());
            }
        } else {
            String newName = this.customer.name2.trim();
            if(!newName.endsWith(copyText)) {
                StringBuilder builder = aavax.xml.stream.a_2.o(newName, " ");
                newName = StringHelper.appendString(DbUtility.resources, com.pepperm.cashbox.demo.R.string.lbl_copy, builder);
                this.customer.setName2(newName.trim());
            }
        }

        refreshCustomerList();
        loadCustomerFields();
    }

    /**
     * Binds all views, sets up scanners, image options, listeners and selectors, then picks the
     * starting customer and group from saved state and the launching intent.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(com.pepperm.cashbox.demo.R.layout.activity_customers);
        newBtn = findViewById(com.pepperm.cashbox.demo.R.id.newBtn);
        copyBtn = findViewById(com.pepperm.cashbox.demo.R.id.copyBtn);
        deleteBtn = findViewById(com.pepperm.cashbox.demo.R.id.deleteBtn);
        moveDownBtn = findViewById(com.pepperm.cashbox.demo.R.id.moveDownBtn);
        moveUpBtn = findViewById(com.pepperm.cashbox.demo.R.id.moveUpBtn);
        customerGroupSelectionSpinner = (SpinnerWithLabel)findViewById(com.pepperm.cashbox.demo.R.id.customerGroupSelectionSpinner);

        customerListView = (ListView)findViewById(com.pepperm.cashbox.demo.R.id.customerListView);
        searchEditText = (EditTextImproved)findViewById(com.pepperm.cashbox.demo.R.id.searchEditText);
        View clearSearchBtn = findViewById(com.pepperm.cashbox.demo.R.id.clearSearchBtn);
        View barcodeScanSearchBtn = (ButtonWithScaledImage)findViewById(com.pepperm.cashbox.demo.R.id.barcodeScanSearchBtn);

        customerDetailsEditBox = findViewById(com.pepperm.cashbox.demo.R.id.customerDetailsEditBox);
        collapseBtn = (ButtonWithScaledImage) findViewById(com.pepperm.cashbox.demo.R.id.collapseBtn);
        expandBtn = (ButtonWithScaledImage)findViewById(com.pepperm.cashbox.demo.R.id.expandBtn);

        customerNameTextView = (TextView)findViewById(com.pepperm.cashbox.demo.R.id.customerNameTextView);
        customerGroupTextView = (TextView)findViewById(com.pepperm.cashbox.demo.R.id.customerGroupTextView);
        customerDetailsTextView = (TextView)findViewById(com.pepperm.cashbox.demo.R.id.customerDetailsTextView);
        customerNumberBox = findViewById(com.pepperm.cashbox.demo.R.id.customerNumberBox);
        customerNumberInput = (EditTextWithLabel)findViewById(com.pepperm.cashbox.demo.R.id.customerNumberInput);
        numberCreateBtn = (ButtonWithScaledImage)findViewById(com.pepperm.cashbox.demo.R.id.numberCreateBtn);
        nfcBtn = (ButtonWithScaledImage)findViewById(com.pepperm.cashbox.demo.R.id.nfcBtn);
        View barcodeScanBtn = (ButtonWithScaledImage)findViewById(com.pepperm.cashbox.demo.R.id.barcodeScanBtn);
        numberErrorText = (TextView)findViewById(com.pepperm.cashbox.demo.R.id.numberErrorText);

        customerTitleBox = findViewById(com.pepperm.cashbox.demo.R.id.customerTitleBox);
        customerTitleInput = (EditTextWithLabel)findViewById(com.pepperm.cashbox.demo.R.id.customerTitleInput);
        customerAcademicTitleInput = (EditTextWithLabel)findViewById(com.pepperm.cashbox.demo.R.id.customerAcademicTitleInput);
        customerNameInput = (EditTextWithLabel)findViewById(com.pepperm.cashbox.demo.R.id.customerNameInput);
        customerName2Input = (EditTextWithLabel)findViewById(com.pepperm.cashbox.demo.R.id.customerName2Input);
        customerAddressInput = (EditTextWithLabel)findViewById(com.pepperm.cashbox.demo.R.id.customerAddressInput);

        customerCityBox = findViewById(com.pepperm.cashbox.demo.R.id.customerCityBox);
        customerPostalCodeInput = (EditTextWithLabel)findViewById(com.pepperm.cashbox.demo.R.id.customerPostalCodeInput);
        customerCityInput = (EditTextWithLabel)findViewById(com.pepperm.cashbox.demo.R.id.customerCityInput);
        customerCountryInput = (EditTextWithLabel)findViewById(com.pepperm.cashbox.demo.R.id.customerCountryInput);
        customerPhoneNumberPrivateInput = (EditTextWithLabel)findViewById(com.pepperm.cashbox.demo.R.id.customerPhoneNumberPrivateInput);
        customerPhoneNumberOfficeInput = (EditTextWithLabel)findViewById(com.pepperm.cashbox.demo.R.id.customerPhoneNumberOfficeInput);
        customerPhoneNumberMobileInput = (EditTextWithLabel)findViewById(com.pepperm.cashbox.demo.R.id.customerPhoneNumberMobileInput);
        customerEmailInput = (EditTextWithLabel)findViewById(com.pepperm.cashbox.demo.R.id.customerEmailInput);
        customerHomepageInput = (EditTextWithLabel)findViewById(com.pepperm.cashbox.demo.R.id.customerHomepageInput);
        customerTaxNumberInput = (EditTextWithLabel)findViewById(com.pepperm.cashbox.demo.R.id.customerTaxNumberInput);
        customerBirthdayInput = (EditTextWithLabel)findViewById(com.pepperm.cashbox.demo.R.id.customerBirthdayInput);
        ratingBarBox = findViewById(com.pepperm.cashbox.demo.R.id.ratingBarBox);
        ratingBar = (RatingBar)findViewById(com.pepperm.cashbox.demo.R.id.ratingBar);

        customerInvoiceTextInput = (EditTextWithLabel)findViewById(com.pepperm.cashbox.demo.R.id.customerInvoiceTextInput);
        customerGroupEditSpinner = (SpinnerWithLabel)findViewById(com.pepperm.cashbox.demo.R.id.customerGroupEditSpinner);
        customerDefaultSwitch = (SwitchWithLabel)findViewById(com.pepperm.cashbox.demo.R.id.customerDefaultSwitch);
        memoTextInput = (EditTextWithLabel)findViewById(com.pepperm.cashbox.demo.R.id.memoTextInput);
        customerStatusActiveTgBtn = (ToggleButtonWithScaledImage) findViewById(com.pepperm.cashbox.demo.R.id.customerStatusActiveTgBtn);
        customerStatusInactiveTgBtn = (ToggleButtonWithScaledImage) findViewById(com.pepperm.cashbox.demo.R.id.customerStatusInactiveTgBtn);
        customerStatusHiddenTgBtn = (ToggleButtonWithScaledImage) findViewById(com.pepperm.cashbox.demo.R.id.customerStatusHiddenTgBtn);
        customerImageView = (ImageViewWithLabel)findViewById(com.pepperm.cashbox.demo.R.id.customerImageView);
        customerImageViewReadonly = (ImageView) findViewById(com.pepperm.cashbox.demo.R.id.customerImageViewReadonly);
        discountEditSpinner = (SpinnerWithLabel)findViewById(com.pepperm.cashbox.demo.R.id.discountEditSpinner);
        newsletterSwitch = (SwitchWithLabel)findViewById(com.pepperm.cashbox.demo.R.id.newsletterSwitch);

        paymentMethodsFilterSelection = (SelectionButtonWithLabel)findViewById(com.pepperm.cashbox.demo.R.id.paymentMethodsFilterSelection);
        cashboxesSelectionBtn = (SelectionButtonWithLabel)findViewById(com.pepperm.cashbox.demo.R.id.cashboxesSelectionBtn);
        entityInfoText = (TextView)findViewById(com.pepperm.cashbox.demo.R.id.entityInfoText);
        menuMoreBtn = (ButtonWithScaledImage)findViewById(com.pepperm.cashbox.demo.R.id.menuMoreBtn);
        taxmodespinner = (SpinnerWithLabel)findViewById(com.pepperm.cashbox.demo.R.id.taxmodespinner);

        // Starts with no selection; saved state or the intent below may replace it.
        customer = Customer.getById(-1);

        // The clear-search button is hidden on tablets and shown otherwise.
        if (isTablet()) {
            clearSearchBtn.setVisibility(View.GONE);
        } else {
            clearSearchBtn.setVisibility(View.VISIBLE);
        }

        scanTrigger = app.network.CommonUtils.getBarcodeScannerDriver();
        // The scan buttons appear only when the configured driver is the camera scanner.
        if (scanTrigger instanceof BarcodeScannerDriverCamera) {
            barcodeScanBtn.setVisibility(View.VISIBLE);
            barcodeScanSearchBtn.setVisibility(View.VISIBLE);
        } else {
            barcodeScanBtn.setVisibility(View.GONE);
            barcodeScanSearchBtn.setVisibility(View.GONE);
        }

        searchEditText.addTextChangedListener(new ActivityTextWatcher(NO_FLAGS, this));
        searchEditText.setOnEditorActionListener(new EditorActionListener(this, NO_FLAGS));

        customerImageView.setLauncher(EntityType.CUSTOMER, getString(com.pepperm.cashbox.demo.R.string.lbl_documents));
        customerImageView.setCallbacks(EntityType.CUSTOMER);
        // Each image category gets a display label built from the images label and a number, and
        // the icons category its own label.
        customerImageView.setOptionsText("creatureimages", getString(com.pepperm.cashbox.demo.R.string.lbl_images) + " 1");
        customerImageView.setOptionsText("decoration", getString(com.pepperm.cashbox.demo.R.string.lbl_images) + " 2");
        customerImageView.setOptionsText("objects", getString(com.pepperm.cashbox.demo.R.string.lbl_images) + " 3");
        customerImageView.setOptionsText("icons", getString(com.pepperm.cashbox.demo.R.string.lbl_icons));
        customerImageView.addGalleryOption();
        customerImageView.addCameraOption();
        customerImageView.addColorOption();
        customerImageView.resetOptions();
        customerImageView.setOnImageChangedListener(new ImageSaveListener(this));

        customerNumberInput.setOnFocusChangeListener(new FocusChangeHandler(this, 1));
        numberCreateBtn.setOnClickListener(new ToolbarClickListener(this, 6));

        // Ratings run up to 5 stars; the initial draw uses the bar's current rating with false as
        // the second argument, matching nothing the user changed yet.
        ratingBar.setMaxRating(5);
        ratingBar.showRatingText = true;
        ratingBar.updateStars(ratingBar.rating, false);
        ratingBar.setOnRatingChangedListener(new CustomerEventHandler(this));

        customerListView.setOnItemClickListener(new ItemClickListener(NO_FLAGS, this));
        customerStatusActiveTgBtn.setOnClickListener(new ToolbarClickListener(this, 7));
        customerStatusInactiveTgBtn.setOnClickListener(new ToolbarClickListener(this, 8));
        customerStatusHiddenTgBtn.setOnClickListener(new ToolbarClickListener(this, 9));
        customerGroupSelectionSpinner.setMinimumHeight(0);
        customerGroupSelectionSpinner.setOnItemSelectedListener(new CustomerEventHandler(this));
        customerNameInput.setOnFocusChangeListener(new FocusChangeHandler(this, 0));
        customerGroupEditSpinner.setOnItemSelectedListener(new NoteEventHandler(this));

        // Restores the selected customer id and filter position saved by onSaveInstanceState.
        if(savedInstanceState != null) {
            customer = Customer.getById(savedInstanceState.getLong("customerID"));
            customerGroupSelectionSpinner.setSelectedPosition(savedInstanceState.getInt(
                "customerGroupSpinnerPosition"), false, true);
        }

        // Intent extras are read after saved state, so a customerID extra other than -1 replaces
        // the restored customer and cancels createCustomer.
        Intent intent = getIntent();
        if(intent != null) {
            long customerId = intent.getLongExtra("customerID", -1);
            createCustomer = intent.getBooleanExtra("createCustomer", false);
            if(customerId != -1) {
                customer = Customer.getById(customerId);
                createCustomer = false;
            }
            long customerGroupId = intent.getLongExtra("customerGroupID", -1);
            // setupGroupSpinners is called here so the filter spinner already has items to search.
            // Every position whose item id equals the requested group is selected; without a break
            // the last match wins.
            if(customerGroupId != -1) {
                setupGroupSpinners();
                for(int i = 0; i < customerGroupSelectionSpinner.getCount(); i++) {
                    Adapter adapter = customerGroupSelectionSpinner.adapter;
                    if((adapter != null ? adapter.getItemId(i) : -1L) == customerGroupId) {
                        customerGroupSelectionSpinner.setSelectedPosition(i, false, true);
                    }
                }
            }
        }

        // Expand and collapse are routed through the shared toolbar listener with codes 0 and 1.
        expandBtn.setOnClickListener(new ToolbarClickListener(this, 0));
        collapseBtn.setOnClickListener(new ToolbarClickListener(this, 1));

        // Payment methods are offered as a multi-select list with a filter, with
        // PaymentMethod.NONE as the entry for no selection.
        paymentMethodsFilterSelection.setupEntities(EntityType.PAYMENTMETHOD,
            PaymentMethod.getFiltered(false, true, true),
            PaymentMethod.NONE
        );
        paymentMethodsFilterSelection.setMultiselect(true);
        paymentMethodsFilterSelection.showFilter = true;
        
        // Cashboxes are a multi-select list by name with a filter, NONE as the empty entry and an
        // extra refresh button handled by a CustomerEventHandler.
        cashboxesSelectionBtn.setupEntities(EntityType.CASHBOX, Cashbox.loadCashboxNames(false), Cashbox.NONE);
        cashboxesSelectionBtn.setMultiselect(true);
        cashboxesSelectionBtn.showFilter = true;
        cashboxesSelectionBtn.setAdditionalButtonLabel(getString(com.pepperm.cashbox.demo.R.string.lbl_refresh));
        cashboxesSelectionBtn.setAdditionalButtonDrawable(UIUtility.getDrawableSafe(this, com.pepperm.cashbox.demo.R.drawable.refresh));
        cashboxesSelectionBtn.setOnAdditionalButtonClickListener(new CustomerEventHandler(this));
        cashboxesSelectionBtn.setOnSelectionChangedListener(new NoteEventHandler(this));

        // Back presses go to a BackPressCallback created with code 3 and this activity.
        BackPressCallback callback = new BackPressCallback(3, this);
        this.getOnBackPressedDispatcher().addCallback(callback);
    }

    /**
     * Actions for the more-menu entries, routed through the shared toolbar listener with codes 2
     * to 5.
     */
    public final ToolbarClickListener protocolAction = new ToolbarClickListener(this, 2);

    public final ToolbarClickListener statisticsAction = new ToolbarClickListener(this, 3);

    public final ToolbarClickListener receiptsAction = new ToolbarClickListener(this, 4);

    public final ToolbarClickListener creditAction = new ToolbarClickListener(this, 5);

    /**
     * Asks for confirmation before deleting the selected customer; a DialogDismissListener with
     * code 0 receives the dialog's outcome. With no selection only a 900 ms toast is shown.
     */
    public void onDeleteBtnClick(final View view) {
        if(customer.id == -1) {
            AppUtils.showToastWithDuration(this, com.pepperm.cashbox.demo.R.string.txt_dataNoEntrySelected, 900);
            return;
        }
        AlertDialog questionDialog = new AlertDialog(this);
        questionDialog.setPositiveButtonResource(com.pepperm.cashbox.demo.R.string.lbl_deleteExclamation);
        questionDialog.setNegativeButtonResource(com.pepperm.cashbox.demo.R.string.lbl_cancel);
        questionDialog.setMessageResource(com.pepperm.cashbox.demo.R.string.txt_dataDeleteWarning);
        questionDialog.show();
        questionDialog.setOnDismissListener(new DialogDismissListener(this, questionDialog, 0));
    }

    /**
     * Stops sync and NFC callbacks before the activity pauses, then writes any pending edits and
     * clears database caches.
     */
    @Override
    public final void onPause() {
        ServiceSyncManager.removeOnSyncFinishedListener(this, syncListener);
        if (nfcDriver != null) {
            nfcDriver.stopListening(this, nfcListener);
        }
        super.onPause();
        saveFieldsToCustomer();
        DBManager.cleanupCaches();
    }

    /**
     * Rebuilds every spinner adapter before the list and fields are loaded, because
     * loadCustomerFields casts these adapters and positions the spinners in them.
     */
    @Override
    public final void onResume() {
        super.onResume();

        setupGroupSpinners();
        discountEditSpinner.setAdapter(new DiscountSpinnerAdapter(this, 4));

        ChoiceListAdapter taxModeAdapter = new ChoiceListAdapter(0);
        taxModeAdapter.context = this;
        // Like EntryTextAdapter, padding, text size and color are static on ChoiceListAdapter.
        ChoiceListAdapter.itemPadding = UIUtility.dpToPx(10);
        ChoiceListAdapter.textSize = UIUtility.getAttrDimension(this, com.pepperm.cashbox.demo.R.attr.controlTextSize);
        ChoiceListAdapter.textColor = UIUtility.getAttrColor(this, com.pepperm.cashbox.demo.R.attr.controlTextColor);
        // Three entries give positions 0 to 2, matching the tax mode values stored by
        // saveFieldsToCustomer.
        taxModeAdapter.items = new ArrayList<>(Arrays.asList(new String[]{"---",
                SettingKey.TAX_ALTERNATIVE_LABEL1.stringValue(), SettingKey.TAX_ALTERNATIVE_LABEL2.stringValue()}));
        taxmodespinner.setAdapter(taxModeAdapter);

        refreshCustomerList();
        loadCustomerFields();

        // A pending create request opens a new customer once; otherwise the list scrolls to the
        // selected customer.
        if(createCustomer) {
            createCustomer = false;
            onNewBtnClick(null);
        } else {
            int customerPosition = ((CustomerListAdapter) customerListView.getAdapter()).findPositionById(customer.id);
            customerListView.setSelection(customerPosition);
        }

        ServiceSyncManager.setOnSyncFinishedListener(this, syncListener);

        // NFC listening starts with licensed count 3, or with count 2 from license version 3.4,
        // the same version gate updateViewVisibility uses for the NFC button.
        int nfcLicense = LicenseManager.getLicensedCount();
        if(nfcLicense == 3 || (nfcLicense == 2 && LicenseManager.getLicenseVersion().isAtLeast(AndroidVersion.VERSION_3_4))) {
            nfcDriver = AppUtils.getNfcSensorDriver(SettingKey.NFCSENSOR_DRIVER_TYPE.stringValue(), SettingKey.NFCSENSOR_DRIVER_ADDRESS.stringValue());
            nfcDriver.startListening(this, nfcListener);
        }
    }

    /**
     * Saves the selected id and filter spinner position, which onCreate reads back under the same
     * keys.
     */
    @SuppressWarnings({"NullableProblems"})
    @Override
    public final void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putLong("customerID", customer.id);
        savedInstanceState.putInt("customerGroupSpinnerPosition", customerGroupSelectionSpinner.getSelectedItemPosition());
    }

    /**
     * Moves the selected customer one place down within the currently displayed list by swapping
     * sort indexes with the next row. Nothing moves when there is no next row or it belongs to
     * another group.
     */
    public void onDownBtnClick(final View view) {
        if(customer.id == -1) {
            AppUtils.showToastWithDuration(this, com.pepperm.cashbox.demo.R.string.txt_dataNoEntrySelected, 900);
            return;
        }
        saveFieldsToCustomer();
        boolean selected = false;
        Customer nextCustomer = null;
        // The next customer is the entry after the selected one in the adapter's items, so search
        // and group filters decide which customer is next.
        for (Customer customer : (List<Customer>) ((CustomerListAdapter) customerListView.getAdapter()).items) {
            if (selected) {
                nextCustomer = customer;
                break;
            } else if (customer.id == this.customer.id) {
                selected = true;
            }
        }
        if (nextCustomer != null && nextCustomer.groupId == this.customer.groupId) {
            // Equal sort indexes would make the swap a no-op, so the selected one is first lowered
            // by one. Example: both 5; selected becomes 4, then the next gets 4 and the selected
            // gets 5.
            if(nextCustomer.sortIndex == this.customer.sortIndex) {
                this.customer.setSortIndex(this.customer.sortIndex - 1);
            }
            int sortValue = nextCustomer.sortIndex;
            nextCustomer.setSortIndex(this.customer.sortIndex);
            this.customer.setSortIndex(sortValue);
            refreshCustomerList();
            loadCustomerFields();
        }
    }

    /**
     * Mirror of onDownBtnClick: finds the entry just before the selected one in the displayed list
     * and swaps sort indexes when both share a group.
     */
    public void onUpBtnClick(final View view) {
        if(customer.id == -1) {
            AppUtils.showToastWithDuration(this, com.pepperm.cashbox.demo.R.string.txt_dataNoEntrySelected, 900);
            return;
        }
        saveFieldsToCustomer();
        Customer prevCustomer = null;
        for( Customer customer : (List<Customer>) ((CustomerListAdapter) customerListView.getAdapter()).items ) {
            if(customer.id == this.customer.id) {
                break;
            } else {
                prevCustomer = customer;
            }
        }
        if(prevCustomer != null && prevCustomer.groupId == this.customer.groupId) {
            // Equal indexes are split by raising the selected one. Example: both 5; selected
            // becomes 6, then the previous gets 6 and the selected gets 5.
            if(prevCustomer.sortIndex == this.customer.sortIndex) {
                this.customer.setSortIndex(this.customer.sortIndex + 1);
            }
            int sortValue = prevCustomer.sortIndex;
            prevCustomer.setSortIndex(this.customer.sortIndex);
            this.customer.setSortIndex(sortValue);
            refreshCustomerList();
            loadCustomerFields();
        }
}

    /**
     * Starts the activity registered in the constructor with no input; its result is handled by
     * the NoteEventHandler given at registration.
     */
    public void onNFCBtnClick(final View view) {
        nfcLauncher.launch(null);
    }

    /**
     * Saves the current customer, then creates and selects a new one in edit mode. With licensed
     * count 3 at most 100 customers are allowed; otherwise the limit is Integer.MAX_VALUE.
     */
    public void onNewBtnClick(final View view) {
        saveFieldsToCustomer();
        if(Customer.getAllCustomers().size() >= (LicenseManager.getLicensedCount() == 3 ? 100 : Integer.MAX_VALUE)) {
            // The "$1" placeholder of the message is replaced by the limit, e.g. "100" for
            // licensed count 3.
            String text = getString(com.pepperm.cashbox.demo.R.string.txt_maxCountReached).replace(
                "$1", Integer.toString(LicenseManager.getLicensedCount() == 3 ? 100 : Integer.MAX_VALUE)
            );
            AppUtils.showToastShort(this, text);
            return;
        }
        customer = Customer.createNext();

        // Gruppe bestimmen
        long groupId = -1;
        // The group is chosen in order: the filter spinner's selected id, then the edit spinner's,
        // then the first stored group; if all yield -1 the group is left as createNext set it.
        if(customerGroupSelectionSpinner.getSelectedItemPosition() >= 0) {
            groupId = customerGroupSelectionSpinner.getSelectedItemId();
        }
        if(groupId == -1 && customerGroupEditSpinner.getSelectedItemPosition() >= 0) {
            groupId = customerGroupEditSpinner.getSelectedItemId();
        }
        if(groupId == -1) {
            ArrayList allCustomerGroups = CustomerGroup.getAll(false);
            if (allCustomerGroups.size() > 0) {
                groupId = ((CustomerGroup) allCustomerGroups.get(0)).id;
            }
        }
        if(groupId != -1) {
            customer.setGroupId(groupId);
        }

        // The new customer opens directly in the edit form, then the list is rebuilt and scrolled
        // to its row.
        viewMode = false;
        refreshCustomerList();
        loadCustomerFields();
        int customerPosition = ((CustomerListAdapter) customerListView.getAdapter()).findPositionById(customer.id);
        customerListView.setSelection(customerPosition);
    }

    /**
     * Builds a popup of the customer actions the current user is allowed to use and shows it at
     * the screen position of the more button.
     */
    public void onMenuMoreBtnClick(View view) {
        final SelectionDialog selectionDialog = new SelectionDialog(this);
        final ActionButtonAdapter adapter = new ActionButtonAdapter(this, selectionDialog);
        if(User.currentUser().hasPermission(PermissionKey.CUSTOMER_PROTOCOL, PermissionAction.ALLOWED)) {
            adapter.addEntry(getString(com.pepperm.cashbox.demo.R.string.lbl_protocol), com.pepperm.cashbox.demo.R.drawable.protocol, protocolAction);
        }
        if(User.currentUser().hasPermission(PermissionKey.CUSTOMER_STATISTIC, PermissionAction.ALLOWED)) {
            adapter.addEntry(getString(com.pepperm.cashbox.demo.R.string.lbl_statisticsProductTurnover), com.pepperm.cashbox.demo.R.drawable.statistics, statisticsAction);
        }
        if(User.currentUser().hasPermission(PermissionKey.CUSTOMER_RECEIPTS, PermissionAction.ALLOWED)) {
            adapter.addEntry(getString(com.pepperm.cashbox.demo.R.string.lbl_receipts), com.pepperm.cashbox.demo.R.drawable.statistics, receiptsAction);
        }
        // The credit entry appears only when a balance record exists for the customer (id not -1).
        // Its label is the total rounded to two places, the currency setting and the credit label.
        if(User.currentUser().hasPermission(PermissionKey.CREDIT_BOOKINGS, PermissionAction.ALLOWED)) {
            Balance balance = Balance.findByCustomer(customer.id, false);
            double credit = balance.totalValue();
            if (balance.id != -1) {
                adapter.addEntry(Utility.formatRounded(credit, 2, Utility.amountFormat) + " " + SettingKey.CURRENCY.stringValue() + " " +
                        getString(com.pepperm.cashbox.demo.R.string.lbl_credit), com.pepperm.cashbox.demo.R.drawable.tip, creditAction);
            }
        }
        selectionDialog.setListAdapter(adapter);
        int height = UIUtility.dpToPxWithContext(selectionDialog.getContext(), 20);
        selectionDialog.outerContainer.setMinimumHeight(height);
        selectionDialog.applyDialogWidth();
        selectionDialog.setContentClickable(true);
        selectionDialog.clearContentBackground();
        selectionDialog.setCloseVisible(false);
        // getLocationOnScreen fills x and y of the button, and the popup is anchored at that
        // point.
        int[] location = new int[2];
        menuMoreBtn.getLocationOnScreen(location);
        int x = location[0];
        int y = location[1];
        selectionDialog.positionAtPoint(x, y);
        selectionDialog.show();
    }
}
