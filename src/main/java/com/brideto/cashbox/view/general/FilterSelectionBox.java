/*
 * A horizontal filter bar with a fixed-width image button on the left and a grid that fills the
 * rest. The grid's cells come from a ModeListAdapter whose item list holds the filter widgets
 * themselves. Callers add entity selectors, switches, an optional search field and an optional
 * date-interval picker. Selectors and switches are appended to the adapter list, while the search
 * field and the picker are inserted at its front, and each change calls notifyDataSetChanged so
 * the grid redraws. Entity selectors are also kept in selectionButtons so their selections can be
 * merged, and the search field and picker stay in fields so their values can be read.
 */
package com.brideto.cashbox.view.general;

import app.pelsavio.ViewActionListener;
import app.pelsavio.TaskDispatcher;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.LinearLayout;

import app.misc.TaggedAdapter;

import app.dialogs.ActivityTextWatcher;

import com.brideto.cashbox.view.general.dateintervalpicker.DateIntervalPicker;
import com.brideto.commonslib.view.ButtonWithScaledImage;
import com.brideto.commonslib.view.EditTextWithLabel;
import com.brideto.commonslib.view.SwitchWithLabel;
import com.pepperm.cashbox.demo.R;

import app.ui.usergroups.ModeListAdapter;

import app.notification.SelectionCallback;
import app.notification.LayoutObserver;
import app.notification.SelectionCallback2;

import app.ui.payment.ValueSelectedListener;

import app.model.tse.UIUtility;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import app.settings3.PendingTask;
import app.settings3.SelectableItem;

import app.cashbox.data.Cashbox;
import app.settings3.EntityType;
import app.async.DateIntervalEnum;
import app.helper.DbUtility;

public class FilterSelectionBox extends LinearLayout {
    public static final int DEFAULT_FLAGS = 0;
    public EditTextWithLabel searchField;
    public final ButtonWithScaledImage filterButton;
    public final GridView gridView;
    /**
     * Holds only the entity selectors, in insertion order; switches, the search field and the
     * picker live in the adapter but not here, so getSelectedEntities ignores them.
     */
    public final ArrayList selectionButtons = new ArrayList();
    /**
     * Shared by the selectors, the search field and the picker: -1 is MATCH_PARENT and -2 is
     * WRAP_CONTENT, so each of these items fills its column and takes its own height.
     */
    public final ViewGroup.LayoutParams itemLayoutParams = new ViewGroup.LayoutParams(-1, -2);
    /**
     * Its items list is cast to ArrayList wherever widgets are added or removed, so the list given
     * here must stay an ArrayList.
     */
    public final ModeListAdapter adapter = new ModeListAdapter(new ArrayList());
    public Runnable searchUpdateListener = null;
    public DateIntervalPicker dateIntervalPicker;
    /**
     * Kept so that a picker created after setDateIntervalChangedListener still receives the
     * listener.
     */
    public ValueSelectedListener dateIntervalListener = null;
    public int primarySelection = -1;
    public int secondarySelection = -1;
    public boolean filtersApplied = false;
    public boolean scrollEnabled = true;
    public final TaskDispatcher layoutListener = new TaskDispatcher(12, this);

    public FilterSelectionBox(Context context, AttributeSet attrs) {
        super(context, attrs, DEFAULT_FLAGS, 0);
        int height;
        int width;
        LinearLayout.LayoutParams params;
        setOrientation(HORIZONTAL);

        filterButton = new ButtonWithScaledImage(context, attrs);
        filterButton.setBackground(UIUtility.getDrawableSafe(context, R.drawable.background_button_transparent));
        filterButton.setDrawable(UIUtility.getDrawableSafe(context, R.drawable.more));
        filterButton.setDrawablePosition(0);
        height = UIUtility.dpToPxWithContext(context, 15);
        filterButton.setPadding(0, height, 0, height);
        width = UIUtility.dpToPxWithContext(context, 20);
        filterButton.setDrawableSize(width, width);
        filterButton.setOnClickListener(new ViewActionListener(9, this));
        // The button is 40 dp wide and fills the bar's height (-1), with a 5 dp gap before the
        // grid.
        params = new LinearLayout.LayoutParams(UIUtility.dpToPxWithContext(context, 40), -1);
        params.rightMargin = UIUtility.dpToPxWithContext(context, 5);
        addView(filterButton, params);

        gridView = new GridView(context, attrs);
        gridView.setGravity(16);
        // Single choice mode; -1 columns is AUTO_FIT and stretch mode 2 is STRETCH_COLUMN_WIDTH,
        // so the grid fits as many 200 dp columns as the width allows and widens them to fill the
        // row. For example, 650 dp holds three columns (3×200 + 2×5 = 610), since four would need
        // 815.
        gridView.setChoiceMode(1);
        gridView.setNumColumns(-1);
        gridView.setStretchMode(2);
        gridView.setColumnWidth(UIUtility.dpToPxWithContext(context, 200));
        gridView.setHorizontalSpacing(UIUtility.dpToPxWithContext(context, 5));
        gridView.setVerticalSpacing(UIUtility.dpToPxWithContext(context, 5));
        gridView.setAdapter(adapter);
        // A width of 0 with weight 1 gives the grid all the space the button leaves.
        addView(gridView, new LinearLayout.LayoutParams(0, -2, 1.0f));
        gridView.getViewTreeObserver().addOnGlobalLayoutListener(new LayoutObserver(0, this));
    }

