/*
 * Edits discount master data through a list of discounts and a detail panel for the one held in
 * selectedDiscount, which every method reads and replaces. onResume rebuilds the list and the
 * detail views and registers a sync-finished listener. onPause removes that listener, writes
 * changed fields back through saveFields and clears the database caches. Actions that change the
 * selection or order (new, copy, up, down, close) first call saveFields, then refreshList, then
 * updateViews, so edits made to the old selection are stored before the views show the new one.
 */
package com.brideto.cashbox.view.discounts;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import aavax.xml.stream.a_2;

import app.async.ItemStatus;
import app.cashbox.data.Discount;
import app.cashbox.data.ProtocolEntry;
import app.customer.Customer;
import app.customer.CustomerGroup;
import app.database.DBManager;
import app.dialogs.DialogDismissListener;
import app.dialogs.ItemClickListener;
import app.group.PermissionAction;
import app.group.PermissionKey;
import app.group.User;
import app.helper.DbUtility;
import app.misc.TaggedAdapter;
import app.model.tse.AlertDialog;
import app.model.tse.UIUtility;
import app.notification.ThemedActivity;
import app.product.Product;
import app.product.ProductGroup;
import app.selection.ActivityFocusHandler;
import app.selection.DiscountListAdapter;
import app.settings3.EntityType;
import app.settings3.LicenseManager;
import app.sync.ServiceSyncManager;
import app.ui.helpers.AppUtils;
import app.ui.payment.ChoiceAdapter;
import app.pelsavio.ViewActionListener;

import com.brideto.cashbox.view.general.SpinnerWithLabel;
import com.brideto.cashbox.view.protocol.ProtocolActivity;
import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.commonslib.view.EditTextWithLabel;
import com.brideto.commonslib.view.NumberPickerWithLabel;
import com.brideto.commonslib.view.SwitchWithLabel;
import com.brideto.commonslib.view.ToggleButtonWithScaledImage;
import com.pepperm.cashbox.demo.R;

public class DiscountsActivity extends ThemedActivity {

    public static final int DEFAULT_FLAG = 0;

    /**
     * Never null after onCreate: an id of -1 means no selection. For that case updateViews hides
     * the detail table, saveFields does nothing and most button handlers only show a toast.
     */
    public Discount selectedDiscount;


    public EditTextWithLabel textInput;
    public NumberPickerWithLabel percentageInput;
    public SpinnerWithLabel typeSpinner;
    public SwitchWithLabel productsSwitch;
    public SwitchWithLabel customersSwitch;
    public SwitchWithLabel receiptSwitch;
    public SwitchWithLabel receiptPosSwitch;
    public EditTextWithLabel memoInput;

    public ToggleButtonWithScaledImage statusActiveButton;
    public ToggleButtonWithScaledImage statusInactiveButton;
    public ToggleButtonWithScaledImage statusHiddenButton;

    public ListView discountListView;
    public View newButton;
    public ButtonWithScaledImage copyButton;
    public View deleteButton;
    public View protocolButton;

    public TextView entityInfoText;
    public View usageBox;

    /**
     * A single instance is kept so that the object removed in onPause is the same one registered
     * in onResume.
     */
    public final TaggedAdapter dataChangeListener = new TaggedAdapter(1, this);

