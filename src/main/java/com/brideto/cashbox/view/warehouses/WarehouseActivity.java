/*
 * Screen for browsing and editing a tree of Balance records, with a list on one side and a detail
 * panel for the selected entry on the other. The shared field currentBalance holds the selection,
 * and the record with id -1 stands for "nothing selected". Handlers write pending field edits back
 * with saveFieldsToBalance before they change the selection or the order. They then call
 * refreshBalanceList before updateDetailsView, because the refresh may reset the selection.
 * onResume registers the sync and NFC listeners, and onPause removes them and saves pending edits.
 * Up/down moves swap sort indexes between siblings and then renumber the whole tree through
 * updateSortPositions and collectBalanceTree.
 */
package com.brideto.cashbox.view.warehouses;

import app.group.User;
import app.group.PermissionKey;
import app.group.PermissionAction;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.p0_2;

import app.timerecord.ViewClickHandler;

import app.receipt.Balance;
import app.receipt.BalancePosition;

import app.async.ItemStatus;
import app.customer.CustomerGroupComparator;
import app.pelsavio.CallbackDispatcher;
import app.dialogs.ActivityTextWatcher;
import app.dialogs.DialogDismissListener;
import app.dialogs.EditorActionListener;
import app.dialogs.ItemClickListener;
import app.cashbox.data.ProtocolEntry;
import app.database.DBManager;
import app.files2.Message2;
import app.helper.CashboxUtils;
import app.helper.DbUtility;
import app.model.tse.AlertDialog;
import app.model.tse.UIUtility;
import app.network.CommonUtils;
import app.notification.ThemedActivity;
import app.settings3.EntityType;
import app.settings3.SettingKey;
import app.sync.ServiceSyncManager;
import app.ui.helpers.AppUtils;
import app.warehouse.WarehouseFocusListener;
import app.warehouse.WarehouseInputListener;
import app.warehouse.WarehouseListAdapter;
import app.warehouse.WarehouseScanListener;
import app.warehouse.WarehouseTextAdapter;

import com.brideto.cashbox.model.devices.barcodescanner.BarcodeScannerDriverCamera;
import com.brideto.cashbox.view.general.RatingBar;
import com.brideto.cashbox.view.general.SpinnerWithLabel;
import com.brideto.cashbox.view.general.imagepicker.ImageViewWithLabel;
import com.brideto.cashbox.view.protocol.ProtocolActivity;
import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.commonslib.view.EditTextImproved;
import com.brideto.commonslib.view.EditTextWithLabel;
import com.brideto.commonslib.view.ToggleButtonWithScaledImage;
import com.brideto.devicedriverlib.nfcsensor.NfcSensorDriver;
import com.pepperm.cashbox.demo.R;

import androidx.activity.result.ActivityResultLauncher;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import scanner.ScanTrigger;

/**
 * Activity holding the list, the detail panel and the toolbar actions for balances; every handler
 * acts on currentBalance.
 */
public class WarehouseActivity extends ThemedActivity {

    public View newButton;
    public View copyButton;
    public View deleteButton;
    public View protocolButton;
    public EditTextImproved searchEditText;
    public View clearSearchButton;

    public ButtonWithScaledImage barcodeScanSearchButton;

    public ListView balanceListView;
    public EditTextWithLabel balanceNumberInput;
    public ButtonWithScaledImage numberCreateButton;

    public ButtonWithScaledImage nfcButton;
    public ButtonWithScaledImage barcodeScanButton;
    public TextView numberErrorText;

    public ImageViewWithLabel productImageView;
    public RatingBar ratingBar;

    public EditTextWithLabel balanceTextInput;
    public EditTextWithLabel memoTextInput;
    public ToggleButtonWithScaledImage balanceStatusActiveButton;
    public ToggleButtonWithScaledImage balanceStatusInactiveButton;
    public ToggleButtonWithScaledImage balanceStatusHiddenButton;

    public SpinnerWithLabel balanceParentSpinner;
    public TextView entityInfoText;

    /**
     * The selected balance. It is never null after onCreate: the id -1 record means no selection,
     * and the detail panel is hidden while it is selected.
     */
    public Balance currentBalance;

