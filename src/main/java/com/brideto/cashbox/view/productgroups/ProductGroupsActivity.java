/*
 * Manages product groups in a list beside a detail form for the one group held in currentGroup; an
 * id of -1 there means nothing is selected and the form stays hidden. onCreate binds the views and
 * listeners and may restore the selected id from the saved state. onResume installs the discount
 * adapter and then calls refreshListView and refreshDetails, in that order, because
 * refreshListView can reset currentGroup. Handlers that switch or change the group first call
 * saveFormToGroup so pending edits go to the group they were made on, then refresh the views;
 * onPause saves the same way.
 */
package com.brideto.cashbox.view.productgroups;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import app.async.ItemStatus;
import app.cashbox.data.Cashbox;
import app.cashbox.data.Discount;
import app.cashbox.data.ProtocolEntry;
import app.database.DBManager;
import app.dialogs.DialogDismissListener;
import app.dialogs.ItemClickListener;
import app.group.PermissionAction;
import app.group.PermissionKey;
import app.group.User;
import app.helper.DbUtility;
import app.model.tse.AlertDialog;
import app.model.tse.UIUtility;
import app.network.CommonUtils;
import app.notification.ThemedActivity;
import app.product.Product;
import app.product.ProductGroup;
import app.selection.ActivityFocusHandler;
import app.selection.DiscountSpinnerAdapter;
import app.settings3.AndroidVersion;
import app.settings3.EntityType;
import app.settings3.LicenseManager;
import app.sync.ServiceSyncManager;
import app.ui.helpers.AppUtils;
import ui.peripherals.DispatchCallback;

import productgroups.ProductGroupActionHandler;
import productgroups.ProductGroupChangeListener;
import productgroups.ProductGroupListAdapter;
import productgroups.ProductGroupModeAdapter;
import productgroups.ProductGroupParentAdapter;

import com.brideto.cashbox.view.general.SelectionButtonWithLabel;
import com.brideto.cashbox.view.general.SpinnerWithLabel;
import com.brideto.cashbox.view.general.colorpicker.ColorPickerPanelView;
import com.brideto.cashbox.view.protocol.ProtocolActivity;
import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.commonslib.view.EditTextWithLabel;
import com.brideto.commonslib.view.ToggleButtonWithScaledImage;
import com.pepperm.cashbox.demo.R;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Activity to show a list of all product groups
 */
public class ProductGroupsActivity extends ThemedActivity {
    /**
     * Toolbar buttons whose visibility refreshDetails sets again on every call from the current
     * user's permissions.
     */
    public View newButton, deleteButton, protocolButton;
    public ButtonWithScaledImage copyButton;
    public ListView productGroupListView;

    /**
     * Group shown in the form and read by every handler; replaced by new, copy or a restored id,
     * and reset to the id -1 group when refreshListView cannot find it in the list.
     */
    public ProductGroup currentGroup;
    public ToggleButtonWithScaledImage statusActiveButton, statusInactiveButton, statusHiddenButton;
    public ColorPickerPanelView colorView;
    public EditTextWithLabel nameInput;
    public SpinnerWithLabel parentGroupSpinner, discountSpinner, displayModeSpinner;
    public SelectionButtonWithLabel cashboxesSelectionButton;
    public TextView infoText;
    /**
     * The same instance is registered in onResume and passed to removeOnSyncFinishedListener in
     * onPause.
     */
    public final ProductGroupActionHandler changeListener = new ProductGroupActionHandler(this);

    /**
     * Set while refreshListView runs, so a nested call to it during the rebuild returns at once.
     */
    public boolean refreshing = false;

    /**
     * Final wrappers that forward to refreshListView, saveFormToGroup and refreshDetails.
     */
    public final void refreshList() {
        refreshListView();
    }

    public final void saveFields() {
        saveFormToGroup();
    }

    public final void updateViews() {
        refreshDetails();
    }

