/*
 * Shows a full-screen list dialog that picks one entry or several, with optional text search and
 * camera barcode input, and listens for NFC tags while shown. The constructor binds the views and
 * attaches listeners that get this dialog. A caller sets options and a list adapter, calls show,
 * and reads getResult, getSelectedIndex or getSelectedItems after dismissal. Text typed or scanned
 * into the search field feeds filterItems, which narrows an EntitySelectionAdapter and re-checks
 * rows whose objects are in selectedItems. Search, checkboxes and filtering only act when the
 * adapter is an EntitySelectionAdapter, and checkbox display also works with a
 * SelectableListAdapter.
 */
package app.notification;

import android.content.Context;
import android.graphics.Rect;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brideto.cashbox.model.devices.barcodescanner.BarcodeScannerDriverCamera;
import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.commonslib.view.EditTextImproved;
import com.brideto.devicedriverlib.nfcsensor.NfcSensorDriver;

import app.pelsavio.ActionClickListener;
import app.pelsavio.BackPressCallback;
import app.pelsavio.TaskDispatcher;
import app.dialogs.ActivityTextWatcher;
import app.files2.Utility;
import app.model.tse.FullscreenDialog;
import app.model.tse.UIUtility;
import app.misc.TaggedAdapter;
import app.network.CommonUtils;
import app.report.PdfTextWalker;
import app.settings3.AndroidVersion;
import app.settings3.LicenseManager;
import app.settings3.SelectableItem;
import app.settings3.SettingKey;
import app.timerecord.ActivityEditorActionHandler;
import app.ui.handlers.ItemClickHandler;
import app.ui.helpers.AppUtils;
import analytics.Sounds;
import scanner.ScanTrigger;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Objects;

public final class SelectionDialog extends FullscreenDialog {
    public final View contentContainer;
    public final View outerContainer;
    /** The outer container under the name the product screen uses (it sets its minimum height). */
    public final View headerView;
    public final TextView titleTextView;
    public final TextView titleView;
    public final View searchBox;
    public final EditTextImproved searchEditText;
    public final TextView messageTextView;
    public final ListView selectionListView;
    public final View shadow;
    public final View buttonBox;
    public final ButtonWithScaledImage closeButton;
    public final ButtonWithScaledImage additionalButton;
    public final ButtonWithScaledImage additionalButton2;
    public boolean searchVisible;
    /** False until the search text first changes: that change filters at once, later ones are debounced */
    public boolean hasTextChanged;
    public final ButtonWithScaledImage selectNoneButton;
    public final ButtonWithScaledImage selectInverseButton;
    public final ButtonWithScaledImage selectAllButton;
    public boolean multiSelect;
    public boolean listHidden;
    public final TaskDispatcher taskDispatcher;
    public boolean autoSelectSingle;
    public boolean exactMatch;
    /**
     * Selected objects kept apart from list positions, so a choice outlives filtering that hides
     * its row; matching uses the objects' equals and hashCode.
     */
    public final HashSet selectedItems;
    /**
     * Position in the adapter as it is now, with -1 meaning nothing picked; the methods shown only
     * ever set it to 0.
     */
    public int selectedIndex;
    /**
     * 0 until a method shown sets it: finishSelection's normal path gives 1, and an automatic pick
     * of a lone row gives 2.
     */
    public int resultCode;
    /**
     * Created in show and kept so that dismiss can stop the same driver listening.
     */
    public NfcSensorDriver nfcSensorDriver;
    public boolean enabled;
    public final PdfTextWalker pdfTextWalker;
    public final TaggedAdapter nfcListener;
    /** Takes a scanned code into the search field and filters the list by it, as an NFC tag does. */
    public final scanner.CodeListener scanListener;