    public NfcSensorDriver nfcSensorDriver = null;
    public ScanTrigger barcodeScanner = null;

    public static final int DEFAULT_INDEX = 0;

    /**
     * Registered with ServiceSyncManager in onResume and removed in onPause, so the same instance
     * must be passed to both calls.
     */
    public final WarehouseScanListener balanceChangeListener = new WarehouseScanListener(this);

    /**
     * Guards against re-entrant refreshes of the balance list
     */
    public boolean isUpdatingList = false;

    /**
     * Fills balances depth-first, placing each node directly before its subtree, so the result
     * matches the indented order of the tree. Children of each node are sorted with
     * CustomerGroupComparator before descending.
     */
    public static void collectBalanceTree(ArrayList<Balance> balances, Balance parent) {
        // start from top level
        long parentIdentifier = 0;
        // A null parent starts the walk at the top level, whose entries carry the id of the id -1
        // record as their parentId.
        if (parent == null) {
            parent = Balance.findById(-1L);
            parentIdentifier = parent.id;
        } else {
            parentIdentifier = parent.id;
        }
        ArrayList<Balance> children = new ArrayList<>();
        // Scans every balance once per visited node to find the direct children. A node with no
        // children ends that branch of the recursion.
        for (Balance balance : (Iterable<Balance>) Balance.listAll(false)) {
            if (balance.parentId == parentIdentifier) {
                children.add(balance);
            }
        }
        children.sort(new CustomerGroupComparator(6));
        for (Balance child : children) {
            // add current node to result
            balances.add(child);
            // process recursively
            collectBalanceTree(balances, child);
        }
    }

    /**
     * Passed to both startListening and stopListening, so the driver can match the two calls to
     * one listener.
     */
    public final WarehouseScanListener nfcSensorListener = new WarehouseScanListener(this);

    /**
     * Reloads the balance list and keeps the selection and scroll position
     */
    public final void updateViews() {
        refreshBalanceList();
    }

    /**
     * Delegates to updateDetailsView, which sets the buttons' visibility along with the rest of
     * the detail panel.
     */
    public final void updateButtons() {
        updateDetailsView();
    }

    public final void refreshBalanceList() {
        // Guards against re-entry, which can happen when adapter or selection callbacks fire while
        // the list is being rebuilt.
        if (isUpdatingList) {
            return;
        }
        isUpdatingList = true;

        // Saves the first visible row and its pixel offset below the padding, so the scroll
        // position can be restored after the adapter is replaced. Example: row 3 scrolled up by 20
        // px gives firstVisiblePosition 3 and top -20.
        int firstVisiblePosition = balanceListView.getFirstVisiblePosition();
        View v = balanceListView.getChildAt(0);
        int top = (v == null) ? 0 : v.getTop() - balanceListView.getPaddingTop();
        // Builds a fresh adapter from the current search text on each refresh, so its items
        // reflect both the filter and any saved changes.
        balanceListView.setAdapter(new WarehouseListAdapter(this, searchEditText.getText().toString()));

        WarehouseListAdapter warehouseListAdapter = (WarehouseListAdapter) balanceListView.getAdapter();
        // check if currently selected item is contained within the list
        int selectedBalanceIdx = -1;
        int scanIdx = -1;
        for (Balance balance : warehouseListAdapter.items) {
            scanIdx++;
            // Compares by reference, so currentBalance must be the same instance that the
            // adapter's items hold for the row to be checked.
            if (balance == currentBalance) {
                selectedBalanceIdx = scanIdx;
                break;
            }
        }
        if (selectedBalanceIdx >= 0) {
            balanceListView.setItemChecked(selectedBalanceIdx, true);
        } else {
            // selection is no longer in the list: reset to the empty balance
            currentBalance = Balance.findById(-1L);
        }
        balanceListView.setSelectionFromTop(firstVisiblePosition, top);
        isUpdatingList = false;
    }