    /**
     * Rebuilds the list, marks currentGroup as checked and keeps the scroll position; it does not
     * update the form, so callers that change the selection also call refreshDetails.
     */
    public final void refreshListView() {
        if (refreshing) {
            return;
        }
        refreshing = true;
        // Saves the first visible row and its pixel offset below the top padding, e.g. child top 4
        // with padding 10 gives -6, so a half-scrolled row is restored exactly; an empty list
        // gives offset 0.
        int index = productGroupListView.getFirstVisiblePosition();
        View v = productGroupListView.getChildAt(0);
        int top = (v == null) ? 0 : v.getTop() - productGroupListView.getPaddingTop();
        productGroupListView.setAdapter(new ProductGroupListAdapter(this));
        ProductGroupListAdapter adapter = (ProductGroupListAdapter) productGroupListView.getAdapter();

        ProductGroup group = currentGroup;
        int pos = -1, counter = -1;
        // Matches by reference, not by id, so currentGroup must be the very object the new adapter
        // holds; an object with the same id but a different instance counts as missing.
        for (ProductGroup iGroup : (Iterable<ProductGroup>) adapter.groups) {
            counter++;
            if (iGroup == group) {
                pos = counter;
                break;
            }
        }
        if (pos >= 0) {
            productGroupListView.setItemChecked(pos, true);
        } else {
            // Not in the list, so the selection falls back to the id -1 group and the next
            // refreshDetails hides the form.
            group = ProductGroup.getById(-1L);
            currentGroup = group;
        }

        productGroupListView.setSelectionFromTop(index, top);
        refreshing = false;
    }

    /**
     * Static entry point that lets other classes reach the private copy handler.
     */
    public static void handleViewClick(ProductGroupsActivity activity, View view) {
        activity.onCopyBtnClick(view);
    }