    public SelectionDialog(Context context) {
        super(context);
        searchVisible = true;
        multiSelect = false;
        autoSelectSingle = true;
        exactMatch = false;
        selectedItems = new HashSet();
        selectedIndex = -1;
        resultCode = 0;
        nfcSensorDriver = null;
        enabled = true;
        pdfTextWalker = new PdfTextWalker(12, this);
        nfcListener = new TaggedAdapter(8, this);
        // Feature 1 is Window.FEATURE_NO_TITLE, and Android requires window features to be
        // requested before setContentView.
        requestWindowFeature(1);
        setContentView(com.pepperm.cashbox.demo.R.layout.fragment_selection_dialog);
        contentContainer = findViewById(com.pepperm.cashbox.demo.R.id.contentContainer);
        outerContainer = findViewById(com.pepperm.cashbox.demo.R.id.outerContainer);
        // headerView and titleView are aliases of the same view objects, not separate views.
        headerView = outerContainer;
        titleTextView = (TextView) findViewById(com.pepperm.cashbox.demo.R.id.titleTextView);
        titleView = titleTextView;
        searchBox = findViewById(com.pepperm.cashbox.demo.R.id.searchBox);
        searchEditText = (EditTextImproved) findViewById(com.pepperm.cashbox.demo.R.id.searchEditText);
        final View clearSearchButton = findViewById(com.pepperm.cashbox.demo.R.id.clearSearchBtn);
        final View barcodeScanButton = (ButtonWithScaledImage) findViewById(com.pepperm.cashbox.demo.R.id.barcodeScanSearchBtn);
        messageTextView = (TextView) findViewById(com.pepperm.cashbox.demo.R.id.messageTextView);
        selectionListView = (ListView) findViewById(com.pepperm.cashbox.demo.R.id.selectionListView);
        shadow = findViewById(com.pepperm.cashbox.demo.R.id.shadow);
        buttonBox = findViewById(com.pepperm.cashbox.demo.R.id.buttonBox);
        closeButton = (ButtonWithScaledImage) findViewById(com.pepperm.cashbox.demo.R.id.closeBtn);
        additionalButton = (ButtonWithScaledImage) findViewById(com.pepperm.cashbox.demo.R.id.additionalBtn);
        additionalButton2 = (ButtonWithScaledImage) findViewById(com.pepperm.cashbox.demo.R.id.additionalBtn2);
        selectNoneButton = (ButtonWithScaledImage) findViewById(com.pepperm.cashbox.demo.R.id.selectNoneBtn);
        selectInverseButton = (ButtonWithScaledImage) findViewById(com.pepperm.cashbox.demo.R.id.selectInverseBtn);
        selectAllButton = (ButtonWithScaledImage) findViewById(com.pepperm.cashbox.demo.R.id.selectAllBtn);
        clearSearchButton.setOnClickListener(new DialogButtonListener(this, 2));
        // In a layout preview tool isInEditMode is true, and the scanner driver lookup is skipped
        // there.
        if (!barcodeScanButton.isInEditMode()) {
            // The scan button is only offered when the camera acts as barcode scanner
            final ScanTrigger driver = CommonUtils.getBarcodeScannerDriver();
            if (driver instanceof BarcodeScannerDriverCamera) {
                // Visibility 0 is View.VISIBLE and 8 is View.GONE, here and in all later
                // setVisibility calls.
                barcodeScanButton.setVisibility(0);
                barcodeScanButton.setOnClickListener(new ActionClickListener(this, (BarcodeScannerDriverCamera) driver, 2));
            }
            else {
                barcodeScanButton.setVisibility(8);
            }
        }
        closeButton.setOnClickListener(new DialogButtonListener(this, 3));
        additionalButton.setVisibility(8);
        additionalButton.setOnClickListener(new DialogButtonListener(this, 4));
        additionalButton2.setVisibility(8);
        additionalButton2.setOnClickListener(new DialogButtonListener(this, 5));
        selectNoneButton.setOnClickListener(new DialogButtonListener(this, 6));
        selectInverseButton.setOnClickListener(new DialogButtonListener(this, 7));
        selectAllButton.setOnClickListener(new DialogButtonListener(this, 1));
        selectionListView.setOnItemClickListener(new ItemClickHandler(10, this));
        taskDispatcher = new TaskDispatcher(13, this);
        scanListener = code -> {
            // Resetting the flag makes the setText below count as the first change, so the scanned
            // code is not delayed as typed text is.
            hasTextChanged = false;
            searchEditText.setText(code);
            // Moves the cursor to the end of the inserted code, with start and end equal so no
            // text is selected.
            searchEditText.setSelection(searchEditText.getText().length(), searchEditText.getText().length());
            taskDispatcher.run();
        };
        searchEditText.addTextChangedListener(new ActivityTextWatcher(8, this));
        searchEditText.setOnKeyListener(new PasswordKeyListener(1, this));
        searchEditText.setOnEditorActionListener(new ActivityEditorActionHandler(2, this));
        titleTextView.setVisibility(8);
        messageTextView.setVisibility(8);
        // Sets single-choice mode, hides the select buttons and labels the close button Cancel; no
        // adapter exists yet, so the checkbox flag is not touched.
        setMultiSelect(false);
    }