    /**
     * Writes pending edits of the detail fields to the current balance
     */
    public final void saveFieldsToBalance() {
        // The id -1 record is never written to. With no selection, pending edits stay in the
        // widgets.
        if (currentBalance.id != -1) {
            if (ratingBar.pendingChange) {
                // Clears the flag before comparing, so an unchanged rating still consumes the
                // pending change.
                ratingBar.pendingChange = false;

                int newValue = ratingBar.rating;
                int originalValue = currentBalance.rating;
                if (originalValue != newValue) {
                    // Logs the old and new value as text before saving. Example: a change from 3
                    // to 4 logs "3" and "4" under the rating label.
                    ProtocolEntry.logWithResource(
                            R.string.lbl_rating, currentBalance.id, currentBalance.text,
                            Integer.toString(originalValue),
                            Integer.toString(newValue),
                            EntityType.BALANCE);

                    currentBalance.rating = newValue;
                    currentBalance.save();
                }
            }

            // Only fields flagged as edited by the user are written. Values that updateDetailsView
            // filled in are not written back.
            if (balanceNumberInput.pendingUserEdit) {
                currentBalance.setNumber(balanceNumberInput.getTextSilently(true).toString());
            }
            if (balanceTextInput.pendingUserEdit) {
                currentBalance.setText(balanceTextInput.getTextSilently(true).toString());
            }
            if (memoTextInput.pendingUserEdit) {
                currentBalance.setMemoText(memoTextInput.getTextSilently(true).toString());
            }
            if (balanceParentSpinner.refreshNeeded) {
                // Takes the spinner's current selection as the new parent id.
                long newParentId = balanceParentSpinner.findSelectedItemId(true);
                currentBalance.setParent(newParentId);
            }
        }
    }