    /**
     * A cashbox whose hash is -1 counts as none, and the selector then gets an empty selection
     * instead of that cashbox.
     */
    public final void showCashboxSelection(HashSet set, Cashbox cashbox, SelectionCallback2 selectionCallback2, SelectionCallback refreshCallback) {
        String lblCashboxes = DbUtility.resolveResourceString(DbUtility.resources, R.string.lbl_cashboxes);
        // Passing refreshCallback through gives the cashbox selector an extra refresh button.
        SelectionButtonWithLabel cashboxSelector = addSelectionButton(EntityType.CASHBOX, set, lblCashboxes, false, selectionCallback2, refreshCallback);
        if (cashbox.hash != -1L) {
            cashboxSelector.selectEntity(cashbox);
            return;
        }
        cashboxSelector.selectEntities(new ArrayList(), true);
    }

    /**
     * Works like the cashbox case but without a refresh button; a null selectedInstance and an id
     * of -1 both leave nothing selected.
     */
    public final void showEntitySelection(EntityType entityType, List selectableInstances, boolean readonly, PendingTask selectedInstance, SelectionCallback2 selectionCallback2) {
        String entityLabel = DbUtility.resolveResourceString(DbUtility.resources, entityType.labelResId);
        SelectionButtonWithLabel entitySelector = addSelectionButton(entityType, selectableInstances, entityLabel, readonly, selectionCallback2, null);
        if (selectedInstance == null || selectedInstance.getId() == -1L) {
            entitySelector.selectEntities(new ArrayList(), true);
        } else {
            entitySelector.selectEntity(selectedInstance);
        }
    }

    public final void addCashboxSelection(HashSet set, Cashbox cashbox, SelectionCallback2 selectionCallback2, SelectionCallback refreshCallback) {
        showCashboxSelection(set, cashbox, selectionCallback2, refreshCallback);
    }

    public final void addEntitySelection(EntityType entityType, List selectableInstances, boolean readonly, PendingTask selectedInstance, SelectionCallback2 selectionCallback2) {
        showEntitySelection(entityType, selectableInstances, readonly, selectedInstance, selectionCallback2);
    }

    /**
     * Adds an entity selector through showEntitySelection, exactly as addEntitySelection does.
     */
    public final void addFilterButton(EntityType entityType, List selectableInstances, boolean readonly, PendingTask selectedInstance, SelectionCallback2 selectionCallback2) {
        showEntitySelection(entityType, selectableInstances, readonly, selectedInstance, selectionCallback2);
    }

    /**
     * Builds a one-line, end-ellipsized multiselect selector with its filter shown, and routes
     * selection changes to selectionCallback2 through a TaggedAdapter. The selector is registered
     * in selectionButtons and in the grid, and is returned so the caller can set its initial
     * selection.
     */
    public final SelectionButtonWithLabel addSelectionButton(EntityType entityType, Collection entities, String label, boolean readonly, SelectionCallback2 selectionCallback2, SelectionCallback refreshCallback) {
        SelectionButtonWithLabel entitySelector = new SelectionButtonWithLabel(getContext(), null);
        entitySelector.setSingleLine(true);
        entitySelector.setMaxLines(1);
        entitySelector.setEllipsize(TextUtils.TruncateAt.END);
        entitySelector.setLayoutParams(itemLayoutParams);
        entitySelector.setLabel(label);
        entitySelector.setMultiselect(true);
        entitySelector.showFilter = true;
        entitySelector.setupEntities(entityType, entities, null);
        entitySelector.setOnSelectionChangedListener(new TaggedAdapter(6, selectionCallback2));
        // The refresh button is added only when a callback is given.
        if (refreshCallback != null) {
            entitySelector.setAdditionalButtonLabel(getContext().getString(R.string.lbl_refresh));
            entitySelector.setAdditionalButtonDrawable(UIUtility.getDrawableSafe(getContext(), R.drawable.refresh));
            entitySelector.setOnAdditionalButtonClickListener(refreshCallback);
        }
        selectionButtons.add(entitySelector);
        entitySelector.setIsReadonly(readonly);
        ((ArrayList) adapter.items).add(entitySelector);
        adapter.notifyDataSetChanged();
        return entitySelector;
    }