    /**
     * Copies the selected group: saves the form first so the copy takes unsaved edits, logs the
     * copy under the source id, copies the fields except id and sortIndex, saves, and selects the
     * copy.
     */
    private void onCopyBtnClick(View view) {
        if (currentGroup.getId() == -1L) {
            AppUtils.showToastWithDuration(this, R.string.txt_dataNoEntrySelected, 900);
            return;
        }
        saveFormToGroup();
        ProductGroup current = currentGroup;
        ProtocolEntry.logCopied(current.getId(), current.name, EntityType.PRODUCTGROUP);
        ProductGroup copy = ProductGroup.createNew();

        copy.text = current.text;
        copy.name = current.name;
        copy.bgColor = current.bgColor;
        copy.textColor = current.textColor;
        copy.status = current.status;
        copy.bgColorHex = current.bgColorHex;
        copy.textColorHex = current.textColorHex;
        copy.discountId = current.discountId;
        copy.displayMode = current.displayMode;
        copy.cashboxes = current.cashboxes;
        copy.cashboxMatch = current.cashboxMatch;
        copy.setParentId(current.getParentId());
        copy.save();

        currentGroup = copy;

        String copyStr = DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_copy);
        String name = currentGroup.getText();
        // Appends the copy label only once: with label L, "Drinks" becomes "Drinks L", and copying
        // "Drinks L" again keeps that name.
        if (!name.endsWith(copyStr)) {
            name = name + " " + copyStr;
            currentGroup.setText(name.trim());
        }
        refreshListView();
        refreshDetails();
    }

    public static final int DEFAULT_INT = 0;
    /**
     * Fills the form from currentGroup and sets what the user and the licence may see; the
     * discount spinner's adapter must already be set by onResume, since it is cast here.
     */
    public final void refreshDetails() {
        int licenseState = LicenseManager.getLicensedCount();
        // All buttons start visible so each call hides them from the present user and group alone,
        // not from an earlier state.
        newButton.setVisibility(View.VISIBLE);
        copyButton.setVisibility(View.VISIBLE);
        deleteButton.setVisibility(View.VISIBLE);
        protocolButton.setVisibility(View.VISIBLE);
        if (!User.currentUser().hasPermission(PermissionKey.PRODUCTGROUPS, PermissionAction.CREATE)) {
            newButton.setVisibility(View.GONE);
            copyButton.setVisibility(View.GONE);
        }
        if (!User.currentUser().hasPermission(PermissionKey.PRODUCTGROUPS, PermissionAction.DELETE)) {
            deleteButton.setVisibility(View.GONE);
        }
        if (!User.currentUser().hasPermission(PermissionKey.PROTOCOL, PermissionAction.ALLOWED)) {
            protocolButton.setVisibility(View.GONE);
        }
        // Groups with ids below -1 cannot be copied, and the name field below is enabled only for
        // ids of at least -1, which here means 0 or more since -1 has returned.
        if (currentGroup.getId() < -1L) {
            copyButton.setVisibility(View.GONE);
        }

        if (currentGroup.getId() == -1L) {
            // INVISIBLE rather than GONE keeps the layout space of the table; returning here
            // leaves every control untouched.
            findViewById(R.id.detailsTable).setVisibility(View.INVISIBLE);
            return;
        } else {
            findViewById(R.id.detailsTable).setVisibility(View.VISIBLE);
            infoText.setText(currentGroup.getEntityInfo() + "\n" +
                    getString(R.string.lbl_productGroupSortIndexPath) + " " + currentGroup.getPath());

            nameInput.setTextKeepSelection(currentGroup.getText(), true);
            nameInput.setEnabled(currentGroup.getId() >= -1L);
            int bgColor = getResources().getColor(R.color.my_black);
            // An empty colour hex keeps the default black.
            if (currentGroup.getBgColorHex().length() > 0) {
                bgColor = ColorPickerPanelView.parseColor(currentGroup.getBgColorHex());
            }
            colorView.setColor(bgColor);
            // The switch has no default, so any other status leaves the three toggles as they
            // were.
            switch (currentGroup.getStatus()) {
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

            // Discount shows for licensed count 1 or 2; parent group needs 2 and at least version
            // 3.3, display mode needs 2 and 3.5, and the cashbox selection needs feature 4 and
            // 3.6.
            if (licenseState == 1 || licenseState == 2) {
                discountSpinner.setVisibility(View.VISIBLE);
            } else {
                discountSpinner.setVisibility(View.GONE);
            }

            long discountID = currentGroup.getDiscount();
            int spinnerItemID = ((DiscountSpinnerAdapter) discountSpinner.getAdapter()).positionOfId(discountID);
            // If the group's discount id is not among the adapter's items, the selection is left
            // as it was and only the prompt shows that discount's text.
            if (spinnerItemID >= 0) {
                discountSpinner.setSelectedPosition(spinnerItemID, false, true);
            } else {
                discountSpinner.setPrompt(Discount.getById(discountID).getText());
            }

            // A new parent adapter is built for each group since it is constructed with
            // currentGroup; unlike the list, its items are matched by id, and a missing parent
            // leaves the selection unchanged.
            parentGroupSpinner.setAdapter(new ProductGroupParentAdapter(this, currentGroup));
            ProductGroupParentAdapter parentGroupSpinnerAdapter = ((ProductGroupParentAdapter) parentGroupSpinner.getAdapter());
            long currentParentId = currentGroup.getParentId();
            spinnerItemID = -1;

            int counter = -1;
            for (ProductGroup group : (Iterable<ProductGroup>) parentGroupSpinnerAdapter.groups) {
                counter++;
                if (group.getId() == currentParentId) {
                    spinnerItemID = counter;
                    break;
                }
            }
            if (spinnerItemID >= 0) {
                parentGroupSpinner.setSelectedPosition(spinnerItemID, false, true);
            }
            if (licenseState == 2 && LicenseManager.getLicenseVersion().isAtLeast(AndroidVersion.VERSION_3_3)) {
                parentGroupSpinner.setVisibility(View.VISIBLE);
            } else {
                parentGroupSpinner.setVisibility(View.GONE);
            }

            long currentDisplayMode = currentGroup.getDisplayMode();
            ProductGroupModeAdapter modeAdapter = (ProductGroupModeAdapter) displayModeSpinner.getAdapter();
            spinnerItemID = -1;
            // onCreate fills modes with 0 to 3, so each of these modes sits at the position equal
            // to its value, e.g. mode 2 selects position 2.
            for (int i = 0; i < modeAdapter.modes.size(); i++) {
                if ((Integer) modeAdapter.modes.get(i) == currentDisplayMode) {
                    spinnerItemID = i;
                    break;
                }
            }
            displayModeSpinner.setSelectedPosition(spinnerItemID, false, true);
            if (LicenseManager.getLicensedCount() == 2 && LicenseManager.getLicenseVersion().isAtLeast(AndroidVersion.VERSION_3_5)) {
                displayModeSpinner.setVisibility(View.VISIBLE);
            } else {
                displayModeSpinner.setVisibility(View.GONE);
            }
            if (LicenseManager.hasLicensedFeature(4) && LicenseManager.getLicenseVersion().isAtLeast(AndroidVersion.VERSION_3_6)) {
                cashboxesSelectionButton.setVisibility(View.VISIBLE);
                // The stored cashboxes are newline-separated names; "A\nB" is shown as "A, B",
                // with the name of Cashbox.NONE swapped for its display name. An empty value
                // leaves the button text as setSelectedEntities left it.
                cashboxesSelectionButton.setSelectedEntities(Cashbox.filterByNames(currentGroup.getCashboxes(), cashboxesSelectionButton.getEntityList()), true);
                if (!currentGroup.getCashboxes().isEmpty()) {
                    cashboxesSelectionButton.setText(currentGroup.getCashboxes().replace("\n", ", ").replace(Cashbox.NONE.name, Cashbox.NONE.getDisplayName()));
                }
            } else {
                cashboxesSelectionButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Writes back only the controls flagged as edited or needing refresh, and does nothing while
     * no group is selected.
     */
    public final void saveFormToGroup() {
        if (currentGroup.getId() == -1L) {
            return;
        }
        if (nameInput.hasUserEdits()) {
            currentGroup.setText(nameInput.getTextSilently(true).toString());
        }
        if (discountSpinner.isRefreshNeeded()) {
            currentGroup.setDiscount(discountSpinner.findSelectedItemId(true));
        }
        if (parentGroupSpinner.isRefreshNeeded()) {
            currentGroup.setParentId(parentGroupSpinner.findSelectedItemId(true));
        }
        if (displayModeSpinner.isRefreshNeeded()) {
            ProductGroup group = currentGroup;
            // The selected item id is the mode code, narrowed to int; a change from 0 to 2 writes
            // a protocol entry "0" to "2" and saves the group at once.
            int displayMode = (int) displayModeSpinner.findSelectedItemId(true);
            int oldDisplayMode = group.displayMode;
            // only log and save when the display mode actually changed
            if (oldDisplayMode != displayMode) {
                ProtocolEntry.logWithResource(R.string.lbl_displayMode, group.getId(), group.name, Integer.toString(oldDisplayMode),
                        Integer.toString(displayMode), EntityType.PRODUCTGROUP);
                group.displayMode = displayMode;
                group.save();
            }
        }
        if (cashboxesSelectionButton.isRefreshNeeded()) {
            // Joins the selection with "\n", the separator refreshDetails turns into commas for
            // display.
            currentGroup.setCashboxes(cashboxesSelectionButton.buildSelectionText("\n"));
        }
    }

    /**
     * Binds views and listeners only; the first refresh happens in onResume, which always follows.
     */
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // View erzeugen
        setContentView(R.layout.activity_productgroups);

        newButton = findViewById(R.id.newBtn);
        copyButton = findViewById(R.id.copyBtn);
        deleteButton = findViewById(R.id.deleteBtn);
        protocolButton = findViewById(R.id.protocolBtn);
        productGroupListView = findViewById(R.id.productGroupListView);
        nameInput = findViewById(R.id.productGroupTextInput);
        statusActiveButton = findViewById(R.id.productGroupStatusActiveTgBtn);
        statusInactiveButton = findViewById(R.id.productGroupStatusInactiveTgBtn);
        statusHiddenButton = findViewById(R.id.productGroupStatusHiddenTgBtn);
        colorView = findViewById(R.id.productGroupColorView);
        discountSpinner = findViewById(R.id.discountEditSpinner);
        parentGroupSpinner = findViewById(R.id.productGroupParentEditSpinner);
        displayModeSpinner = findViewById(R.id.displayModeSpinner);
        cashboxesSelectionButton = findViewById(R.id.cashboxesSelectionBtn);
        infoText = findViewById(R.id.entityInfoText);

        // Starts with nothing selected until the saved state, if any, is read below.
        currentGroup = ProductGroup.getById(-1L);

        productGroupListView.setOnItemClickListener(new ItemClickListener(8, this));

        parentGroupSpinner.setOnItemSelectedListener(new ProductGroupActionHandler(this));
        nameInput.setOnFocusChangeListener(new ActivityFocusHandler(3, this));
        colorView.setOnColorChangedListener(new DispatchCallback(2, this));

        ProductGroupModeAdapter modeAdapter = new ProductGroupModeAdapter();
        modeAdapter.activity = this;
        // the display mode codes: manual, by text, by number, by rating
        modeAdapter.modes = new ArrayList<>(Arrays.asList(0, 1, 2, 3));
        // These are static fields shared by all ProductGroupModeAdapter instances and are set
        // before the adapter is attached.
        ProductGroupModeAdapter.padding = UIUtility.dpToPx(10);
        ProductGroupModeAdapter.textSize = UIUtility.getAttributeDimension(this, R.attr.controlTextSize);
        ProductGroupModeAdapter.textColor = UIUtility.getAttributeColor(this, R.attr.controlTextColor);
        displayModeSpinner.setAdapter(modeAdapter);
        displayModeSpinner.setOnItemSelectedListener(new ProductGroupChangeListener(this));

        // The cashbox names are loaded once here for the life of the activity.
        cashboxesSelectionButton.setupEntities(EntityType.CASHBOX, Cashbox.loadCashboxNames(false), Cashbox.NONE);
        cashboxesSelectionButton.setMultiselect(true);
        cashboxesSelectionButton.setFilterVisible(true);
        cashboxesSelectionButton.setAdditionalButtonLabel(getString(R.string.lbl_refresh));
        cashboxesSelectionButton.setAdditionalButtonDrawable(getResources().getDrawable(R.drawable.refresh));
        cashboxesSelectionButton.setOnAdditionalButtonClickListener(new ProductGroupActionHandler(this));
        cashboxesSelectionButton.setOnSelectionChangedListener(new ProductGroupChangeListener(this));

        copyButton.setOnClickListener(view -> onCopyBtnClick(view));

        if (savedInstanceState != null) {
            // The key must match the one written in onSaveInstanceState.
            currentGroup = ProductGroup.getById(savedInstanceState.getLong("currProductGroupID"));
        }
    }

    @Override
    public final void onResume() {
        super.onResume();
        // A fresh discount adapter on each resume; it must be set before refreshDetails, which
        // casts it.
        discountSpinner.setAdapter(new DiscountSpinnerAdapter(this, 1));

        refreshListView();
        refreshDetails();
        ServiceSyncManager.setOnSyncFinishedListener(this, changeListener);
    }

    @Override
    public final void onPause() {
        // The sync listener is removed before the form is saved and the caches are cleared.
        ServiceSyncManager.removeOnSyncFinishedListener(this, changeListener);
        super.onPause();

        saveFormToGroup();
        DBManager.cleanupCaches();
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores -1 when nothing is selected, which onCreate turns back into the empty selection.
        outState.putLong("currProductGroupID", currentGroup.getId());
    }

    /**
     * OnClickListener onNewBtnClick()
     *
     * @param view view
     */
    public void onNewBtnClick(View view) {
        // Saves the old group's form first so its edits are not lost, then selects a new group
        // with the default colours given as hex strings.
        saveFormToGroup();
        currentGroup = ProductGroup.createNew();
        currentGroup.setBgColor("ff333333");
        currentGroup.setTextColor("ffffffff");
        refreshListView();
        refreshDetails();
    }

    /**
     * OnClickListener onDeleteBtnClick()
     *
     * @param view view
     */
    public void onDeleteBtnClick(View view) {
        // Checks for the empty selection by reference to the id -1 group, whereas the other
        // handlers compare the id.
        if (currentGroup == ProductGroup.getById(-1L)) {
            AppUtils.showToastWithDuration(this, R.string.txt_dataNoEntrySelected, 900);
            return;
        }

        // A group still used by any product cannot be deleted; the first match shows a toast and
        // stops.
        for (Product product : (ArrayList<Product>) Product.getAll()) {
            if (product.getGroupId() == currentGroup.getId()) {
                AppUtils.showToast(this, R.string.txt_productGroupStillInUse_products);
                return;
            }
        }

        // The dialog only asks; the result is handled by the DialogDismissListener set after
        // show().
        AlertDialog dialog = new AlertDialog(this);
        dialog.setPositiveButtonResource(R.string.lbl_deleteExclamation);
        dialog.setNegativeButtonResource(R.string.lbl_cancel);
        dialog.setMessageResource(R.string.txt_dataDeleteWarning);
        dialog.show();
        dialog.setOnDismissListener(new DialogDismissListener(this, dialog, 9));
    }

    /**
     * OnClickListener onCloseBtnClick()
     *
     * @param view view
     */
    public void onCloseBtnClick(View view) {
        // If confirmClose returns true the activity stays open and a selected group is saved and
        // redrawn; otherwise it finishes.
        if (confirmClose(true)) {
            if (currentGroup.getId() != -1L) {
                saveFormToGroup();
                refreshDetails();
                refreshListView();
            }
        } else {
            finish();
        }
    }

    /**
     * OnClickListener onProductGroupStatusActiveTgBtnClick()
     *
     * @param view view
     */
    public void onProductGroupStatusActiveTgBtnClick(View view) {
        // The three toggles are kept exclusive by hand; only the list is refreshed, as the form's
        // toggles are already set here.
        statusActiveButton.setChecked(true);
        statusInactiveButton.setChecked(false);
        statusHiddenButton.setChecked(false);
        currentGroup.setStatus(ItemStatus.ACTIVE);
        refreshListView();
    }

    /**
     * OnClickListener onProductGroupStatusInactiveTgBtnClick()
     *
     * @param view view
     */
    public void onProductGroupStatusInactiveTgBtnClick(View view) {
        statusActiveButton.setChecked(false);
        statusInactiveButton.setChecked(true);
        statusHiddenButton.setChecked(false);
        currentGroup.setStatus(ItemStatus.INACTIVE);
        refreshListView();
    }

    /**
     * OnClickListener onProductGroupStatusHiddenTgBtnClick()
     *
     * @param view view
     */
    public void onProductGroupStatusHiddenTgBtnClick(View view) {
        statusActiveButton.setChecked(false);
        statusInactiveButton.setChecked(false);
        statusHiddenButton.setChecked(true);
        currentGroup.setStatus(ItemStatus.INVISIBLE);
        refreshListView();
    }

    /**
     * OnClickListener onDownBtnClick()
     *
     * @param view view
     */
    public void onDownBtnClick(View view) {
        if (currentGroup.getId() == -1L) {
            AppUtils.showToastWithDuration(this, R.string.txt_dataNoEntrySelected, 900);
            return;
        }
        // Saves the form, moves the group 101 down in sortIndex, e.g. 300 to 401, saves it, then
        // calls assignSortOrders for its parent.
        saveFormToGroup();
        ProductGroup current = currentGroup;
        int currentIndex = current.sortIndex;
        int nextIndex = current.sortIndex + 101;
        if (currentIndex != nextIndex) {
            current.sortIndex = (nextIndex);
            current.save();
        }
        CommonUtils.assignSortOrders(currentGroup.getParentId());
        refreshListView();
        refreshDetails();
    }

    /**
     * OnClickListener onUpBtnClick()
     *
     * @param view view
     */
    public void onUpBtnClick(View view) {
        if (currentGroup.getId() == -1L) {
            AppUtils.showToastWithDuration(this, R.string.txt_dataNoEntrySelected, 900);
            return;
        }
        // Same as moving down but subtracts 101, e.g. 300 to 199.
        saveFormToGroup();
        ProductGroup current = currentGroup;
        int currentIndex = current.sortIndex;
        int nextIndex = current.sortIndex - 101;
        if (currentIndex != nextIndex) {
            current.sortIndex = (nextIndex);
            current.save();
        }
        CommonUtils.assignSortOrders(currentGroup.getParentId());
        refreshListView();
        refreshDetails();
    }

    /**
     * OnClickListener onProtocolBtnClick()
     *
     * @param view view
     */
    public void onProtocolBtnClick(View view) {
        if (currentGroup.getId() == -1L) {
            AppUtils.showToastWithDuration(this, R.string.txt_dataNoEntrySelected, 900);
            return;
        }
        // Opens the protocol for this group, passing 2 as entityTypeID and the group id as
        // entityID.
        Intent intent = new Intent(this, ProtocolActivity.class);
        intent.putExtra("entityTypeID", 2);
        intent.putExtra("entityID", currentGroup.getId());
        startActivity(intent);
    }
}