    /**
     * Updates the detail panel with the selected object
     */
    public final void updateDetailsView() {
        // Shows all four buttons first and then hides them per permission, because the views keep
        // their visibility between calls.
        newButton.setVisibility(View.VISIBLE);
        copyButton.setVisibility(View.VISIBLE);
        deleteButton.setVisibility(View.VISIBLE);
        protocolButton.setVisibility(View.VISIBLE);
        // The create permission governs both the new and the copy buttons.
        if (!User.currentUser().hasPermission(PermissionKey.WAREHOUSES, PermissionAction.CREATE)) {
            newButton.setVisibility(View.GONE);
            copyButton.setVisibility(View.GONE);
        }
        if (!User.currentUser().hasPermission(PermissionKey.WAREHOUSES, PermissionAction.DELETE)) {
            deleteButton.setVisibility(View.GONE);
        }

        if (!User.currentUser().hasPermission(PermissionKey.PROTOCOL, PermissionAction.ALLOWED)) {
            protocolButton.setVisibility(View.GONE);
        }

        if (currentBalance.id == -1) {
            // INVISIBLE keeps the table's layout space while nothing is selected.
            findViewById(R.id.detailsTable).setVisibility(View.INVISIBLE);
        } else {
            findViewById(R.id.detailsTable).setVisibility(View.VISIBLE);
        }
        if (currentBalance.id != -1) {
            entityInfoText.setText(currentBalance.getInfoText());

            balanceNumberInput.setTextValue(currentBalance.number, true);
            balanceTextInput.setTextValue(currentBalance.text, true);
            memoTextInput.setTextValue(currentBalance.memoText, true);

            // A null image path is passed as an empty string. The image is requested at 200 by
            // 200.
            productImageView.setImagePath(currentBalance.imagePath == null ? "" : currentBalance.imagePath, 200, 200, false);
            ratingBar.setMaxRating(5);
            ratingBar.updateStars(currentBalance.rating, true);

            // The number-creation button is offered only while the balance has no number.
            if (currentBalance.number.isEmpty()) {
                numberCreateButton.setVisibility(View.VISIBLE);
            } else {
                numberCreateButton.setVisibility(View.GONE);
            }

            // The NFC button appears only when an NFC driver type is configured, that is, when the
            // setting is not empty.
            if (SettingKey.NFCSENSOR_DRIVER_TYPE.getValue().length() > 0) {
                nfcButton.setVisibility(View.VISIBLE);
            } else {
                nfcButton.setVisibility(View.GONE);
            }

            // Shows the message returned by the uniqueness check for the current number, or hides
            // the error text if the check passes.
            Message2 result = CashboxUtils.validateUniqueNumbers(currentBalance.number, currentBalance);
            if (result.isError()) {
                numberErrorText.setVisibility(View.VISIBLE);
                numberErrorText.setText(result.text);
            } else {
                numberErrorText.setVisibility(View.GONE);
            }

            // Keeps exactly one status toggle checked for the three known statuses. Any other
            // status leaves the toggles as they were.
            switch (currentBalance.status) {
                case ACTIVE:
                    balanceStatusActiveButton.setChecked(true);
                    balanceStatusInactiveButton.setChecked(false);
                    balanceStatusHiddenButton.setChecked(false);
                    break;
                case INACTIVE:
                    balanceStatusActiveButton.setChecked(false);
                    balanceStatusInactiveButton.setChecked(true);
                    balanceStatusHiddenButton.setChecked(false);
                    break;
                case INVISIBLE:
                    balanceStatusActiveButton.setChecked(false);
                    balanceStatusInactiveButton.setChecked(false);
                    balanceStatusHiddenButton.setChecked(true);
                    break;
            }

            // possible parents: all balances except the current one, led by the empty balance
            WarehouseTextAdapter parentAdapter = new WarehouseTextAdapter();
            parentAdapter.activity = this;
            // These are static, so they apply to every WarehouseTextAdapter instance, not just
            // this one.
            WarehouseTextAdapter.padding = UIUtility.dpToPx(10);
            WarehouseTextAdapter.textSize = UIUtility.getAttrDimension(this, R.attr.controlTextSize);
            WarehouseTextAdapter.textColor = UIUtility.getAttrColor(this, R.attr.controlTextColor);
            ArrayList<Balance> parentCandidates = Balance.listAll(false);
            // The adapter holds this same list, so the sort, the insert and the removals below all
            // change what the spinner shows.
            parentAdapter.items = parentCandidates;
            Collections.sort(parentCandidates, new CustomerGroupComparator(6));
            // The id -1 record goes first so that "no parent" is the top choice. It is added after
            // sorting, so it stays at index 0.
            parentCandidates.add(0, Balance.findById(-1L));
            Iterator<Balance> iterator = parentCandidates.iterator();
            while (iterator.hasNext()) {
                // Removes the balance itself so it cannot be chosen as its own parent.
                if (iterator.next().id == currentBalance.id) {
                    iterator.remove();
                }
            }
            balanceParentSpinner.setAdapter(parentAdapter);
            WarehouseTextAdapter adapt = (WarehouseTextAdapter) balanceParentSpinner.getAdapter();
            long selectedParentId = currentBalance.parentId;
            // check if currently selected item is contained within the adapter
            int selectedIdx = -1;
            int idx = -1;
            for (Balance parent : adapt.items) {
                idx++;
                // Top-level balances, whose parentId is the id of the id -1 record, match index 0.
                // If no entry matches, the spinner keeps its default position.
                if (parent.id == selectedParentId) {
                    selectedIdx = idx;
                    break;
                }
            }
            if (selectedIdx >= 0) {
                balanceParentSpinner.setSelectedPosition(selectedIdx, false, true);
            }
        }
    }

    /**
     * Event handler: creates a new balance and selects it
     */
    public void onNewBtnClick(View view) {
        // Saves first because the next line replaces currentBalance; otherwise the old edits would
        // be written to the new balance.
        saveFieldsToBalance();
        currentBalance = Balance.create(1);
        currentBalance.setText(getString(R.string.lbl_new));

        // If the search filter excludes the new balance, this refresh resets the selection to the
        // id -1 record.
        refreshBalanceList();
        updateDetailsView();
    }

