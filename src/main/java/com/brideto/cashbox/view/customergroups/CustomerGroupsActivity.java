/*
 * Edits customer groups on one screen: a ListView of groups and a details table for the group held
 * in currentCustomerGroup. Copy, new and the up and down moves first call saveEditedFields to copy
 * changed widget values into that model object, then change the model, then call refreshList to
 * rebuild the list and keep the selection, and updateDetailsView to repaint the inputs from the
 * model. A group with groupId -1, obtained from CustomerGroup.getById(-1L), stands for no
 * selection and hides the details table. onResume builds the discount adapter, refreshes and
 * registers for sync-finished callbacks, and onPause unregisters, saves pending edits and clears
 * database caches.
 */
package com.brideto.cashbox.view.customergroups;

import app.model.tse.UIUtility;
import java.util.Arrays;
import java.util.ArrayList;
import app.group.PermissionAction;
import app.group.PermissionKey;
import app.group.User;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.async.ItemStatus;
import app.cashbox.data.Cashbox;
import app.cashbox.data.Discount;
import app.cashbox.data.ProtocolEntry;
import app.customer.Customer;
import app.customer.CustomerGroup;
import app.database.DBManager;
import app.dialogs.DialogDismissListener;
import app.dialogs.ItemClickListener;
import app.helper.DbUtility;
import app.model.tse.AlertDialog;
import app.notification.ThemedActivity;
import app.selection.ActivityFocusHandler;
import app.selection.DiscountSpinnerAdapter;
import app.settings3.AndroidVersion;
import app.settings3.EntityType;
import app.settings3.LicenseManager;
import app.sync.ServiceSyncManager;
import app.ui.helpers.AppUtils;
import ui.peripherals.DispatchCallback;

import com.brideto.cashbox.view.pelsavio.PelsaVioEditorActivity;
import com.brideto.cashbox.view.general.SelectionButtonWithLabel;
import com.brideto.cashbox.view.general.SpinnerWithLabel;
import com.brideto.cashbox.view.general.colorpicker.ColorPickerPanelView;
import com.brideto.cashbox.view.protocol.ProtocolActivity;
import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.commonslib.view.EditTextWithLabel;
import com.brideto.commonslib.view.ToggleButtonWithScaledImage;
import com.pepperm.cashbox.demo.R;

import java.util.List;

import customergroups.CustomerGroupButtonListener;
import customergroups.CustomerGroupDisplayModeAdapter;
import customergroups.CustomerGroupListAdapter;
import customergroups.CustomerGroupSelectionListener;

public class CustomerGroupsActivity extends ThemedActivity {

    public View newButton;
    public ButtonWithScaledImage copyButton;
    public View deleteButton;
    public View protocolButton;

    public ListView customerGroupListView;
    public EditTextWithLabel nameInput;
    public ToggleButtonWithScaledImage statusActiveButton;
    public ToggleButtonWithScaledImage statusInactiveButton;
    public ToggleButtonWithScaledImage statusHiddenButton;
    public ColorPickerPanelView colorView;
    public SpinnerWithLabel displayModeSpinner;
    public ButtonWithScaledImage displaySettingsButton;
    public SelectionButtonWithLabel cashboxSelectionButton;
    public SpinnerWithLabel discountSpinner;
    public TextView infoText;

    /**
     * The group shown in the details table. onCreate sets it to the getById(-1L) no-selection
     * group, so it is never null, and refreshList falls back to that same group when the current
     * one is no longer listed.
     */
    public CustomerGroup currentCustomerGroup;

    /**
     * A single shared instance, so onPause can remove the exact listener object that onResume
     * registered with ServiceSyncManager.
     */
    public final CustomerGroupButtonListener dataChangeListener = new CustomerGroupButtonListener(this);