    /**
     * Switches go into the grid only, not into selectionButtons, so their state reaches callers
     * only through onCheckedChangeListener.
     */
    public final void addSwitch(String label, boolean value, CompoundButton.OnCheckedChangeListener onCheckedChangeListener) {
        SwitchWithLabel switchWithLabel = new SwitchWithLabel(getContext(), null);
        switchWithLabel.setLabel(label);
        switchWithLabel.setChecked(value, true);
        switchWithLabel.setOnCheckedChangeListener(onCheckedChangeListener);
        ((ArrayList) adapter.items).add(switchWithLabel);
        adapter.notifyDataSetChanged();
    }

    /**
     * Returns an empty string while no search field is shown, so callers need no null check.
     */
    public String getSearchFieldContent() {
        return searchField == null ? "" : searchField.getText().toString();
    }

    /**
     * Showing a field that is already shown, or hiding one already hidden, does nothing. Hiding
     * sets the field to null, so a later show builds a fresh, empty field.
     */
    public final void setSearchFieldVisible(boolean visible) {
        ModeListAdapter modeListAdapter = adapter;
        ViewGroup.LayoutParams layoutParams = itemLayoutParams;
        if (visible && searchField == null) {
            searchField = new EditTextWithLabel(getContext(), null);
            searchField.setLayoutParams(layoutParams);
            // Input type 1 is TYPE_CLASS_TEXT, plain single-line text entry.
            searchField.setInputType(1);
            searchField.setMaxLines(1);
            searchField.setLabel(getContext().getString(R.string.lbl_searchTip));
            searchField.setHint(getContext().getString(R.string.lbl_searchTip));

            EditTextWithLabel editTextWithLabel = searchField;
            editTextWithLabel.textWatcher = new ActivityTextWatcher(7, this);
            ((ArrayList) modeListAdapter.items).add(0, editTextWithLabel);
            modeListAdapter.notifyDataSetChanged();
        } else if (!visible && searchField != null) {
            ((ArrayList) modeListAdapter.items).remove(searchField);
            modeListAdapter.notifyDataSetChanged();
            searchField = null;
        }
    }

    /**
     * The picker is created only once; later calls do nothing, so their pickerType,
     * restoreSelection and initialSelection are ignored.
     */
    public final void showDateIntervalPicker(int pickerType, boolean restoreSelection, DateIntervalEnum initialSelection) {
        if (dateIntervalPicker == null) {
            Context context = getContext();
            DateIntervalPicker picker = new DateIntervalPicker(context);
            picker.startDate = null;
            picker.endDate = null;
            picker.context = context;
            picker.pickerType = pickerType;
            picker.restoreSelection = restoreSelection;
            picker.setupSpinners();
            dateIntervalPicker = picker;
            dateIntervalPicker.setLayoutParams(itemLayoutParams);
            // A null initialSelection leaves the picker at whatever setupSpinners chose.
            if (initialSelection != null) {
                dateIntervalPicker.setDateInterval(initialSelection);
            }
            // Attaches any listener set earlier through setDateIntervalChangedListener, which may
            // still be null.
            dateIntervalPicker.setOnDateSelectionChangeListener(dateIntervalListener);
            // the date picker always goes first in the grid
            ((ArrayList) adapter.items).add(0, dateIntervalPicker);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Concatenates each selector's selection in the order the selectors were added; entities
     * chosen in two selectors appear twice, since the result is a list.
     */
    public Collection<SelectableItem> getSelectedEntities() {
        ArrayList selectedEntities = new ArrayList();
        Iterator it = selectionButtons.iterator();
        while (it.hasNext()) {
            selectedEntities.addAll(((SelectionButtonWithLabel) it.next()).getSelectedEntities(false));
        }
        return selectedEntities;
    }

    public DateIntervalEnum getSelectedDateInterval() {
        // With no picker shown, the filter covers all dates.
        return dateIntervalPicker != null ? dateIntervalPicker.getDateInterval() : DateIntervalEnum.ALL;
    }

    public void setDateIntervalChangedListener(ValueSelectedListener valueSelectedListener) {
        // Stored as well as applied, so a picker created later also gets it.
        dateIntervalListener = valueSelectedListener;
        if (dateIntervalPicker != null) {
            dateIntervalPicker.setOnDateSelectionChangeListener(valueSelectedListener);
        }
    }

    public void setSearchFieldUpdateListener(Runnable runnable) {
        // Only stored; nothing in this class invokes it.
        searchUpdateListener = runnable;
    }

}