    /**
     * Ends the dialog with result 1, except that a single-select list with exactly one row and
     * autoSelectSingle on picks that row and gives result 2.
     */
    public final void finishSelection() {
        if (multiSelect) {
            final SparseBooleanArray checkedItemPositions = selectionListView.getCheckedItemPositions();
            // Only positions the ListView tracked are visited: checked rows add their object,
            // unchecked ones remove it, and selected objects whose rows are filtered out stay. For
            // example, with {A} selected and B checked, C unchecked on screen, the set becomes {A,
            // B}.
            for (int i = 0; i < checkedItemPositions.size(); ++i) {
                final int key = checkedItemPositions.keyAt(i);
                final Object item = selectionListView.getAdapter().getItem(key);
                if (checkedItemPositions.get(key)) {
                    selectedItems.add(item);
                }
                else {
                    selectedItems.remove(item);
                }
            }
        }
        else if (selectionListView.getAdapter().getCount() == 1) {
            if (autoSelectSingle) {
                selectedIndex = 0;
                selectedItems.clear();
                resultCode = 2;
                dismiss();
                return;
            }
            resultCode = 1;
            dismiss();
            return;
        }
        resultCode = 1;
        dismiss();
    }

    /**
     * Reads from the adapter as it is now, so the index is only meaningful against the same
     * filtered list.
     */
    public final Object getSelectedItem() {
        if (selectedIndex < 0) {
            return null;
        }
        return selectionListView.getAdapter().getItem(selectedIndex);
    }

    /**
     * A copy, so callers cannot change the dialog's own set.
     */
    public final ArrayList getSelectedItems() {
        return new ArrayList(selectedItems);
    }

    @Override
    public final void dismiss() {
        super.dismiss();
        // The driver exists only if show passed its license check; otherwise there is nothing to
        // stop.
        if (nfcSensorDriver != null) {
            nfcSensorDriver.stopListening(getOwnerActivity2(), nfcListener);
        }
    }

    /**
     * Returns true when it dealt with the list itself, either by reporting not found or by picking
     * the lone row, and false in multi-select mode or when several rows remain without exact
     * matching.
     */
    public final boolean autoSelectIfSingle() {
        if (!multiSelect) {
            final int count = selectionListView.getAdapter().getCount();
            // In exact mode several matches count as a failure: with 2 rows it plays the error
            // sound and shows a 900 ms toast, and the dialog stays open.
            if (count == 0 || (exactMatch && count > 1)) {
                Sounds.soundPlayer.playErrorSound();
                AppUtils.showToastWithDuration(getContext(), com.pepperm.cashbox.demo.R.string.lbl_notFound, 900);
                return true;
            }
            if (count == 1) {
                Sounds.soundPlayer.playSuccessSound();
                selectedIndex = 0;
                selectedItems.clear();
                resultCode = 2;
                dismiss();
                return true;
            }
        }
        return false;
    }

    /**
     * Listener code 0 is the one the close button's visibility turns on; passing null removes the
     * click handling completely.
     */
    public final void setContentClickable(final boolean clickable) {
        if (clickable) {
            contentContainer.setOnClickListener(new DialogButtonListener(this, 0));
        }
        else {
            contentContainer.setOnClickListener(null);
        }
    }