    /**
     * Event handler: duplicates the selected balance and selects the copy
     */
    public void onCopyBtnClick(View view) {
        if (currentBalance.id == -1) {
            AppUtils.showToastWithDuration(this, R.string.txt_dataNoEntrySelected, 900);
            return;
        }

        saveFieldsToBalance();

        ProtocolEntry.logCopied(currentBalance.id, currentBalance.text, EntityType.BALANCE);

        Balance oldBalance = currentBalance;
        // The copy keeps the original's type and all listed fields. Its sortIndex is one above the
        // original's, so it ranks directly after it until the next renumbering.
        Balance newBalance = Balance.create(oldBalance.type);
        newBalance.number = oldBalance.number;
        newBalance.text = oldBalance.text;
        newBalance.status = oldBalance.status;
        newBalance.sortIndex = oldBalance.sortIndex + 1;
        newBalance.memoText = oldBalance.memoText;
        newBalance.parentId = oldBalance.parentId;
        newBalance.customerId = oldBalance.customerId;
        newBalance.imagePath = oldBalance.imagePath;
        newBalance.rating = oldBalance.rating;
        newBalance.save();

        currentBalance = newBalance;

        // append the copy label to the name, unless it is already there
        String copyString = DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_copy);
        String originalName = currentBalance.text;
        // Appends the label with a space unless the name already ends with it. Example: with the
        // label "Copy", "Main" becomes "Main Copy", and copying "Main Copy" again keeps that name.
        // trim turns an empty name into the label alone.
        if (!originalName.endsWith(copyString)) {
            originalName = originalName + " "  + copyString;
            currentBalance.setText(originalName.trim());
        }