    /**
     * Set only while refreshList runs, so a call made during the rebuild, for example from an
     * adapter or selection callback, returns at once instead of recursing.
     */
    public boolean isRefreshing = false;
    public static final int DEFAULT_INDEX = 0;
    /**
     * When confirmClose(true) returns false the activity finishes. Otherwise it stays open and, if
     * a real group is selected, flushes pending edits and repaints both the details and the list.
     */
    public void onCloseBtnClick(View view) {
        if (!confirmClose(true)) {
            finish();
            return;
        }
        if (currentCustomerGroup.groupId != -1L) {
            saveEditedFields();
            updateDetailsView();
            refreshList();
        }
    }

    /**
     * Static entry point that lets code outside this class trigger the private copy handler for a
     * given activity.
     */
    public static void handleCopyClick(CustomerGroupsActivity activity, View view) {
        activity.onCopyBtnClick(view);
    }

    /**
     * Pending edits are saved first so the copy takes the values the user sees, not stale model
     * values.
     */
    private void onCopyBtnClick(View view) {
        if (currentCustomerGroup.groupId == -1L) {
            AppUtils.showToastWithDuration(this, R.string.txt_dataNoEntrySelected, 900);
        } else {
            saveEditedFields();
            // The copy is logged against the source group's id and text before the new group
            // exists.
            ProtocolEntry.logCopied(currentCustomerGroup.groupId, currentCustomerGroup.text, EntityType.CUSTOMERGROUP);
            CustomerGroup copiedCustomerGroup = CustomerGroup.createNew();
            copiedCustomerGroup.text        = currentCustomerGroup.text;
            copiedCustomerGroup.bgColor     = currentCustomerGroup.bgColor;
            copiedCustomerGroup.textColor   = currentCustomerGroup.textColor;
            // Places the copy one sort step after the source. Another group that already holds
            // that index is not shifted.
            copiedCustomerGroup.sortIndex   = currentCustomerGroup.sortIndex + 1;
            copiedCustomerGroup.status      = currentCustomerGroup.status;
            copiedCustomerGroup.discountId  = currentCustomerGroup.discountId;
            copiedCustomerGroup.displayMode = currentCustomerGroup.displayMode;
            copiedCustomerGroup.displaySettings= currentCustomerGroup.displaySettings;
            copiedCustomerGroup.cashboxes   = currentCustomerGroup.cashboxes;
            copiedCustomerGroup.cashboxMatch= currentCustomerGroup.cashboxMatch;
            // The copy is saved before its text gets the copy suffix below.
            copiedCustomerGroup.save();

            currentCustomerGroup  = copiedCustomerGroup;

            String copiedString = DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_copy);
            // The suffix is only added when the text does not already end with it, so copying
            // "Regulars" gives "Regulars" plus a space and the copy label, and copying that copy
            // keeps the same text instead of stacking a second label.
            if(!currentCustomerGroup.getText().endsWith(copiedString)){
                StringBuilder copiedText = new StringBuilder().append(currentCustomerGroup.getText()).append(" ").append(copiedString);
                currentCustomerGroup.setText(copiedText.toString().trim());
            }

            refreshList();
            updateDetailsView();
        }
    }

    public void onCustomerGroupStatusActiveTgBtnClick(View view) {
        // The three status toggles act as one radio group. Each handler checks its own button,
        // clears the other two, sets the model status and refreshes the list, without calling
        // saveEditedFields.
        statusActiveButton.setChecked(true);
        statusInactiveButton.setChecked(false);
        statusHiddenButton.setChecked(false);
        currentCustomerGroup.setStatus(ItemStatus.ACTIVE);
        refreshList();
    }

    public void onCustomerGroupStatusInactiveTgBtnClick(View view) {
        statusActiveButton.setChecked(false);
        statusInactiveButton.setChecked(true);
        statusHiddenButton.setChecked(false);
        currentCustomerGroup.setStatus(ItemStatus.INACTIVE);
        refreshList();
    }

    public void onCustomerGroupStatusHiddenTgBtnClick(View view) {
        statusActiveButton.setChecked(false);
        statusInactiveButton.setChecked(false);
        statusHiddenButton.setChecked(true);
        currentCustomerGroup.setStatus(ItemStatus.INVISIBLE);
        refreshList();
    }

    public void onDeleteBtnClick(View view) {
        // Compares by reference with the object returned for id -1, so this branch runs when the
        // current group is that no-selection instance.
        if (currentCustomerGroup == CustomerGroup.getById(-1L)) {
            AppUtils.showToastWithDuration(this, R.string.txt_dataNoEntrySelected, 900);
        } else {
            // Scans every customer. If any still has this group's id, deletion is refused with a
            // toast before any dialog is shown.
            List<Customer> allCustomers = Customer.getAllCustomers();
            for (Customer iCust : allCustomers) {
                if (iCust.groupId == currentCustomerGroup.groupId) {
                    AppUtils.showToast(this, R.string.txt_customerGroupStillInUse_customers);
                    return;
                }
            }
            AlertDialog dialog = new AlertDialog(this);
            dialog.setPositiveButtonResource(R.string.lbl_deleteExclamation);
            dialog.setNegativeButtonResource(R.string.lbl_cancel);
            dialog.setMessageResource(R.string.txt_dataDeleteWarning);
            dialog.show();
            // The listener is attached after show(). The delete itself is not done here and
            // happens through DialogDismissListener once the dialog closes.
            dialog.setOnDismissListener(new DialogDismissListener(this, dialog, 17));
        }
    }

    public void onDisplaySettingsBtnClick(View view) {
        Intent intent = new Intent(this, PelsaVioEditorActivity.class);
        // Passes the current group's id to the editor under the "customerGroupID" extra. No -1
        // check is made here.
        intent.putExtra("customerGroupID", currentCustomerGroup.groupId);
        startActivity(intent);
    }

    /**
     * Swaps sortIndex with the group that follows the current one in the adapter's list order.
     */
    public void onDownBtnClick(View view) {
        if (currentCustomerGroup.groupId == -1L) {
            AppUtils.showToastWithDuration(this, R.string.txt_dataNoEntrySelected, 900);
            return;
        }
        saveEditedFields();

        CustomerGroupListAdapter adapter = (CustomerGroupListAdapter) customerGroupListView.getAdapter();
        // find group behind our group
        boolean foundOurGroup = false;
        CustomerGroup comperatorCustomerGroup = null;
        // After the current group is found, the next element becomes the comparator and the loop
        // stops. If the current group is last or not present, the comparator stays null.
        for (CustomerGroup iCv : (Iterable<CustomerGroup>) adapter.customerGroups) {
            if (!foundOurGroup) {
                if (iCv.groupId == currentCustomerGroup.groupId) {
                    foundOurGroup = true;
                }
            } else {
                comperatorCustomerGroup = iCv;
                break;
            }
        }
        if (comperatorCustomerGroup == null) {
            return; // group was not found or is last group
        }

        // decrement sort index of our group if necessary
        if (comperatorCustomerGroup.sortIndex == currentCustomerGroup.sortIndex) {
            currentCustomerGroup.setSortIndex(currentCustomerGroup.sortIndex - 1);
        }

        // swap sort index
        int comperatorIndex = comperatorCustomerGroup.sortIndex;
        comperatorCustomerGroup.setSortIndex(currentCustomerGroup.sortIndex);
        currentCustomerGroup.setSortIndex(comperatorIndex);

        // The list is rebuilt from the new sort indexes before the details are repainted.
        refreshList();
        updateDetailsView();
    }

    public void onNewBtnClick(View view) {
        saveEditedFields();
        currentCustomerGroup = CustomerGroup.createNew();
        currentCustomerGroup.setBgColor("ff333333");
        currentCustomerGroup.setTextColor("ffffffff");

        refreshList();
        updateDetailsView();
    }

    public void onProtocolBtnClick(View view) {
        // Without a real selection there is no entity to show a protocol for, so only a toast
        // appears.
        if (currentCustomerGroup.groupId == -1L) {
            AppUtils.showToastWithDuration(this, R.string.txt_dataNoEntrySelected, 900);
        } else {
            Intent intent = new Intent(this, ProtocolActivity.class);
            intent.putExtra("entityTypeID", 7);
            intent.putExtra("entityID", currentCustomerGroup.groupId);
            startActivity(intent);
        }
    }

    /**
     * Mirror of onDownBtnClick: swaps sortIndex with the group directly before the current one in
     * the adapter's list order.
     */
    public void onUpBtnClick(View view) {
        if (currentCustomerGroup.groupId == -1L) {
            AppUtils.showToastWithDuration(this, R.string.txt_dataNoEntrySelected, 900);
            return;
        }
        saveEditedFields();

        CustomerGroupListAdapter adapter = (CustomerGroupListAdapter) customerGroupListView.getAdapter();
        // find group before our group
        CustomerGroup comperatorCustomerGroup = null;
        // Keeps the last group seen before the current one. If the current group is first, or no
        // group comes before the match, the comparator stays null.
        for (CustomerGroup iCv : (Iterable<CustomerGroup>) adapter.customerGroups) {
            if (iCv.groupId == currentCustomerGroup.groupId) {
                break;
            } else {
                comperatorCustomerGroup = iCv;
            }
        }
        if (comperatorCustomerGroup == null) {
            return; // group was not found or is first group
        }

        // increment sort index of our group if necessary
        if (comperatorCustomerGroup.sortIndex == currentCustomerGroup.sortIndex) {
            currentCustomerGroup.setSortIndex(currentCustomerGroup.sortIndex + 1);
        }

        // swap sort index
        int comperatorIndex = comperatorCustomerGroup.sortIndex;
        comperatorCustomerGroup.setSortIndex(currentCustomerGroup.sortIndex);
        currentCustomerGroup.setSortIndex(comperatorIndex);

        refreshList();
        updateDetailsView();
    }

    /**
     * refresh adapter and retain selection and view state
     */
    public final void saveFields() {
        // Public final pass-through to saveEditedFields.
        saveEditedFields();
    }

    public final void updateViews() {
        // Public final pass-through to updateDetailsView.
        updateDetailsView();
    }

    /**
     * Replaces the list adapter, then restores the checked row and the scroll position.
     */
    public final void refreshList() {
        if (!this.isRefreshing) {
            this.isRefreshing = true; // guards against re-entrant refreshList() calls
            // retain selection and view state
            int visibleI = customerGroupListView.getFirstVisiblePosition();
            View scrollView = customerGroupListView.getChildAt(0);
            // With no child views, for example an empty list, the offset defaults to 0.
            int offsetI = (scrollView == null) ? 0 : scrollView.getTop() - customerGroupListView.getPaddingTop();

            customerGroupListView.setAdapter(new CustomerGroupListAdapter(this));
            CustomerGroupListAdapter adapter = (CustomerGroupListAdapter) customerGroupListView.getAdapter();
            int pos = -1;
            int i = -1;
            for (final CustomerGroup iCustomerGroup : (Iterable<CustomerGroup>) adapter.customerGroups) {
                i++;
                // Matches by object identity, not by groupId, so the current group must be the
                // same instance the new adapter holds.
                if (iCustomerGroup == currentCustomerGroup) {
                    pos = i;
                    break;
                }
            }
            if (pos >= 0) {
                customerGroupListView.setItemChecked(pos, true);
            } else {
                // When the current group is not in the new list, the selection falls back to the
                // no-selection group, which later hides the details table.
                this.currentCustomerGroup = CustomerGroup.getById(-1L);
            }
            customerGroupListView.setSelectionFromTop(visibleI, offsetI);
            this.isRefreshing = false;
        }
    }


    /**
     * save all changes made in the input views back into the current customer group instance
     */
    public final void saveEditedFields() {
        // Nothing is written for the no-selection group. Each widget is copied into the model only
        // when its own change flag is set, so untouched inputs never overwrite model values.
        if (currentCustomerGroup.groupId != -1L) {
            if (nameInput.pendingUserEdit) {
                currentCustomerGroup.setText(this.nameInput.getTextSilently(true).toString());
            }
            if (discountSpinner.refreshNeeded) {
                currentCustomerGroup.setDiscountId(discountSpinner.findSelectedItemId(true));
            }
            if (displayModeSpinner.refreshNeeded) {
                currentCustomerGroup.setDisplayMode((int) displayModeSpinner.findSelectedItemId(true));
            }
            if (cashboxSelectionButton.isRefreshNeeded()) {
                // Cashbox names are joined with newlines. updateDetailsView turns these back into
                // a comma list for the button text.
                currentCustomerGroup.setCashboxes(cashboxSelectionButton.buildSelectionText("\n"));
            }
        }
    }

    /**
     * update all text views with the data of the current customer group instance
     */
    @SuppressWarnings("deprecation")
    public final void updateDetailsView() {
        // reset button visibility according to the user's permissions
        newButton.setVisibility(View.VISIBLE);
        // All three buttons are first made visible and then hidden per permission, so visibility
        // always matches the current user's rights and never keeps an earlier state.
        deleteButton.setVisibility(View.VISIBLE);
        protocolButton.setVisibility(View.VISIBLE);
        if (!User.currentUser().hasPermission(PermissionKey.CUSTOMER_GROUPS, PermissionAction.CREATE)) {
            newButton.setVisibility(View.GONE);
        }
        if (!User.currentUser().hasPermission(PermissionKey.CUSTOMER_GROUPS, PermissionAction.DELETE)) {
            deleteButton.setVisibility(View.GONE);
        }
        if (!User.currentUser().hasPermission(PermissionKey.PROTOCOL, PermissionAction.ALLOWED)) {
            protocolButton.setVisibility(View.GONE);
        }
        // The no-selection group hides the whole details table, and none of the inputs below are
        // filled.
        if (currentCustomerGroup.groupId == -1L) {
            findViewById(R.id.detailsTable).setVisibility(View.INVISIBLE);
        } else {
            // set values into details view
            findViewById(R.id.detailsTable).setVisibility(View.VISIBLE);
            infoText.setText(currentCustomerGroup.getInfoText());
            nameInput.setTextKeepSelection(currentCustomerGroup.getText(), true);
            int tmpColor = -1;
            // An empty bgColor string falls back to the my_black color resource instead of being
            // parsed.
            if (currentCustomerGroup.bgColor.length() > 0) {
                tmpColor = ColorPickerPanelView.parseColor(currentCustomerGroup.bgColor);
            } else {
                tmpColor = getResources().getColor(R.color.my_black);
            }
            colorView.setColor(tmpColor);
            switch (currentCustomerGroup.getStatus()) {
                case ACTIVE:
                    statusActiveButton.setChecked(true);
                    statusInactiveButton.setChecked(false);
                    statusHiddenButton.setChecked(false);
                    break;
                case INACTIVE:
                    statusActiveButton.setChecked(false);
                    statusInactiveButton.setChecked(true);
                    statusHiddenButton.setChecked(false);
                    break;
                case INVISIBLE:
                    statusActiveButton.setChecked(false);
                    statusInactiveButton.setChecked(false);
                    statusHiddenButton.setChecked(true);
                    break;
            }
            // Discount
            if(LicenseManager.getLicensedCount() != 0) {
                discountSpinner.setVisibility(View.VISIBLE);
            } else {
                discountSpinner.setVisibility(View.GONE);
            }
            DiscountSpinnerAdapter discountAdapter = (DiscountSpinnerAdapter) discountSpinner.getAdapter();
            // If the group's discount is not among the adapter's items, the spinner shows that
            // discount's text as its prompt instead of selecting a row.
            int discountIndex = discountAdapter.positionOfId(currentCustomerGroup.discountId);
            if (discountIndex >= 0) {
                discountSpinner.setSelectedPosition(discountIndex, false, true);
            } else {
                discountSpinner.setPrompt(Discount.getById(currentCustomerGroup.discountId).getText());
            }

            // Display Mode
            CustomerGroupDisplayModeAdapter displayModeAdapter = (CustomerGroupDisplayModeAdapter) displayModeSpinner.getAdapter();
            // displayMode is boxed to an Integer and looked up in the list built in onCreate. For
            // example, mode 3 is found at position 3.
            int displayModeIndex = displayModeAdapter.displayModes.indexOf(currentCustomerGroup.displayMode);
            this.displayModeSpinner.setSelectedPosition(displayModeIndex, false, true);
            // The display settings button is shown only when both checks hold: the display mode
            // equals 3 and hasLicensedFeature(3) returns true.
            if (currentCustomerGroup.displayMode == 3
                    && LicenseManager.hasLicensedFeature(3)) {
                this.displaySettingsButton.setVisibility(View.VISIBLE);
            } else {
                this.displaySettingsButton.setVisibility(View.GONE);
            }
            // The cashbox selector is shown only with licensed feature 4 and a license version of
            // at least VERSION_3_6. Otherwise it is hidden and its text is not updated.
            if(LicenseManager.hasLicensedFeature(4)
                    &&  LicenseManager.getLicenseVersion().isAtLeast(AndroidVersion.VERSION_3_6)){
                cashboxSelectionButton.setVisibility(View.VISIBLE);
                List entityList = cashboxSelectionButton.getEntityList();
                cashboxSelectionButton.setSelectedEntities(Cashbox.filterByNames(currentCustomerGroup.cashboxes, entityList), true);
                // Builds the button text from the stored newline list. For example
                // "Front\nNONE-name" becomes "Front, " plus the NONE entry's display name, because
                // every occurrence of Cashbox.NONE's name is replaced with its display name.
                if(!currentCustomerGroup.cashboxes.isEmpty()){
                    String cashboxes    = currentCustomerGroup.cashboxes.replace("\n", ", ");
                    String noneCashboxName  = Cashbox.NONE.name;
                    String noneCashboxDisplayName = Cashbox.NONE.getDisplayName();
                    String buttonText   = cashboxes.replace(noneCashboxName, noneCashboxDisplayName);
                    cashboxSelectionButton.setText(buttonText);
                }
            }
            else {
                cashboxSelectionButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // setContentView must run before any findViewById call below.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_customergroups);

        newButton = findViewById(R.id.newBtn);
        copyButton = (ButtonWithScaledImage) findViewById(R.id.copyBtn);
        deleteButton = findViewById(R.id.deleteBtn);
        protocolButton = findViewById(R.id.protocolBtn);

        customerGroupListView = (ListView) findViewById(R.id.customerGroupListView);
        nameInput = (EditTextWithLabel) findViewById(R.id.customerGroupTextInput);
        statusActiveButton = (ToggleButtonWithScaledImage) findViewById(R.id.customerGroupStatusActiveTgBtn);
        statusInactiveButton = (ToggleButtonWithScaledImage) findViewById(R.id.customerGroupStatusInactiveTgBtn);
        statusHiddenButton = (ToggleButtonWithScaledImage) findViewById(R.id.customerGroupStatusHiddenTgBtn);
        colorView = (ColorPickerPanelView) findViewById(R.id.customerGroupColorView);
        discountSpinner = (SpinnerWithLabel) findViewById(R.id.discountEditSpinner);
        displayModeSpinner = (SpinnerWithLabel) findViewById(R.id.displayModeSpinner);
        displaySettingsButton = (ButtonWithScaledImage) findViewById(R.id.displaySettingsBtn);
        cashboxSelectionButton = (SelectionButtonWithLabel) findViewById(R.id.cashboxesSelectionBtn);
        infoText = (TextView) findViewById(R.id.entityInfoText);
        // Starts with the no-selection group so every handler can read
        // currentCustomerGroup.groupId without a null check.
        currentCustomerGroup = CustomerGroup.getById(-1L);

        customerGroupListView.setOnItemClickListener(new ItemClickListener(10, this));
        nameInput.setOnFocusChangeListener(new ActivityFocusHandler(5, this));
        colorView.setOnColorChangedListener(new DispatchCallback(23, this));

        CustomerGroupDisplayModeAdapter displayModeAdapter = new CustomerGroupDisplayModeAdapter();
        displayModeAdapter.activity = this;
        // the display mode codes 0 to 5
        displayModeAdapter.displayModes = new ArrayList<>(Arrays.asList(0, 1, 2, 3, 4, 5));
        // These are static fields, so the padding, text size and text color are set for the whole
        // adapter class, not only for this instance.
        CustomerGroupDisplayModeAdapter.paddingPx = UIUtility.dpToPx(10);
        CustomerGroupDisplayModeAdapter.textSizePx = UIUtility.getAttributeDimension(this, R.attr.controlTextSize);
        CustomerGroupDisplayModeAdapter.textColor = UIUtility.getAttributeColor(this, R.attr.controlTextColor);
        displayModeSpinner.setAdapter(displayModeAdapter);
        displayModeSpinner.setOnItemSelectedListener(new CustomerGroupSelectionListener(this));

        // The selector offers the cashbox names loaded here plus Cashbox.NONE. Multiselect and the
        // filter are turned on, and the extra refresh button is wired to a new
        // CustomerGroupButtonListener instance.
        cashboxSelectionButton.setupEntities(EntityType.CASHBOX, Cashbox.loadCashboxNames(false), Cashbox.NONE);
        cashboxSelectionButton.setMultiselect(true);
        cashboxSelectionButton.setShowFilter(true);
        cashboxSelectionButton.setAdditionalButtonLabel(getString(R.string.lbl_refresh));
        cashboxSelectionButton.setAdditionalButtonDrawable(getResources().getDrawable(R.drawable.refresh));
        cashboxSelectionButton.setOnAdditionalButtonClickListener(new CustomerGroupButtonListener(this));
        cashboxSelectionButton.setOnSelectionChangedListener(new CustomerGroupSelectionListener(this));

        // Wires the copy button in code with a method reference to the private handler.
        copyButton.setOnClickListener(this::onCopyBtnClick);

        if (savedInstanceState != null) {
            // Restores the selected group by the id stored in onSaveInstanceState. A stored -1
            // gives the no-selection group again.
            currentCustomerGroup = CustomerGroup.getById(savedInstanceState.getLong("currCustomerGroupID"));
        }
    }

    @Override
    public final void onPause() {
        // The sync listener is removed first, so no sync callback runs during the save and cache
        // cleanup that follow.
        ServiceSyncManager.removeOnSyncFinishedListener(this, this.dataChangeListener);
        super.onPause();
        saveEditedFields();

        // Caches are cleared only after pending edits have been written to the model.
        DBManager.cleanupCaches();
    }

    @Override
    public final void onResume() {
        super.onResume();

        // A fresh discount adapter is built on every resume, before updateDetailsView reads its
        // positions.
        discountSpinner.setAdapter(new DiscountSpinnerAdapter(this, 4));
        // refreshList runs before updateDetailsView because it may reset currentCustomerGroup to
        // the no-selection group, and the details must reflect that result.
        refreshList();
        updateDetailsView();
        // Registering last means a sync callback cannot arrive before the list and details have
        // been built.
        ServiceSyncManager.setOnSyncFinishedListener(this, this.dataChangeListener);
    }

    @Override
    public final void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Only the id is kept across recreation. onCreate reloads the group object from it.
        bundle.putLong("currCustomerGroupID", currentCustomerGroup.groupId);
    }
}