    /**
     * Re-entry guard for refreshList: while it is true, a nested call returns at once instead of
     * rebuilding the adapter again.
     */
    public boolean refreshing = false;

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_discounts);

        newButton = findViewById(R.id.newBtn);
        copyButton = findViewById(R.id.copyBtn);
        deleteButton = findViewById(R.id.deleteBtn);
        protocolButton = findViewById(R.id.protocolBtn);
        discountListView = findViewById(R.id.discountListView);
        textInput = findViewById(R.id.discountTextInput);
        percentageInput = findViewById(R.id.discountPercentageInput);
        typeSpinner = findViewById(R.id.discountTypeEditSpinner);
        usageBox = findViewById(R.id.discountUsageBox);
        productsSwitch = findViewById(R.id.discountUsage_products);
        customersSwitch = findViewById(R.id.discountUsage_customers);
        receiptSwitch = findViewById(R.id.discountUsage_receipt);
        receiptPosSwitch = findViewById(R.id.discountUsage_receiptPos);
        memoInput = findViewById(R.id.memoTextInput);
        statusActiveButton = findViewById(R.id.discountStatusActiveTgBtn);
        statusInactiveButton = findViewById(R.id.discountStatusInactiveTgBtn);
        statusHiddenButton = findViewById(R.id.discountStatusHiddenTgBtn);
        entityInfoText = findViewById(R.id.entityInfoText);

        // Starts with the no-selection discount. Saved state may replace it, and then a positive
        // intent extra, which is applied last and so wins. On recreation the intent still carries
        // its extra, so that ID takes precedence over the restored one.
        selectedDiscount = Discount.getById(-1);

        final ChoiceAdapter typeAdapter = new ChoiceAdapter(2);
        typeAdapter.context = this;
        // These are static fields, so the padding, text size and color set here apply to the
        // ChoiceAdapter class as a whole and not only to typeAdapter.
        ChoiceAdapter.paddingDiscount = UIUtility.dpToPx(10);
        ChoiceAdapter.textSizeDiscount = UIUtility.getAttributeDimension(this, R.attr.controlTextSize);
        ChoiceAdapter.textColorDiscount = UIUtility.getAttributeColor(this, R.attr.controlTextColor);
        typeSpinner.setAdapter(typeAdapter);

        discountListView.setOnItemClickListener(new ItemClickListener(1, this));
        textInput.setOnFocusChangeListener(new ActivityFocusHandler(0, this));
        copyButton.setOnClickListener(new ViewActionListener(2, this));

        if (savedInstanceState != null) {
            selectedDiscount = Discount.getById(savedInstanceState.getLong("discountID"));
        }
        final Intent intent = getIntent();
        if (intent != null) {
            final long discountID = intent.getLongExtra("discountID", -1);
            // Only positive IDs select a discount. The default -1 or a 0 leaves the earlier choice
            // in place.
            if (discountID > 0) {
                selectedDiscount = Discount.getById(discountID);
            }
        }
    }

    @Override
    public final void onPause() {
        // Removed here and registered again in onResume, so sync callbacks reach this activity
        // only while it is in the foreground.
        ServiceSyncManager.removeOnSyncFinishedListener(this, dataChangeListener);
        super.onPause();
        // Pending edits are written before the caches are cleared, so they are not lost when the
        // activity leaves the screen.
        saveFields();
        DBManager.cleanupCaches();
    }

    @Override
    public final void onResume() {
        super.onResume();
        refreshList();
        updateViews();
        ServiceSyncManager.setOnSyncFinishedListener(this, dataChangeListener);
    }

    @Override
    public final void onSaveInstanceState(final Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate, where an intent extra above 0 still overrides it.
        outState.putLong("discountID", selectedDiscount.id);
    }

    /**
     * Replaces the adapter with a fresh DiscountListAdapter, keeps the scroll position and
     * re-checks the selected row. If the selected discount is not among the new items, the
     * selection is reset to -1. Example: the first visible row is 12 and its view top is -30 px
     * with 0 padding, so the list is scrolled back to row 12, offset -30.
     */
    public final void refreshList() {
        if (refreshing) {
            return;
        }

        refreshing = true;
        final int firstPos = discountListView.getFirstVisiblePosition();
        final View firstView = discountListView.getChildAt(0);
        // When the list has no child views, getChildAt(0) is null and the offset falls back to 0.
        final int topPos = firstView == null ? 0 : firstView.getTop() - discountListView.getPaddingTop();
        discountListView.setAdapter(new DiscountListAdapter(this));

        final DiscountListAdapter discountListAdapter = (DiscountListAdapter) discountListView.getAdapter();
        int pos = -1;

        final long selectedDiscountID = selectedDiscount.id;
        boolean found = false;
        // pos counts up from -1, so at the break it is the zero-based index of the matching entry.
        for (final Discount entry : (Iterable<Discount>) discountListAdapter.items) {
            pos++;
            if (entry.id == selectedDiscountID) {
                found = true;
                break;
            }
        }
        if (found) {
            discountListView.setItemChecked(pos, true);
            // The old scroll position is restored only when the selection was found. Otherwise the
            // new adapter keeps its default position.
            discountListView.setSelectionFromTop(firstPos, topPos);
        }
        else {
            selectedDiscount = Discount.getById(-1);
        }
        refreshing = false;
    }

    /**
     * Writes back only the controls marked as changed, and does nothing when no discount is
     * selected. Usage is rebuilt from all four switches once any of them is dirty: products adds
     * 3, customers 4, receipt 8, receipt position 16. Example: products and receipt checked gives
     * 3|8 = 11. It is saved only when it differs from the stored value. The other fields go
     * through their own setters.
     */
    public final void saveFields() {
        if (selectedDiscount.id != -1) {
            if (productsSwitch.dirty || customersSwitch.dirty || receiptSwitch.dirty || receiptPosSwitch.dirty) {
                int usage = 0;
                if (productsSwitch.isChecked(true)) {
                    usage = usage | 3;
                }
                if (customersSwitch.isChecked(true)) {
                    usage = usage | 4;
                }
                if (receiptSwitch.isChecked(true)) {
                    usage = usage | 8;
                }
                if (receiptPosSwitch.isChecked(true)) {
                    usage = usage | 16;
                }
                if (selectedDiscount.usage != usage) {
                    selectedDiscount.usage = usage;
                    selectedDiscount.save();
                }
            }

            // The text is only taken over after a user edit, so a value set by updateViews is not
            // written back.
            if (textInput.pendingUserEdit) {
                selectedDiscount.setText(textInput.getTextSilently(true).toString());
            }
            if (percentageInput.dirty) {
                selectedDiscount.setPercentage(percentageInput.parseValue(true));
            }
            if (typeSpinner.refreshNeeded) {
                selectedDiscount.setType(typeSpinner.findSelectedPosition(true));
            }
            if (memoInput.pendingUserEdit) {
                selectedDiscount.setMemoText(memoInput.getTextSilently(true).toString());
            }
        }
    }

    /**
     * Every control is first made visible and then hidden by rule. A control hidden in an earlier
     * call therefore reappears once its condition no longer holds. The CREATE permission controls
     * both the new and the copy button. DISCOUNT_USAGE with ALLOWED controls the protocol button.
     */
    public final void updateViews() {
        newButton.setVisibility(View.VISIBLE);
        copyButton.setVisibility(View.VISIBLE);
        deleteButton.setVisibility(View.VISIBLE);
        protocolButton.setVisibility(View.VISIBLE);

        memoInput.setVisibility(View.VISIBLE);
        typeSpinner.setVisibility(View.VISIBLE);
        usageBox.setVisibility(View.VISIBLE);
        productsSwitch.setVisibility(View.VISIBLE);
        customersSwitch.setVisibility(View.VISIBLE);
        receiptSwitch.setVisibility(View.VISIBLE);
        receiptPosSwitch.setVisibility(View.VISIBLE);

        if (!User.currentUser().hasPermission(PermissionKey.DISCOUNT, PermissionAction.CREATE)) {
            newButton.setVisibility(View.GONE);
            copyButton.setVisibility(View.GONE);
        }
        if (!User.currentUser().hasPermission(PermissionKey.DISCOUNT, PermissionAction.DELETE)) {
            deleteButton.setVisibility(View.GONE);
        }
        if (!User.currentUser().hasPermission(PermissionKey.DISCOUNT_USAGE, PermissionAction.ALLOWED)) {
            protocolButton.setVisibility(View.GONE);
        }

        if (selectedDiscount.id == -1) {
            findViewById(R.id.detailsTable).setVisibility(View.INVISIBLE);
        }
        else {
            findViewById(R.id.detailsTable).setVisibility(View.VISIBLE);

            // Applied after the reset above, so these controls stay hidden only while the licensed
            // count is 3.
            if (LicenseManager.getLicensedCount() == 3) {
                memoInput.setVisibility(View.GONE);
                typeSpinner.setVisibility(View.GONE);
                usageBox.setVisibility(View.GONE);
                productsSwitch.setVisibility(View.GONE);
                customersSwitch.setVisibility(View.GONE);
                receiptSwitch.setVisibility(View.GONE);
                receiptPosSwitch.setVisibility(View.GONE);
            }

            entityInfoText.setText(selectedDiscount.getLabel());
            textInput.setTextKeepSelection(selectedDiscount.text, true);
            percentageInput.setValue(selectedDiscount.percentage, false, true);
            typeSpinner.setSelectedPosition(selectedDiscount.type, false, true);
            // Each switch shows one bit of the usage mask. Example: usage 11 gives 11&2 = 2
            // (products on), 11&4 = 0 (customers off), 11&8 = 8 (receipt on) and 11&16 = 0
            // (receipt position off). Usage 31 turns all four on.
            productsSwitch.setChecked((selectedDiscount.usage & 2) > 0, true);
            customersSwitch.setChecked((selectedDiscount.usage & 4) > 0, true);
            receiptSwitch.setChecked((selectedDiscount.usage & 8) > 0, true);
            receiptPosSwitch.setChecked((selectedDiscount.usage & 0x10) > 0, true);
            // The three status toggles act as one choice. A status not named here leaves the
            // toggles as they were.
            switch (selectedDiscount.status) {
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
                default:
                    break;
            }
            memoInput.setTextKeepSelection(selectedDiscount.memoText, true);
        }
    }

    // Entry point for the copy button's click listener
    public static void handleViewClick(final DiscountsActivity activity, final View view) {
        // Gives the listener access to the private copy handler.
        activity.onCopyBtnClick(view);
    }

    /**
     * The source's fields are saved first, so the copy gets their latest values. The copy is
     * logged in the protocol under the source's id and text. The new discount takes the source's
     * values and a sortIndex one higher, and it becomes the selection.
     */
    private void onCopyBtnClick(final View view) {
        if (selectedDiscount.id == -1) {
            AppUtils.showToastWithDuration(this, R.string.txt_dataNoEntrySelected, 900);
        }
        else {
            saveFields();
            final Discount sourceDiscount = selectedDiscount;
            ProtocolEntry.logCopied(sourceDiscount.id, sourceDiscount.text, EntityType.DISCOUNT);

            selectedDiscount = Discount.create();
            selectedDiscount.text = sourceDiscount.text;
            selectedDiscount.percentage = sourceDiscount.percentage;
            selectedDiscount.type = sourceDiscount.type;
            selectedDiscount.usage = sourceDiscount.usage;
            selectedDiscount.sortIndex = sourceDiscount.sortIndex + 1;
            selectedDiscount.status = sourceDiscount.status;
            selectedDiscount.memoText = sourceDiscount.memoText;

            selectedDiscount.save();

            final String copyStr = DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_copy);
            // Skipped when the text already ends with the copy label, so copying a copy does not
            // add the label a second time.
            if (!selectedDiscount.text.endsWith(copyStr)) {
                selectedDiscount.setText(a_2.y(selectedDiscount.text, " ", copyStr).trim());
            }

            refreshList();
            updateViews();
        }
    }

    @SuppressWarnings("UnusedParameters")
    public void onCloseBtnClick(final View view) {
        // When confirmClose(true) returns false, the selected id (possibly -1) is returned as the
        // result and the activity finishes. Otherwise it stays open and, if a discount is
        // selected, stores its edits and refreshes.
        if (!confirmClose(true)) {
            final Intent intent = new Intent();
            intent.putExtra("discountID", selectedDiscount.id);
            setResult(RESULT_OK, intent);
            finish();
        }
        else if (selectedDiscount.id != -1) {
            saveFields();
            updateViews();
            refreshList();
        }
    }

    /**
     * Deletion is refused while a product group, product, customer group or customer still
     * references the discount. The first match found, checked in that order, names its category in
     * the toast by replacing "$1". Otherwise a confirmation dialog is shown. Nothing is removed in
     * this method: the dialog's outcome goes to the dismiss listener built with code 1.
     */
    @SuppressWarnings("UnusedParameters")
    public void onDeleteBtnClick(final View view) {
        if (selectedDiscount.id == -1) {
            AppUtils.showToastWithDuration(this, R.string.txt_dataNoEntrySelected, 900);
        }
        else {
            for (final ProductGroup productGroup : ProductGroup.getAll()) {
                if (productGroup.discountId == selectedDiscount.id) {
                    AppUtils.showToastShort(
                            this, getString(R.string.txt_discountStillInUse)
                                    .replace("$1", getString(R.string.lbl_productGroups)));
                    return;
                }
            }
            for (final Product product : (Iterable<Product>) Product.getAll()) {
                if (product.getDiscountId() == selectedDiscount.id) {
                    AppUtils.showToastShort(
                            this, getString(R.string.txt_discountStillInUse)
                                    .replace("$1", getString(R.string.lbl_products)));
                    return;
                }
            }
            for (final CustomerGroup customerGroup : (Iterable<CustomerGroup>) CustomerGroup.getAll(false)) {
                if (customerGroup.discountId == selectedDiscount.id) {
                    AppUtils.showToastShort(
                            this, getString(R.string.txt_discountStillInUse)
                                    .replace("$1", getString(R.string.lbl_customerGroups)));
                    return;
                }
            }
            for (final Customer customer : (Iterable<Customer>) Customer.getAllCustomers()) {
                if (customer.discountId == selectedDiscount.id) {
                    AppUtils.showToastShort(
                            this, getString(R.string.txt_discountStillInUse)
                                    .replace("$1", DbUtility.resolveResourceString(getResources(), R.string.lbl_customers)));
                    return;
                }
            }
            final AlertDialog dialog = new AlertDialog(this);
            dialog.setPositiveButtonResource(R.string.lbl_deleteExclamation);
            dialog.setNegativeButtonResource(R.string.lbl_cancel);
            dialog.setMessageResource(R.string.txt_dataDeleteWarning);
            dialog.show();

            dialog.setOnDismissListener(new DialogDismissListener(this, dialog, 1));
        }
    }

    /**
     * Each of the three status handlers sets one toggle and clears the other two, stores the
     * status and refreshes the list. If the discount is no longer among the list's items after the
     * change, refreshList resets the selection to -1.
     */
    public void onDiscountStatusActiveTgBtnClick(final View view) {
        statusActiveButton.setChecked(true);
        statusInactiveButton.setChecked(false);
        statusHiddenButton.setChecked(false);
        selectedDiscount.setStatus(ItemStatus.ACTIVE);
        refreshList();
    }

    public void onDiscountStatusHiddenTgBtnClick(final View view) {
        statusActiveButton.setChecked(false);
        statusInactiveButton.setChecked(false);
        statusHiddenButton.setChecked(true);
        selectedDiscount.setStatus(ItemStatus.INVISIBLE);
        refreshList();
    }

    public void onDiscountStatusInactiveTgBtnClick(final View view) {
        statusActiveButton.setChecked(false);
        statusInactiveButton.setChecked(true);
        statusHiddenButton.setChecked(false);
        selectedDiscount.setStatus(ItemStatus.INACTIVE);
        refreshList();
    }

    /**
     * Finds the entry after the selection in the adapter's current order and swaps sortIndex
     * values with it. If the two are equal, the selection is first lowered by one so the swap has
     * an effect. Example: both at 5, so the selection becomes 4, the next entry gets 4 and the
     * selection gets 5. For the last entry, nextDiscount stays null and only the refresh happens.
     */
    @SuppressWarnings("UnusedParameters")
    public void onDownBtnClick(final View view) {
        if (selectedDiscount.id == -1) {
            AppUtils.showToastWithDuration(this, R.string.txt_dataNoEntrySelected, 900);
        }
        else {
            saveFields();
            final DiscountListAdapter list = (DiscountListAdapter) discountListView.getAdapter();
            Discount nextDiscount = null;

            boolean foundNow = false;
            for (final Discount discount : (Iterable<Discount>) list.items) {
                if (foundNow) {
                    nextDiscount = discount;
                    break;
                }
                if (discount.id == selectedDiscount.id) {
                    foundNow = true;
                }
            }

            if (nextDiscount != null) {
                if (nextDiscount.sortIndex == selectedDiscount.sortIndex) {
                    selectedDiscount.setSortIndex(nextDiscount.sortIndex - 1);
                }
                final int tempSortindex = nextDiscount.sortIndex;
                nextDiscount.setSortIndex(selectedDiscount.sortIndex);
                selectedDiscount.setSortIndex(tempSortindex);
            }

            refreshList();
            updateViews();
        }
    }

    @SuppressWarnings("UnusedParameters")
    public void onNewBtnClick(final View view) {
        saveFields();
        selectedDiscount = Discount.create();
        // 31 is 3|4|8|16, so a new discount starts with all four usage switches on. It is saved
        // only if create() returned another value.
        if (selectedDiscount.usage != 31) {
            selectedDiscount.usage = 31;
            selectedDiscount.save();
        }
        refreshList();
        updateViews();
    }

    /**
     * Opens the protocol screen for the selected discount, passing entity type 5 and its id.
     */
    @SuppressWarnings("UnusedParameters")
    public void onProtocolBtnClick(final View view) {
        if (selectedDiscount.id == -1) {
            AppUtils.showToastWithDuration(this, R.string.txt_dataNoEntrySelected, 900);
        }
        else {
            final Intent intent = new Intent(this, ProtocolActivity.class);
            intent.putExtra("entityTypeID", 5);
            intent.putExtra("entityID", selectedDiscount.id);
            startActivity(intent);
        }
    }

    /**
     * The mirror of onDownBtnClick, using the entry before the selection. Example: both at 7, so
     * the selection becomes 8, the previous entry gets 8 and the selection gets 7. For the first
     * entry, prevDiscount stays null and nothing is swapped.
     */
    @SuppressWarnings("UnusedParameters")
    public void onUpBtnClick(final View view) {
        if (selectedDiscount.id == -1) {
            AppUtils.showToastWithDuration(this, R.string.txt_dataNoEntrySelected, 900);
        }
        else {
            saveFields();
            final DiscountListAdapter list = (DiscountListAdapter) discountListView.getAdapter();
            Discount prevDiscount = null;
            for (final Discount discount : (Iterable<Discount>) list.items) {
                if (discount.id == selectedDiscount.id) {
                    break;
                }
                prevDiscount = discount;
            }

            if (prevDiscount != null) {
                if (prevDiscount.sortIndex == selectedDiscount.sortIndex) {
                    selectedDiscount.setSortIndex(prevDiscount.sortIndex + 1);
                }
                final int tempSortindex = prevDiscount.sortIndex;
                prevDiscount.setSortIndex(selectedDiscount.sortIndex);
                selectedDiscount.setSortIndex(tempSortindex);
            }

            refreshList();
            updateViews();
        }
    }

}