        refreshBalanceList();
        updateDetailsView();
    }

    /**
     * Event handler: asks for confirmation to delete the selected balance if it holds no stock
     */
    public void onDeleteBtnClick(View view) {
        // Compares by reference with the id -1 record, unlike the id checks in the other handlers.
        if (currentBalance == Balance.findById(-1L)) {
            AppUtils.showToastWithDuration(this, R.string.txt_dataNoEntrySelected, 900);
            return;
        }
        double stockBalance = 0;

        // Sums total quantities over all lines. Deletion is offered only when the sum is exactly
        // zero, so lines of +5 and -5 together still allow it.
        for (BalancePosition balancePosition : (Iterable<BalancePosition>) currentBalance.getLines()) {
            double balance = balancePosition.getTotalQuantity();
            stockBalance = stockBalance + balance;
        }
        if (stockBalance != 0) {
            AppUtils.showToast(this, R.string.txt_warehouseCannotDeleteHasStock);
            return;
        }

        AlertDialog deleteConfirmationDlg = new AlertDialog(this);
        deleteConfirmationDlg.setPositiveButtonResource(R.string.lbl_deleteExclamation);
        deleteConfirmationDlg.setNegativeButtonResource(R.string.lbl_cancel);
        deleteConfirmationDlg.setMessageResource(R.string.txt_dataDeleteWarning);
        deleteConfirmationDlg.show();

        // The listener receives both the dialog and this activity, and it handles the choice after
        // the dialog closes.
        deleteConfirmationDlg.setOnDismissListener(new DialogDismissListener(this, deleteConfirmationDlg, 4));
    }

    /**
     * Event handler: finishes the activity unless the close action was handled by the base view
     */
    public void onCloseBtnClick(View view) {
        // When confirmClose(true) returns false the activity finishes; otherwise pending
        // edits are saved and the view is redrawn.
        if (!confirmClose(true)) {
            finish();
            return;
        }
        // Saves and redraws only when a real balance is selected.
        if (currentBalance.id != -1) {
            saveFieldsToBalance();
            updateDetailsView();
            refreshBalanceList();
        }
    }

    /**
     * Event handler: moves the selected balance one position up among its siblings
     */
    public void onUpBtnClick(View view) {
        if (currentBalance.id == -1) {
            AppUtils.showToastWithDuration(this, R.string.txt_dataNoEntrySelected, 900);
            return;
        }
        saveFieldsToBalance();
        // find the previous balance with the same parent
        Balance previousBalance = null;
        // Walks the adapter's items, which follow the filtered tree order. The last sibling with
        // the same parent before the current one is the neighbour to swap with.
        WarehouseListAdapter warehouseListAdapter = (WarehouseListAdapter) balanceListView.getAdapter();
        for (Balance it : warehouseListAdapter.items) {
            if (it.id == currentBalance.id) {
                break;
            }
            if (it.parentId == currentBalance.parentId) {
                previousBalance = it;
            }
        }
        if (previousBalance != null) {

            // With equal indexes a plain swap would change nothing, so current is bumped first.
            // Example: 20 and 20 become 20 and 21, and the swap then gives previous 21 and current
            // 20.
            if (previousBalance.sortIndex == currentBalance.sortIndex) {
                currentBalance.setSortIndex(currentBalance.sortIndex + 1);
            }
            int tmpIdx = previousBalance.sortIndex;
            previousBalance.setSortIndex(currentBalance.sortIndex);
            currentBalance.setSortIndex(tmpIdx);

            // Renumbers the whole tree afterwards, which removes ties and restores even gaps
            // between indexes.
            updateSortPositions();
            refreshBalanceList();
            updateDetailsView();
        }
    }

    /**
     * Event handler: moves the selected balance one position down among its siblings
     */
    public void onDownBtnClick(View view) {
        if (currentBalance.id == -1) {
            AppUtils.showToastWithDuration(this, R.string.txt_dataNoEntrySelected, 900);
            return;
        }
        saveFieldsToBalance();
        boolean foundItemFlag = false;
        Balance nextBalance = null;
        WarehouseListAdapter warehouseListAdapter = (WarehouseListAdapter) balanceListView.getAdapter();
        // The first entry after the current one that shares its parent is the neighbour to swap
        // with. Entries before the current one are skipped.
        for (Balance n : warehouseListAdapter.items) {
            if (foundItemFlag && (n.parentId == currentBalance.parentId)) {
                nextBalance = n;
                break;
            }
            if (n.id == currentBalance.id) {
                foundItemFlag = true;
            }
        }
        if (nextBalance != null) {
            // Mirror of the move-up case: decrements current first so that equal indexes still
            // swap order.
            if (nextBalance.sortIndex == currentBalance.sortIndex) {
                currentBalance.setSortIndex(currentBalance.sortIndex - 1);
            }
            int tmpIndex = nextBalance.sortIndex;
            nextBalance.setSortIndex(currentBalance.sortIndex);
            currentBalance.setSortIndex(tmpIndex);

            updateSortPositions();
            refreshBalanceList();
            updateDetailsView();
        }
    }

    /**
     * Renumbers every balance in steps of 10 by its position in collectBalanceTree's order.
     * Example: the third entry (index 2) gets 20.
     */
    public static void updateSortPositions() {
        ArrayList<Balance> sortedBalances = new ArrayList<>();
        collectBalanceTree(sortedBalances, null);

        // re-number the balances by their position in the tree
        ArrayList<Balance> balances = Balance.listAll(false);
        for (Balance balance : balances) {
            // indexOf matches with equals. A balance missing from the tree gets -10.
            balance.setSortIndex(10 * sortedBalances.indexOf(balance));
        }
    }

    /**
     * Event handler: call when the protocol button is clicked, opens the protocol of the selected balance
     */
    public void onProtocolBtnClick(View view) {
        if (currentBalance.id == -1) {
            AppUtils.showToastWithDuration(this, R.string.txt_dataNoEntrySelected, 900);
            return;
        }

        Intent intent = new Intent(this, ProtocolActivity.class);
        // The protocol screen receives the entity type code and the selected id as extras.
        intent.putExtra("entityTypeID", 13);
        intent.putExtra("entityID", currentBalance.id);
        startActivity(intent);
    }

    public void onBarcodeScanBtnClick(View view) {
        // Does nothing when no scanner driver is configured.
        if (barcodeScanner != null) {
            barcodeScanner.triggerScan(this, barcodeScanCallback);
        }
    }

    /**
     * The number-field scan and the search scan pass different listener objects, so their results
     * are handled separately.
     */
    public final WarehouseInputListener barcodeScanCallback = new WarehouseInputListener(this);

    public void onBarcodeScanSearchBtnClick(View view) {
        if (barcodeScanner != null) {
            barcodeScanner.triggerScan(this, barcodeSearchCallback);
        }
    }

    public final WarehouseScanListener barcodeSearchCallback = new WarehouseScanListener(this);

    public void onClearSearchBtnClick(View view) {
        searchEditText.setText("");
        // Sends an Enter key-down through the activity, as if the user had confirmed the now empty
        // search.
        dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
    }

    /** Is called when user presses the button to activate the balance status for the selected balance  */
    public void onBalanceStatusActiveTgBtnClick(View view) {
        // Each status handler keeps exactly one toggle checked and then refreshes the list, whose
        // contents can depend on the status.
        balanceStatusActiveButton.setChecked(true);
        balanceStatusInactiveButton.setChecked(false);
        balanceStatusHiddenButton.setChecked(false);

        currentBalance.setStatus(ItemStatus.ACTIVE);

        refreshBalanceList();
    }

    /** Is called when user presses the button to deactivate the balance status for the selected balance  */
    public void onBalanceStatusInactiveTgBtnClick(View view) {
        balanceStatusActiveButton.setChecked(false);
        balanceStatusInactiveButton.setChecked(true);
        balanceStatusHiddenButton.setChecked(false);

        currentBalance.setStatus(ItemStatus.INACTIVE);

        refreshBalanceList();
    }

    /** Is called when user presses the button to set the balance status for the selected balance to hidden  */
    public void onBalanceStatusHiddenTgBtnClick(View view) {
        balanceStatusActiveButton.setChecked(false);
        balanceStatusInactiveButton.setChecked(false);
        balanceStatusHiddenButton.setChecked(true);

        currentBalance.setStatus(ItemStatus.INVISIBLE);

        refreshBalanceList();
    }

    /**
     * Registered in a field initializer, so registration happens during construction, before the
     * activity starts, as AndroidX requires for registerForActivityResult.
     */
    public final ActivityResultLauncher nfcLauncher = (ActivityResultLauncher) registerForActivityResult(new p0_2(2), new WarehouseInputListener(this)::onResult);

    /**
     * Event handler: call when the nfc button is clicked, starts the nfc result launcher
     */
    public void onNFCBtnClick(View view) {
        // Launches with null input, and the result goes to the WarehouseInputListener passed at
        // registration.
        nfcLauncher.launch(null);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Binds the views before the code below configures them. Data is loaded in onResume, not
        // here.
        setContentView(R.layout.activity_warehouses);

        newButton = findViewById(R.id.newBtn);
        copyButton = findViewById(R.id.copyBtn);
        deleteButton = findViewById(R.id.deleteBtn);
        protocolButton = findViewById(R.id.protocolBtn);
        findViewById(R.id.moveDownBtn);
        findViewById(R.id.moveUpBtn);
        searchEditText = findViewById(R.id.searchEditText);
        clearSearchButton = findViewById(R.id.clearSearchBtn);
        barcodeScanSearchButton = findViewById(R.id.barcodeScanSearchBtn);
        balanceListView = findViewById(R.id.balanceListView);
        balanceNumberInput = findViewById(R.id.balanceNumberInput);
        numberCreateButton = findViewById(R.id.numberCreateBtn);
        nfcButton = findViewById(R.id.nfcBtn);
        barcodeScanButton = findViewById(R.id.barcodeScanBtn);
        numberErrorText = findViewById(R.id.numberErrorText);
        productImageView = findViewById(R.id.productImageView);
        ratingBar = findViewById(R.id.ratingBar);
        balanceTextInput = findViewById(R.id.balanceTextInput);
        memoTextInput = findViewById(R.id.memoTextInput);
        balanceStatusActiveButton = findViewById(R.id.balanceStatusActiveTgBtn);
        balanceStatusInactiveButton = findViewById(R.id.balanceStatusInactiveTgBtn);
        balanceStatusHiddenButton = findViewById(R.id.balanceStatusHiddenTgBtn);
        balanceParentSpinner = findViewById(R.id.balanceParentEditSpinner);
        entityInfoText = findViewById(R.id.entityInfoText);

        // The parent spinner starts hidden.
        balanceParentSpinner.setVisibility(View.GONE);

        // Starts with no selection. A saved id, if present, replaces it at the end of this method.
        currentBalance = Balance.findById(-1L);
        // The clear-search button is shown only on non-tablet layouts.
        if (isTablet()) {
            clearSearchButton.setVisibility(View.GONE);
        } else {
            clearSearchButton.setVisibility(View.VISIBLE);
        }
        barcodeScanner = CommonUtils.getBarcodeScannerDriver();
        // The two scan buttons are shown only for the camera scanner driver. Other drivers leave
        // them hidden.
        if (barcodeScanner instanceof BarcodeScannerDriverCamera) {
            barcodeScanButton.setVisibility(View.VISIBLE);
            barcodeScanSearchButton.setVisibility(View.VISIBLE);
        } else {
            barcodeScanButton.setVisibility(View.GONE);
            barcodeScanSearchButton.setVisibility(View.GONE);
        }

        ratingBar.setOnRatingChangedListener(new WarehouseScanListener(this));

        numberCreateButton.setOnClickListener(new ViewClickHandler(4, this));
        productImageView.setLauncher(EntityType.BALANCE, getString(R.string.lbl_documents));
        productImageView.setEntityType(EntityType.BALANCE);
        productImageView.addOption("productimages", getString(R.string.lbl_images) + " 1");
        productImageView.addOption("productimages/beauty", getString(R.string.lbl_images) + " 2");
        productImageView.addOption("productimages/retail", getString(R.string.lbl_images) + " 3");
        productImageView.addOption("icons", getString(R.string.lbl_icons));
        productImageView.addGalleryOption();
        productImageView.addCameraOption();
        productImageView.addColorOption();
        // Called after all options are added.
        productImageView.resetOptions();

        // called when the product image changes
        productImageView.setOnImageChangedListener(new CallbackDispatcher(12, this));

        searchEditText.addTextChangedListener(new ActivityTextWatcher(9, this));
        searchEditText.setOnEditorActionListener(new EditorActionListener(this, 2));
        balanceListView.setOnItemClickListener(new ItemClickListener(4, this));
        balanceParentSpinner.setOnItemSelectedListener(new WarehouseInputListener(this));
        balanceTextInput.setOnFocusChangeListener(new WarehouseFocusListener(this, 0));
        balanceNumberInput.setOnFocusChangeListener(new WarehouseFocusListener(this, 1));
        // Restores the selection by id from onSaveInstanceState. The views are filled later, by
        // onResume.
        if (savedInstanceState != null) {
            long currentBalanceID = savedInstanceState.getLong("currBalanceID");
            currentBalance = Balance.findById(currentBalanceID);
        }
    }

    @Override
    public final void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stores only the id. onCreate looks the balance up again on recreation.
        outState.putLong("currBalanceID", currentBalance.id);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // The list refresh runs before updateDetailsView because it can reset currentBalance to
        // the id -1 record.
        refreshBalanceList();
        updateDetailsView();
        ServiceSyncManager.setOnSyncFinishedListener(this, balanceChangeListener);

        // A new driver is fetched on each resume from the configured type and address, so setting
        // changes apply when the screen returns to the foreground.
        nfcSensorDriver = AppUtils.getNfcSensorDriver(SettingKey.NFCSENSOR_DRIVER_TYPE.getValue(), SettingKey.NFCSENSOR_DRIVER_ADDRESS.getValue());
        nfcSensorDriver.startListening(this, nfcSensorListener);
    }

    @Override
    public final void onPause() {
        // Removes the listeners registered in onResume, so no sync or NFC callbacks arrive while
        // paused.
        ServiceSyncManager.removeOnSyncFinishedListener(this, balanceChangeListener);
        if (nfcSensorDriver != null) {
            nfcSensorDriver.stopListening(this, nfcSensorListener);
        }
        super.onPause();
        // Saves pending edits so they persist when the screen leaves the foreground. The caches
        // are cleared afterwards.
        saveFieldsToBalance();
        DBManager.cleanupCaches();
    }
}