    public final void positionAtPoint(final int x, final int y) {
        // Anchors the dialog's bottom right corner at the given screen point
        final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) outerContainer.getLayoutParams();
        // Rule 13 is CENTER_IN_PARENT and has to go so that rules 12 (ALIGN_PARENT_BOTTOM) and 11
        // (ALIGN_PARENT_RIGHT) with TRUE (-1) take over.
        layoutParams.removeRule(13);
        layoutParams.addRule(12, -1);
        layoutParams.addRule(11, -1);
        final Rect screenBounds = UIUtility.getScreenBounds(getContext());
        // Margins are distances from the screen edges: with bounds right 1280 and bottom 800, the
        // point (1000, 600) gives rightMargin 280 and bottomMargin 200.
        layoutParams.bottomMargin = screenBounds.bottom - y;
        layoutParams.rightMargin = screenBounds.right - x;
        outerContainer.setLayoutParams(layoutParams);
    }

    public final void clearContentBackground() {
        contentContainer.setBackground(null);
    }

    /**
     * The order matters: the adapter must be set first so that setMultiSelect can set the new
     * adapter's checkbox flag, filterItems can apply the current search text to it, and
     * setSearchVisible can check its type.
     */
    public final void setListAdapter(final ListAdapter listAdapter) {
        selectionListView.setAdapter(listAdapter);
        setMultiSelect(multiSelect);
        filterItems(searchEditText.getText().toString());
        setSearchVisible(searchVisible);
    }

    public final void setAdapter(final ListAdapter listAdapter) {
        setListAdapter(listAdapter);
    }

    public final ListAdapter getAdapter() {
        return selectionListView.getAdapter();
    }

    public final int getSelectedIndex() {
        return selectedIndex;
    }

    public final int getResult() {
        return resultCode;
    }

    public final void confirmSelection() {
        finishSelection();
    }

    /** Shows the message above the list. */
    public final void setMessage(final String message) {
        messageTextView.setText(message);
        messageTextView.setVisibility(0);
    }

    public final void setSearchable(final boolean visible) {
        setSearchVisible(visible);
    }

    public final void setSearchEnabled(final boolean visible) {
        setSearchVisible(visible);
    }

    public final void setCancelableByUser(final boolean cancelable) {
        setCancelable(cancelable);
        setCanceledOnTouchOutside(cancelable);
    }

    public final void setCancelButtonVisible(final boolean visible) {
        setCloseVisible(visible);
    }

    public final void applyDialogWidth() {
        // Converts 300 dp to pixels, for example 600 px at a density of 2.
        outerContainer.getLayoutParams().width = UIUtility.dpToPxWithContext(getContext(), 300);
    }

    public final void updateLayout() {
        applyDialogWidth();
    }

    /**
     * Choice mode 2 is CHOICE_MODE_MULTIPLE and 1 is CHOICE_MODE_SINGLE. Turning multi-select on
     * does not show the select buttons; turning it off always hides them.
     */
    public final void setMultiSelect(final boolean multiSelect) {
        this.multiSelect = multiSelect;
        final ButtonWithScaledImage closeButton = this.closeButton;
        final ListView selectionListView = this.selectionListView;
        if (multiSelect) {
            selectionListView.setChoiceMode(2);
            selectionListView.setItemsCanFocus(false);
            closeButton.setText(com.pepperm.cashbox.demo.R.string.lbl_close);
        }
        else {
            selectionListView.setChoiceMode(1);
            setSelectionButtonsVisible(false);
            closeButton.setText(com.pepperm.cashbox.demo.R.string.lbl_cancel);
        }
        final ListAdapter adapter = selectionListView.getAdapter();
        // The adapter's checkbox flag follows the mode; adapters of other types or a missing
        // adapter are left as they are.
        if (adapter instanceof EntitySelectionAdapter) {
            ((EntitySelectionAdapter) adapter).checkboxVisible = this.multiSelect;
        }
        else if (adapter instanceof SelectableListAdapter) {
            ((SelectableListAdapter) adapter).checkboxVisible = this.multiSelect;
        }
    }

    /**
     * Replaces the selection and checks matching rows, but rows already checked for other objects
     * stay checked. An adapter must already be set, and it must be a BaseAdapter for the refresh
     * cast to succeed.
     */
    public final void setSelectedItems(final ArrayList collection) {
        selectedItems.clear();
        selectedItems.addAll(collection);
        final ListView selectionListView = this.selectionListView;
        final ListAdapter adapter = selectionListView.getAdapter();
        for (int i = 0; i < adapter.getCount(); ++i) {
            if (selectedItems.contains(adapter.getItem(i))) {
                selectionListView.setItemChecked(i, true);
            }
        }
        ((BaseAdapter) adapter).notifyDataSetChanged();
    }

    /**
     * The content area's click listener follows the close button, so hiding the button also stops
     * taps on the content from acting.
     */
    public final void setCloseVisible(final boolean visible) {
        if (visible) {
            closeButton.setVisibility(0);
        }
        else {
            closeButton.setVisibility(8);
        }
        setContentClickable(visible);
    }

    /**
     * The flag is stored even when the box stays hidden, because setListAdapter calls this again
     * once an adapter of a type that supports search arrives.
     */
    public final void setSearchVisible(final boolean visible) {
        searchVisible = visible;
        if (searchVisible && selectionListView.getAdapter() instanceof EntitySelectionAdapter) {
            searchBox.setVisibility(0);
            searchEditText.clearFocus();
        }
        else {
            searchBox.setVisibility(8);
        }
    }

    public final void setFilterVisible(final boolean visible) {
        setSelectionButtonsVisible(visible);
    }

    public final void setSelectionButtonsVisible(final boolean visible) {
        final View selectAll = selectAllButton;
        final View selectInverse = selectInverseButton;
        final View selectNone = selectNoneButton;
        if (visible) {
            selectAll.setVisibility(0);
            selectInverse.setVisibility(0);
            selectNone.setVisibility(0);
        }
        else {
            selectAll.setVisibility(8);
            selectInverse.setVisibility(8);
            selectNone.setVisibility(8);
        }
    }

    @Override
    public final void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        // Back presses go to a callback bound to this dialog instead of the default handling.
        getOnBackPressedDispatcher().addCallback(new BackPressCallback(8, this));
        // On small screens the two extra buttons lose their text.
        if (UIUtility.isSmallScreen(getContext())) {
            additionalButton.setText(null);
            additionalButton2.setText(null);
        }
    }

    /**
     * Does nothing for adapters other than EntitySelectionAdapter.
     */
    public final void filterItems(final String text) {
        final ListView listView = this.selectionListView;
        final ListAdapter adapter = listView.getAdapter();
        final boolean exact = exactMatch;
        if (adapter instanceof EntitySelectionAdapter) {
            final EntitySelectionAdapter entitySelectionAdapter = (EntitySelectionAdapter) adapter;
            final ArrayList entities = entitySelectionAdapter.entities;
            final ArrayList allEntities = entitySelectionAdapter.allEntities;
            // The shown list is rebuilt only when the text differs from the last filter text
            // (null-safe), so repeated calls with the same text skip the pass.
            if (!Objects.equals(entitySelectionAdapter.filterText, text)) {
                entitySelectionAdapter.filterText = text;
                entities.clear();
                // A null or empty text shows every entity again.
                if (text != null && !text.isEmpty()) {
                    // Exact mode compares whole values, otherwise a value only has to contain the text
                    for (final Object entity : allEntities) {
                        final SelectableItem selectableItem = (SelectableItem) entity;
                        for (final String s : selectableItem.getValues()) {
                            // Each item is tried value by value: text "co" keeps an item with
                            // values ["Coffee", "Tea"] through "Coffee", and in exact mode only a
                            // value such as "CO" ignoring case would match.
                            if (exact ? s.equalsIgnoreCase(text) : Utility.containsIgnoreCase(s, text)) {
                                entities.add(selectableItem);
                                // Stopping at the first matching value adds each item at most
                                // once.
                                break;
                            }
                        }
                    }
                }
                else {
                    entities.addAll(allEntities);
                }
                entitySelectionAdapter.notifyDataSetChanged();
            }
            // Restore the check marks of items selected before filtering
            final ArrayList list = new ArrayList(selectedItems);
            // This runs even when the list was not rebuilt. Positions are compared against the
            // shown list only, and rows are only checked here, never unchecked.
            for (int i = 0; i < list.size(); ++i) {
                for (int j = 0; j < entities.size(); ++j) {
                    if (Objects.equals(list.get(i), entitySelectionAdapter.getItem(j))) {
                        listView.setItemChecked(j, true);
                    }
                }
            }
        }
    }

    @Override
    public final void setTitle(final CharSequence text) {
        titleTextView.setText(text);
        titleTextView.setVisibility(0);
    }

    @Override
    public final void show() {
        // The button bar is hidden when none of its buttons is visible
        if (closeButton.getVisibility() != 0 && additionalButton.getVisibility() != 0 && additionalButton2.getVisibility() != 0 && selectNoneButton.getVisibility() != 0 && selectInverseButton.getVisibility() != 0 && selectAllButton.getVisibility() != 0) {
            // The decision is made once per show, so changing button visibility while the dialog
            // is open leaves the bar as it was.
            buttonBox.setVisibility(8);
            shadow.setVisibility(8);
        }
        else {
            buttonBox.setVisibility(0);
            shadow.setVisibility(0);
        }
        super.show();
        // Only when the license version is at least the required constant is a driver built from
        // the stored NFC settings; it starts listening with nfcListener after the dialog is shown,
        // and dismiss stops it.
        if (LicenseManager.getLicenseVersion().isAtLeast(AndroidVersion.VERSION_3_4)) {
            (nfcSensorDriver = AppUtils.getNfcSensorDriver(SettingKey.NFCSENSOR_DRIVER_TYPE.getValue(), SettingKey.NFCSENSOR_DRIVER_ADDRESS.getValue())).startListening(getOwnerActivity2(), nfcListener);
        }
    }
}
